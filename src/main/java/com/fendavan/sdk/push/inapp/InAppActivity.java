/*
 * show starts the activity with the overlay id and type as extras, and onCreate fetches that
 * overlay from the configured apiUrl while the root stays hidden. On success the body is parsed
 * with Gson, and showOverlay applies the background, message text and font, image and buttons
 * before revealing the root. A failed request, or an answer without data, finishes the activity
 * before anything is shown.
 */
package com.fendavan.sdk.push.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.http.ImageDownloadManager;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.push.InAppResponse;
import com.fendavan.sdk.tools.RokoColorUtils;

/**
 * Shows one overlay, loaded by the id in extra "_id"; each of its navigation buttons closes it.
 */
public class InAppActivity extends Activity {

    public static void show(Context context, String inAppId, InAppType inAppType) {
        Intent intent = new Intent(context, InAppActivity.class);
        intent.putExtra("_id", inAppId);
        intent.putExtra("data_type", inAppType);
        // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, such as an
        // application or service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_layout);
        // Kept invisible until showOverlay has filled everything in, so the user never sees the
        // blank layout.
        findViewById(R.id.inapp_root).setVisibility(View.INVISIBLE);

        // RokoHttp delivers this callback on the main thread, so it may touch views and call
        // finish directly.
        RokoHttp.GET(RokoMobi.getSettings().apiUrl + "/overlays/" + getIntent().getStringExtra("_id"), new ResponseCallback() {
            @Override
            public void success(Response response) {
                // Gson returns null for a null or empty body, and the next check turns that into
                // finish().
                InAppResponse inApp = new Gson().fromJson(response.body, InAppResponse.class);
                if (inApp == null || inApp.data == null) {
                    finish();
                } else {
                    showOverlay(inApp.data);
                }
            }

            @Override
            public void failure(Response response) {
                finish();
            }
        });
    }

    private void showOverlay(InAppResponse.InAppData data) {
        View root = findViewById(R.id.inapp_root);
        root.setBackgroundColor(data.getBackgroundColor());
        InAppResponse.OverlayPreview preview = data.preview;
        if (preview != null) {
            TextView message = (TextView) findViewById(R.id.inapp_message);
            message.setText(preview.messageText);
            message.setGravity(preview.getMessageTextAlignment());
            // Without a font, the layout's own text size and color stay in effect.
            if (preview.messageTextFont != null) {
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, preview.messageTextFont.size);
                message.setTextColor(RokoColorUtils.getColor(preview.messageTextFont.color));
            }
            // The image loads only when showImage is set and a file group exists; a null from
            // getFirstUrl is passed to loadImage unchanged.
            if (preview.showImage && preview.imageFileGroup != null) {
                new ImageDownloadManager().loadImage(preview.imageFileGroup.getFirstUrl(), (ImageView) findViewById(R.id.inapp_image));
            }
        }
        InAppResponse.InAppNavigation navigation = data.navigation;
        // A null navigation passes null for both buttons, which hides both.
        applyButton(navigation == null ? null : navigation.leftButton, (Button) findViewById(R.id.inapp_left_button));
        applyButton(navigation == null ? null : navigation.rightButton, (Button) findViewById(R.id.inapp_right_button));
        root.setVisibility(View.VISIBLE);
    }

    private void applyButton(InAppResponse.NaviButton naviButton, Button button) {
        // Missing or disabled buttons become GONE, so they take no layout space; enabled ones keep
        // their layout text.
        if (naviButton == null || !naviButton.enabled) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
