/*
 * Shows the page named by the URL intent extra in a WebView beneath a toolbar. onCreate first
 * rejects any value that is not a network URL fully matching the web URL pattern, and finishes the
 * activity in that case. Otherwise the toolbar close icon finishes the activity, and the title
 * follows each page as it starts loading. JavaScript is enabled, and Back steps through the
 * WebView history before leaving.
 */
package com.fendavan.sdk.http;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendavan.sdk.R;

public class RokoWebViewActivity extends Activity {
    public static final String TAG = RokoWebViewActivity.class.getSimpleName();
    public static final String URL_EXTRA_NAME = "URL";

    private Toolbar toolbar;
    private WebView webView;

    @Override
    public void onBackPressed() {
        // webView stays null when onCreate finished early on a bad URL, so the null check guards
        // that case.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String url = getIntent().getStringExtra(URL_EXTRA_NAME);

        // isNetworkUrl demands an http or https scheme, and matches() requires the pattern to
        // cover the whole string. Either test failing closes the activity without loading
        // anything.
        if (!URLUtil.isNetworkUrl(url) || !Patterns.WEB_URL.matcher(url).matches()) {
            Log.e(TAG, "incorrect url: " + url);
            finish();
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(url);
        toolbar.setNavigationIcon(R.drawable.ic_close_white);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.roko_web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The title is updated on every navigation inside the page, so it shows the
                // current URL rather than the one first passed in.
                toolbar.setTitle(url);
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }
}
