/*
 * Shows a dialog that lets the logged-in user share their referral code by email, SMS, Twitter,
 * Facebook or the clipboard. If no share scheme has been assigned to referralsShareScheme before
 * the view is built, the scheme is fetched as JSON from the portal settings endpoint and applied
 * on the UI thread; otherwise the assigned scheme is applied at once. setShareScheme styles the
 * prompt, preview, close and done controls and fills the channel grid. Tapping a cell calls send,
 * which routes to one sender, and then the dialog is dismissed. Every sender except copy first
 * asks RokoLinks for a referral link, builds the share intent in the success callback, starts the
 * share and logs a share event.
 */
package com.fendavan.sdk.referrals.invite;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.base.Navigation;
import com.fendavan.sdk.base.Preview;
import com.fendavan.sdk.base.RokoReferralsChannel;
import com.fendavan.sdk.http.ImageDownloadManager;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.links.ResponseCreateLink;
import com.fendavan.sdk.links.RokoLinkType;
import com.fendavan.sdk.links.RokoLinks;
import com.fendavan.sdk.referrals.RokoReferrals;
import com.fendavan.sdk.share.RokoShareChannelType;
import com.fendavan.sdk.tools.RokoColorUtils;
import com.fendavan.sdk.tools.RokoIntentUtil;
import com.fendavan.sdk.tools.RokoTools;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InviteFriendsShare extends DialogFragment {
    /**
     * Path appended to the configured API URL when the scheme is fetched from the portal.
     */
    private static final String SHARE_PAGE_SETTINGS = "/referrals/settings/share";
    /**
     * Set in onCreate to the application context, which outlives this dialog, so the link
     * callbacks, clipboard and toast can still use it after dismiss.
     */
    private Context context;
    /**
     * Created in setShareScheme only when the scheme has at least one enabled channel; it stays
     * null otherwise.
     */
    private InviteFriendsShareChannelAdapter adapter;
    /**
     * One image loader serves the preview thumbnail and the close and done images, and it is
     * handed to the channel adapter for the channel icons.
     */
    private ImageDownloadManager fetcher;
    public String displayMessage;
    /**
     * Extra text appended after each channel's body, followed by a newline, but only when
     * non-empty.
     */
    public String text;
    /**
     * Optional URL that addLink appends to the channel messages; null or empty adds nothing.
     */
    public String contentURL;
    /**
     * Attached as EXTRA_STREAM by the email sender only, and there it replaces any preview file
     * put just before it.
     */
    public Uri image;
    /**
     * Read in onCreateView: when still null, the scheme is fetched from the portal and stored
     * here. send reads its channels, so it must be non-null before send is called.
     */
    public InviteFriendsShareScheme referralsShareScheme;
    public Bitmap backgroundImage;

    protected View view;
    protected GridView mChannelGridView;
    protected ImageButton mClose;
    protected TextView mCloseTxt;
    protected LinearLayout mDoneLayout;
    protected Button mCancel;
    protected ImageButton mCancelImg;
    protected LinearLayout mBackground;

    protected ImageView mMessageViewthumbnail;
    protected TextView mMessageViewText;
    protected TextView mPrompt;
    protected boolean shouldLoadSchemeFromPortal = false;
    public InviteFriendsScheme inviteFriendsScheme;
    public RokoReferrals referralsManager;

    /**
     * Shared by the close image, close text, done button and done image, so each of them just
     * dismisses the dialog.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    /**
     * Channel set consulted by addLink; no code here adds entries to it.
     */
    private Set<InviteFriendsShareChannelType> excludeChanelLink = new HashSet<>();

    /**
     * Appends contentURL when it is non-empty, wrapped in newlines and on a line of its own, e.g.
     * subject "Join", URL "u" gives "\nJoin\nu\n". When contentURL is empty or null, the subject is
     * returned unchanged. Both branches give the same result, whether or not the channel is in
     * excludeChanelLink.
     */
    private CharSequence addLink(CharSequence itemSubject, InviteFriendsShareChannelType channelType) {
        // The trailing-newline check stops a newline from doubling, e.g. subject "Join\n" with URL
        // "u" gives "\nJoin\nu\n" rather than "\nJoin\n\nu\n".
        if (!TextUtils.isEmpty(contentURL)) {
            if (!excludeChanelLink.contains(channelType)) {
                return TextUtils.concat("\n", itemSubject, itemSubject.toString().endsWith("\n") ? "" : "\n", contentURL, "\n");
            }
            itemSubject = TextUtils.concat("\n", itemSubject, itemSubject.toString().endsWith("\n") ? "" : "\n", contentURL, "\n");
        }
        return itemSubject;
    }

    /**
     * Copies only the user's referral code, not a link or message text, and confirms with a short
     * toast; no link is created and no share event is logged for this channel.
     */
    private void copyToClipboard(){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label only describes the clip; the text that is pasted is the referral code.
        ClipData clip = ClipData.newPlainText("roko_referral_code", RokoAccount.getLoginUser(context).referralCode);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, R.string.toast_on_share_copy, Toast.LENGTH_SHORT).show();
    }

    /** Send social media */
    private void sendFacebook(final RokoReferralsChannel channel){
        // Creates a referral link for the code on the Facebook channel. All share work happens in
        // the callback, so nothing is shared when the call fails or the result is unsuccessful.
        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.FACEBOOK,
                RokoAccount.getLoginUser(context).referralCode, null, new RokoLinks.CallbackCreateLink() {
                    @Override
                    public void success(ResponseCreateLink result) {
                        if(result.isSuccess()) {
                            Intent share = new Intent();

                            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            String type = "text/plain";
                            if (referralsShareScheme.preview != null && referralsShareScheme.preview.fileUri != null) {
                                share.putExtra(Intent.EXTRA_STREAM, referralsShareScheme.preview.fileUri);
                                type = "image/*";
                            } else {
                                // Text example: body "Join ", text "now", link "L" and no
                                // contentURL give "Join now\nL".
                                CharSequence bodyText = channel.bodyText == null ? "" : channel.bodyText;
                                if (!TextUtils.isEmpty(InviteFriendsShare.this.text)) {
                                    bodyText = TextUtils.concat(bodyText, InviteFriendsShare.this.text, "\n");
                                }
                                if (result.data != null) {
                                    bodyText = bodyText + result.data.link;
                                }
                                bodyText = addLink(bodyText, channel.getChannelType());
                                share.putExtra(Intent.EXTRA_TEXT, bodyText);
                            }

                            String title = context.getResources().getString(R.string.sendFaceBookTitle);
                            RokoIntentUtil.shareViaFaceBook(context, title, share, type);
                            // The event is logged right after the intent is handed to the helper;
                            // objectId is null when the response carries no data.
                            shareCompleteForChannel(channel.getChannelType(), result.data != null ? result.data.objectId : null);
                        }
                    }

                    // Failures are ignored here: no share starts and no event is logged.
                    @Override
                    public void failure(String error) {
                    }
                });
    }
    /**
     * Builds an email from the subject, then header, HTML-rendered body, extra text, link,
     * contentURL and footer, in that order.
     */
    private void sendMail(final RokoReferralsChannel channel){
        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.EMAIL,RokoAccount.getLoginUser(context).referralCode,
                null, new RokoLinks.CallbackCreateLink() {
                    @Override
                    public void success(ResponseCreateLink result) {
                        if(result.isSuccess()) {
                            Intent share = new Intent();
                            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            share.putExtra(Intent.EXTRA_SUBJECT, channel.subjectText);

                            CharSequence message = "";
                            if (channel.headerText != null) {
                                // Each optional part is skipped when null, so a channel with only
                                // some parts still yields a message.
                                message = TextUtils.concat(message, channel.headerText + "\n");
                            }
                            if (channel.bodyText != null) {
                                // Only the body is parsed as HTML; the header and footer are used
                                // as plain text.
                                message = TextUtils.concat(message, Html.fromHtml(channel.bodyText));
                            }
                            if (!TextUtils.isEmpty(InviteFriendsShare.this.text)) {
                                message = TextUtils.concat(message, InviteFriendsShare.this.text, "\n");
                            }
                            if (result.data != null) {
                                message = message + result.data.link;
                            }
                            message = addLink(message, channel.getChannelType());
                            // Adds a separator before the footer. For example, header "Hi", no
                            // body or text, link "L", no contentURL and footer "Bye" give
                            // "Hi\nL\nBye\n".
                            message = TextUtils.concat(message, "\n");
                            if (channel.footerText != null) {
                                message = TextUtils.concat(message, channel.footerText + "\n");
                            }
                            share.putExtra(Intent.EXTRA_TEXT, message);

                            // If image is also set, it replaces this preview file, because both
                            // use the EXTRA_STREAM key and the later put wins.
                            if (referralsShareScheme.preview != null && referralsShareScheme.preview.fileUri != null) {
                                share.putExtra(Intent.EXTRA_STREAM, referralsShareScheme.preview.fileUri);
                            }
                            if (image != null){
                                share.putExtra(Intent.EXTRA_STREAM, image);
                            }

                            String title = context.getResources().getString(R.string.sendMailTitle);
                            RokoIntentUtil.shareViaEmail(context, title, share);
                            shareCompleteForChannel(channel.getChannelType(), result.data != null ? result.data.objectId : null);
                        }
                    }

                    // As with Facebook, a failure starts no share and logs no event.
                    @Override
                    public void failure(String error) {
                    }
                });
    }
    /**
     * Builds a plain-text SMS from the header, body, extra text, link and contentURL; unlike
     * email, the body is not parsed as HTML and there is no footer.
     */
    private void sendSMS(final RokoReferralsChannel channel){
        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.SMS,RokoAccount.getLoginUser(context).referralCode,
                null, new RokoLinks.CallbackCreateLink() {
                    @Override
                    public void success(ResponseCreateLink result) {
                        if(result.isSuccess()) {
                            Intent share = new Intent();
                            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            CharSequence message = "";
                            if (channel.headerText != null) {
                                // message is still empty here, so assigning it has the same effect
                                // as appending.
                                message = channel.headerText + "\n";
                            }
                            if (channel.bodyText != null) {
                                message = message + channel.bodyText + "\n";
                            }
                            if (!TextUtils.isEmpty(InviteFriendsShare.this.text)) {
                                message = TextUtils.concat(message,  InviteFriendsShare.this.text, "\n");
                            }

                            if (result.data != null) {
                                message = message + result.data.link;
                            }
                            // Example: header "Hi", body "Join", no text, link "L" and no
                            // contentURL give "Hi\nJoin\nL".
                            message = addLink(message, channel.getChannelType());
                            share.putExtra(Intent.EXTRA_TEXT, message);
                            // The same text is put under EXTRA_TEXT and the sms_body extra, with
                            // an empty subject extra alongside it, so apps that read either key
                            // get the message.
                            share.putExtra("sms_body", message);
                            share.putExtra("subject", "");
                            // Unlike the other channels, this chooser title is a fixed string, not
                            // a string resource.
                            RokoIntentUtil.shareViaSms(context, "Share on SMS", share);
                            shareCompleteForChannel(channel.getChannelType(), result.data != null ? result.data.objectId : null);
                        }
                    }

                    // Failures are ignored: no share starts and no event is logged.
                    @Override
                    public void failure(String error) {
                    }
                });
    }
    /**
     * Builds a tweet from the body, extra text, link and contentURL, and also puts the raw body in
     * EXTRA_SUBJECT.
     */
    private void sendTwitter(final RokoReferralsChannel channel){
        RokoLinks.createLinkWithName(null, RokoLinkType.REFERRAL, null, RokoShareChannelType.TWITTER,
                RokoAccount.getLoginUser(context).referralCode, null, new RokoLinks.CallbackCreateLink() {
                    @Override
                    public void success(ResponseCreateLink result) {
                        if(result.isSuccess()) {
                            Intent share = new Intent();

                            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            share.putExtra(Intent.EXTRA_SUBJECT, channel.bodyText);

                            // A null body gives an empty start, otherwise the body plus a newline;
                            // e.g. body "Join", text "now" and link "L" give "Join\nnow\nL".
                            CharSequence message =  channel.bodyText == null ? "" : channel.bodyText + "\n";
                            if (!TextUtils.isEmpty(InviteFriendsShare.this.text)) {
                                message = TextUtils.concat(message, InviteFriendsShare.this.text, "\n");
                            }
                            if (result.data != null) {
                                message = message + result.data.link;
                            }
                            message = addLink(message, channel.getChannelType());
                            share.putExtra(Intent.EXTRA_TEXT, message);

                            // Unlike Facebook, the preview file is attached in addition to the
                            // text, and no MIME type is passed to the helper.
                            if (referralsShareScheme.preview != null && referralsShareScheme.preview.fileUri != null) {
                                share.putExtra(Intent.EXTRA_STREAM, referralsShareScheme.preview.fileUri);
                            }

                            String title = context.getResources().getString(R.string.sendTwitterTitle);
                            RokoIntentUtil.shareViaTwitter(context, title, share);
                            shareCompleteForChannel(channel.getChannelType(), result.data != null ? result.data.objectId : null);
                        }
                    }

                    // Failures are ignored here too.
                    @Override
                    public void failure(String error) {
                    }
                });

    }

    /**
     * Shows a new dialog with no preset scheme, so this entry point always makes the dialog fetch
     * its scheme from the portal.
     */
    public static void show(Activity activity) {
        new InviteFriendsShare().show(activity.getFragmentManager(), "roko_referrals_share");
    }
    //get scheme for build Share View
    void loadShareSchemeFromPortal(final ShareSchemeCallback callback) {
        // The callback's success is called for both outcomes: with the parsed scheme, or with null
        // on an HTTP failure.
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void success(Response response) {
                Log.i("loadShareSchemeFromPortal","success: " + response.body);
                Gson gson = new Gson();
                // Parses the whole body into the envelope and keeps only its data; a missing data
                // field becomes a null scheme.
                ReferralsShareSettingsWithApiStatus responsedata = gson.fromJson(response.body, ReferralsShareSettingsWithApiStatus.class);
                // Stores the scheme on the fragment so that send can find its channels later.
                InviteFriendsShare.this.referralsShareScheme = responsedata.data;
                callback.success(referralsShareScheme);
            }

            @Override
            public void failure(Response response) {
                Log.i("loadShareSchemeFromPortal","failure: " + response.code);
                callback.success(null);
            }
        };
        RokoHttp.GET(RokoMobi.getSettings().apiUrl + SHARE_PAGE_SETTINGS, null, responseCallback);

    }

    /**
     * JSON envelope returned by the share settings endpoint; only data is read.
     */
    class ReferralsShareSettingsWithApiStatus {
        public String apiStatusCode;
        public InviteFriendsShareScheme data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless translucent style, so the dialog draws no title bar or window frame of its
        // own.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        this.fetcher = new ImageDownloadManager(3);
        // Application context rather than the hosting activity; see the context field.
        context = RokoMobi.getInstance().getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.referrals_share_layout, null);

        mClose = (ImageButton) view.findViewById(R.id.share_close);
        mCloseTxt = (TextView) view.findViewById(R.id.share_close_text);
        mDoneLayout = (LinearLayout)view.findViewById(R.id.share_cancel_layout);
        mCancel = (Button) view.findViewById(R.id.share_cancel);
        mCancelImg = (ImageButton) view.findViewById(R.id.share_cancel_img);
        mBackground = (LinearLayout) view.findViewById(R.id.share_bg);

        mMessageViewthumbnail = (ImageView)view.findViewById(R.id.message_view_thumbnail);
        mMessageViewText = (TextView)view.findViewById(R.id.message_view_text);
        mPrompt = (TextView)view.findViewById(R.id.prompt_view_text);
        mChannelGridView = (GridView)view.findViewById(R.id.share_channel);
        mClose.setOnClickListener(onClick);
        mCancel.setOnClickListener(onClick);
        mCancelImg.setOnClickListener(onClick);
        mCloseTxt.setOnClickListener(onClick);

        // no scheme was supplied, so fetch it from the portal
        if(referralsShareScheme == null){
            // The portal answer may arrive after the fragment is detached, so it is applied only
            // while an activity is attached. It is posted to that activity's UI thread because
            // setShareScheme touches views.
            loadShareSchemeFromPortal(new ShareSchemeCallback(){
                @Override
                public void success(final InviteFriendsShareScheme shareScheme){
                    if( getActivity() != null ) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setShareScheme(shareScheme);
                            }
                        });
                    }

                }

            });

        } else {
            // A preset scheme is applied synchronously, before the view is returned.
            setShareScheme(referralsShareScheme);
        }

        return view;
    }
    /**
     * Callback for the portal fetch; success is also called, with null, when the request fails.
     */
    interface ShareSchemeCallback {
        void success(InviteFriendsShareScheme shareScheme);
    }

    /**
     * Requires referralsShareScheme to be set. The channel is looked up by the enum's lowercase
     * string, e.g. SMS looks up "sms"; the copy channel ignores it.
     */
    public void send(InviteFriendsShareChannelType type){
        RokoReferralsChannel channel = referralsShareScheme.getChannel(type.getTypeAsString());
        switch (type){
            case EMAIL:
                sendMail(channel); break;
            case COPY:
                copyToClipboard(); break;
            case FACEBOOK:
                sendFacebook(channel); break;
            case SMS:
                sendSMS(channel); break;
            case TWITTER:
                sendTwitter(channel); break;
            default : break;
        }
    }

    /**
     * A null scheme leaves every control as inflated and only reveals the background, which is
     * where a failed portal fetch ends up.
     */
    protected void setShareScheme(InviteFriendsShareScheme shareScheme) {
        if (shareScheme != null) {
            if( shareScheme.backgroundColor != null){
                mBackground.setBackgroundColor(RokoColorUtils.getColor(shareScheme.backgroundColor));
            }
            Preview preview = shareScheme.preview;
            if(preview != null){
                mPrompt.setText(preview.promptText);
                if( preview.promptTextFont != null){
                    // Font sizes are applied in sp units, so they scale with the system text size
                    // setting.
                    mPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, preview.promptTextFont.size);
                    mPrompt.setTextColor(RokoColorUtils.getColor(preview.promptTextFont.color));
                }
                mMessageViewText.setText(preview.staticText);
                if( preview.staticTextFont != null){
                    mMessageViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, preview.staticTextFont.size);
                    mMessageViewText.setTextColor(RokoColorUtils.getColor(preview.staticTextFont.color));
                }
                // Static mode with at least one file wins and loads the first URL. Otherwise a
                // local preview URI is turned into a thumbnail. With neither, the thumbnail keeps
                // its inflated visibility.
                if(preview.useStaticMode && preview.staticImageFileGroup != null
                        && preview.staticImageFileGroup.files != null
                        && preview.staticImageFileGroup.files.size() > 0){
                    mMessageViewthumbnail.setVisibility(View.VISIBLE);
                    fetcher.loadImage(preview.staticImageFileGroup.getFirstUrl(), mMessageViewthumbnail);
                }else if(preview.previewUri != null){
                    mMessageViewthumbnail.setVisibility(View.VISIBLE);
                    mMessageViewthumbnail.setImageBitmap(RokoTools.createImageThumb(preview.previewUri, 240, 400, context));
                }
            }

            Navigation navigation = shareScheme.navigation;
            if( navigation != null){
                // Close shows either text or an image, never both; when it is disabled, both are
                // hidden.
                if( navigation.closeButtonEnabled ){
                    if(navigation.useTextForCloseButton){
                        mClose.setVisibility(View.GONE);
                        mCloseTxt.setVisibility(View.VISIBLE);
                        mCloseTxt.setText(navigation.closeButtonText);
                        // Text mode needs closeButtonTextFont to be set.
                        mCloseTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, navigation.closeButtonTextFont.size);
                        mCloseTxt.setTextColor(RokoColorUtils.getColor(navigation.closeButtonTextFont.color));
                    }else{
                        mClose.setVisibility(View.VISIBLE);
                        mCloseTxt.setVisibility(View.GONE);
                        // A local drawable takes precedence over the remote image group.
                        if(navigation.closeButtonDrawable != null){
                            mClose.setImageDrawable(navigation.closeButtonDrawable);
                        }else {
                            fetcher.loadImage(navigation.closeButtonImageFileGroup.getFirstUrl(), mClose);
                        }
                    }
                }else{
                    mClose.setVisibility(View.GONE);
                    mCloseTxt.setVisibility(View.GONE);
                }
                // Done mirrors close: a text button or an image button inside mDoneLayout, or the
                // whole layout is hidden.
                if(navigation.doneButtonEnabled){
                    mDoneLayout.setVisibility(View.VISIBLE);
                    if(navigation.useTextForDoneButton){
                        mCancelImg.setVisibility(View.GONE);
                        mCancel.setVisibility(View.VISIBLE);
                        mCancel.setText(navigation.doneButtonText);
                        mCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, navigation.doneButtonTextFont.size);
                        mCancel.setTextColor(RokoColorUtils.getColor(navigation.doneButtonTextFont.color));
                    }else{
                        mCancel.setVisibility(View.GONE);
                        mCancelImg.setVisibility(View.VISIBLE);
                        // Image mode needs doneButtonImageFileGroup to be set; unlike close, there
                        // is no local drawable option.
                        fetcher.loadImage(navigation.doneButtonImageFileGroup.getFirstUrl(), mCancelImg);
                    }
                }else {
                    mDoneLayout.setVisibility(View.GONE);
                }
            }

            // The grid is filled only when at least one channel is enabled; otherwise it stays
            // empty with no click listener.
            List<RokoReferralsChannel> referralChannels = shareScheme.getEnabledChannels();
            if( referralChannels != null && referralChannels.size() > 0){
                adapter = new InviteFriendsShareChannelAdapter(fetcher);
                adapter.addAll(referralChannels);
                mChannelGridView.setAdapter(adapter);
                mChannelGridView.setOnItemClickListener(new RokoReferralsChannelItemClickListener());
                // One column per channel puts every channel in a single row, e.g. four channels
                // give four columns.
                mChannelGridView.setNumColumns(adapter.getCount());
            }
        }
        // Reached for both null and non-null schemes, so the content becomes visible even when the
        // fetch failed.
        mBackground.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a tapped grid cell back to its channel and hands the channel's type to send.
     */
    private class RokoReferralsChannelItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RokoReferralsChannel channel = (RokoReferralsChannel) parent.getItemAtPosition(position);
            InviteFriendsShare.this.send(channel.getChannelType());
            // Dismisses as soon as send returns. The link callbacks run later and use the
            // application context, not this dialog's views.
            InviteFriendsShare.this.dismiss();
        }
    }

    /**
     * Logs one share event per completed send, keyed by the user's referral code and the channel
     * string; deepLinkId is null when link creation returned no data.
     */
    protected void shareCompleteForChannel(final InviteFriendsShareChannelType type, final String deepLinkId){
        RokoLogger.addEvents(new Event("_ROKO.Share.Shared")
                .set("contentId", RokoAccount.getLoginUser(context).referralCode)
                .set("contentType", "_ROKO.Referral")
                .set("channelName", type.getTypeAsString())
                .set("deepLinkId", deepLinkId)
        );
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
