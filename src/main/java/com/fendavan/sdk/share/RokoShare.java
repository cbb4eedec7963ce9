/*
 * Holds the content of one share and sends it by email, SMS, Twitter, Facebook or the clipboard,
 * logging analytics events as it goes. The constructor starts an asynchronous fetch of the share
 * scheme from the settings or referral settings endpoint. The scheme holds each channel's header,
 * body, footer, subject and preview, and send reads the channel from it, so shareScheme must have
 * arrived before send runs. Each channel method builds a message from the channel texts, the
 * per-channel custom text or the shared text, and the content URL, hands an intent to
 * RokoIntentUtil, then reports completion, which logs a Shared event. shareBegin must run before
 * shareClose, which reports the last channel sent and the seconds since shareBegin.
 */
package com.fendavan.sdk.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.links.ResponseVanityLink;
import com.fendavan.sdk.tools.RokoIntentUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RokoShare {

    private static final String TAG = "RokoShare";

    /**
     * Both paths are appended to the configured API base URL, and the referral flag chooses
     * between them when a load starts.
     */
    private static final String SETTINGS_ENDPOINT = "/share/settings";
    private static final String REFERRAL_SETTINGS_ENDPOINT = "/referrals/settings/share";

    /**
     * Names of the analytics events logged through RokoLogger when a share opens, closes and
     * completes.
     */
    private static final String ROKOShareOpenEvent = "_ROKO.Share.Open";
    private static final String ROKOShareCloseEvent= "_ROKO.Share.Close";
    private static final String ROKOShareSharedEvent= "_ROKO.Share.Shared";
    private static final String ROKOPromoSharedEvent= "_ROKO.Promo.Shared";



    /**
     * Content type put on a Shared event when the resolved deep link carries a referral code.
     */
    private static final String ROKOShareReferralCodeTypeValue = "_ROKO.Referral";

    /**
     * Property keys for the event maps built below.
     */
    private static final String ROKOShareTimeSpentKey = "Time spent";
    private static final String ROKOShareContentIdKey = "contentId";
    private static final String ROKOShareChannelNameKey = "channelName";
    private static final String ROKOShareContentTitleKey = "contentTitle";
    private static final String ROKOShareContentUrlKey = "contentURL";
    private static final String ROKOShareContentTypeKey = "contentType";
    private static final String ROKOShareRecipientsCountKey = "recipientsCount";
    private static final String ROKOShareDeepLinkIdKey = "deepLinkId";

    /**
     * Reported with every event; show and getPropertyForEvents throw RokoNoContentIdException
     * while it is null or empty.
     */
    public String contentId;
    public String contentTitle; //Plain Content Title
    public String contentType;
    /**
     * When set, it is appended to message bodies and makes completion try to resolve it as a
     * vanity deep link; when null, completion logs a plain Shared event.
     */
    public String contentURL;   //Plain ContentURL
    /**
     * Per-channel text that, when non-empty, takes the place of text in that channel's message
     * body; setTextForShareChannel fills it.
     */
    public Map <RokoShareChannelType, String> customChannelTexts = new HashMap <RokoShareChannelType, String>();

    /**
     * Sent only with the Shared event for a deep link that resolves to a referral code.
     */
    public int recipientsCount = 1;
    /**
     * Default message text for any channel that has no custom text. It also sets the event content
     * type to text unless image is set.
     */
    public String text; // non required
    /**
     * Put under the stream extra in email, Twitter and Facebook intents, where it replaces any
     * scheme preview. It also marks events as image content.
     */
    public Uri image; // non required
    public Uri videoData; // non required
    public Uri pdfData; // non required
    /**
     * Null until the first successful answer that has data. send reads a channel from it without a
     * null check.
     */
    public RokoShareScheme shareScheme; // non required

    public Uri preview;

    protected Context context = null;

    /**
     * Start time set by shareBegin, which shareClose subtracts to compute the time spent.
     */
    private long shareBeginTime;

    /**
     * Picks the referral settings endpoint for the next scheme load.
     */
    protected boolean referral = false;

    private boolean loading = false;

    /**
     * A later call for the same channel replaces the earlier text.
     */
    public void setTextForShareChannel (String text, RokoShareChannelType channelType) {
        customChannelTexts.put(channelType, text);
    }

    private Set<RokoShareChannelType> excludeChanelLink = new HashSet <RokoShareChannelType>();
    public String linkId;

    /**
     * The scheme request only starts here and answers later, so shareScheme can still be null when
     * the constructor returns. context is kept for resources, the clipboard and the share intents.
     */
    public RokoShare(final Context context, String contentId) {
        this.context = context;
        this.contentId = contentId;
        loadSchemeFromPortal();
    }


    /**
     * Fetches the scheme and stores it without notifying anyone; a failed request leaves
     * shareScheme as it was.
     */
    protected void loadSchemeFromPortal() {
        // A referral controller sets the flag after the constructor's load and loads again; the
        // two answers race, so one for the endpoint the flag no longer names is dropped.
        final boolean forReferral = referral;
        RokoHttp.GET(RokoMobi.getSettings().apiUrl + (referral ? REFERRAL_SETTINGS_ENDPOINT : SETTINGS_ENDPOINT), null, new ResponseCallback() {

            @Override
            public void success(Response response) {
                // A successful answer without a data field parses to null data, which overwrites
                // any earlier scheme if the flag still matches.
                ShareSettingsWithApiStatus shareSettingsWithApiStatus = new Gson().fromJson (response.body, ShareSettingsWithApiStatus.class);
                if (forReferral == referral) {
                    shareScheme = shareSettingsWithApiStatus.data;
                }
            }

            @Override
            public void failure(Response response) {
            }
        });
    }

    /**
     * Same request as above, but passes the parsed scheme to callback. On failure, or an answer
     * with no data field, the callback is never invoked, so the deferred send never runs.
     */
    protected void loadSchemeFromPortal(final Callback callback) {

        RokoHttp.GET(RokoMobi.getSettings().apiUrl + (referral ? REFERRAL_SETTINGS_ENDPOINT : SETTINGS_ENDPOINT), null, new ResponseCallback() {

            @Override
            public void success(Response response) {
                ShareSettingsWithApiStatus shareSettingsWithApiStatus = new Gson().fromJson (response.body, ShareSettingsWithApiStatus.class);
                // Unlike the overload above, this stores the result whatever the referral flag is
                // now.
                shareScheme = shareSettingsWithApiStatus.data;
                if (shareScheme != null) {
                    callback.success(shareScheme);
                }
            }

            @Override
            public void failure(Response response) {
            }
        });
    }

    /**
     * Receives the loaded scheme; it lets a send wait until the scheme is there.
     */
    protected interface Callback {
        public void success(RokoShareScheme shareScheme);
    }

    /**
     * Throws before any dialog is built if contentId is null or empty. The view controller gets
     * this instance and shows it as a fragment tagged roko_share.
     */
    public void show(final Activity activity) {
        if (TextUtils.isEmpty(contentId)) {
            throw new RokoNoContentIdException("ContentId must be set to share content");
        }

        RokoShareViewController.showWithRokoShare(this).show(activity.getFragmentManager(), "roko_share");
    }

    /**
     * Same checks as above, with the transparency choice passed on to the dialog's show.
     */
    public void show(final Activity activity, boolean transparantView) {
        if (TextUtils.isEmpty(contentId)) {
            throw new RokoNoContentIdException("ContentId must be set to share content");
        }

        RokoShareViewController.showWithRokoShare(this).show(activity.getFragmentManager(), "roko_share", transparantView);
    }

    /**
     * Recipient lists are kept only for email and SMS.
     */
    private List<String> recipientsForEmail = new ArrayList <String>();
    private List<String> recipientsForSms = new ArrayList <String>();

    /**
     * Returns the live list for email or SMS, so changes to it persist. Any other type gets a new
     * empty list on each call, and additions to that list are lost.
     */
    private List <String> recipientsForChannel(RokoShareChannelType channelType){
        if (RokoShareChannelType.EMAIL.equals(channelType)){
            return recipientsForEmail;
        }
        if (RokoShareChannelType.SMS.equals(channelType)){
            return recipientsForSms;
        }
        return new ArrayList <String>();
    }


    private void excludeLinkForShareChannel(RokoShareChannelType channelType){
        excludeChanelLink.add(channelType);
    }

    /**
     * A null or empty contentURL returns the text unchanged. Otherwise the result is newline,
     * text, URL, newline, with a newline before the URL unless the text already ends with one. For
     * example, "Hi" with URL "U" becomes "\nHi\nU\n".
     */
    private CharSequence addLink(CharSequence sourceString, RokoShareChannelType shareChannelType){
        // Without a URL the text comes back as given, with no newline added before it.
        if (!TextUtils.isEmpty(contentURL)){
            if (!excludeChanelLink.contains(shareChannelType)){
                sourceString = TextUtils.concat("\n", sourceString, sourceString.toString().endsWith("\n") ? "" : "\n", contentURL, "\n");
            } else {
                sourceString = TextUtils.concat("\n", sourceString, sourceString.toString().endsWith("\n") ? "" : "\n", contentURL, "\n");
            }
        }
        return sourceString;
    }

    /**
     * Replaces the email or SMS list with the collection's elements, duplicates included. Other
     * channel types are ignored.
     */
    private void setRecipientsForChannel(Collection<String> recipients, RokoShareChannelType shareChannelType){
        if (RokoShareChannelType.EMAIL.equals(shareChannelType)){
            recipientsForEmail.clear();
            recipientsForEmail.addAll(recipients);
        }
        if (RokoShareChannelType.SMS.equals(shareChannelType)){
            recipientsForSms.clear();
            recipientsForSms.addAll(recipients);
        }
    }

    /**
     * The body runs in this order: header line, HTML body rendered as styled text, custom email
     * text or else the default text, the link, a newline, then the footer.
     */
    private void sendMail(RokoShareChannel channel) {
        final Intent intent = new Intent ();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The subject is contentTitle when the channel asks for it, otherwise the channel's own
        // subject text.
        intent.putExtra (android.content.Intent.EXTRA_SUBJECT, channel.isSubjectFromSource ? contentTitle : channel.subjectText);

        CharSequence lngBodyText = "";



        if (channel.headerText != null) {
            lngBodyText = TextUtils.concat(lngBodyText, channel.headerText + "\n");
        }

        if (channel.bodyText != null) {
            // Html.fromHtml turns the channel's markup into styled text, which is why the body is
            // built as a CharSequence and not a String.
            lngBodyText = TextUtils.concat(lngBodyText, Html.fromHtml(channel.bodyText));
        }

        // A non-empty custom email text takes the place of the default text; if both are empty,
        // neither is added.
        if(!TextUtils.isEmpty(customChannelTexts.get(RokoShareChannelType.EMAIL))) {
            lngBodyText = TextUtils.concat (lngBodyText, customChannelTexts.get(RokoShareChannelType.EMAIL), "\n");
        } else if (!TextUtils.isEmpty(text)) {
            lngBodyText = TextUtils.concat (lngBodyText, text, "\n");
        }

        // The trailing newline is added even when there is no URL and addLink returns the text
        // unchanged.
        lngBodyText = TextUtils.concat(addLink(lngBodyText, channel.getChannelType()), "\n");

        if (channel.footerText != null) {
            lngBodyText = TextUtils.concat(lngBodyText, channel.footerText + "\n");
        }

        intent.putExtra ("android.intent.extra.TEXT", lngBodyText);

        Resources resources = context.getResources();
        final String chooserTitle = resources.getString(R.string.sendMailTitle);

        // shareScheme must be non-null here; a scheme without a preview attaches none.
        if (shareScheme.preview != null && shareScheme.preview.fileUri!=null) {
            intent.putExtra (android.content.Intent.EXTRA_STREAM, shareScheme.preview.fileUri);
        }

        // This is written after the preview under the same EXTRA_STREAM key, so a share image
        // replaces the preview and is not added to it.
        if (image != null) {
            intent.putExtra (android.content.Intent.EXTRA_STREAM, image);
        }
        RokoIntentUtil.shareViaEmail (context, chooserTitle, intent);

        // Completion is logged right after the hand-off, with no result from the chosen app.
        shareCompleteForChannel(channel.getChannelType());
    }

    /**
     * Unlike email, the channel body is plain text followed by a newline, the chooser title is
     * fixed and nothing is attached. For example, header H, body B, text T and URL U build
     * "H\nB\nT\n", and addLink turns that into "\nH\nB\nT\nU\n".
     */
    private void sendSMS(RokoShareChannel channel) {
        final Intent intent = new Intent ();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String lngBodyText = "";

        final String chooserTitle = "Share on SMS";

        if (channel.headerText!=null) {
            lngBodyText += channel.headerText + "\n";
        }

        if (channel.bodyText!=null) {
            lngBodyText += channel.bodyText + "\n";
        }

        CharSequence sequence = lngBodyText;

        if(!TextUtils.isEmpty(customChannelTexts.get(RokoShareChannelType.SMS))) {
            sequence = TextUtils.concat(sequence, customChannelTexts.get(RokoShareChannelType.SMS), "\n");
        } else if (!TextUtils.isEmpty(text)) {
            sequence = TextUtils.concat(sequence, text, "\n");
        }

        sequence = addLink(sequence, channel.getChannelType());

        intent.putExtra (android.content.Intent.EXTRA_TEXT, sequence);
        // The same body goes under both EXTRA_TEXT and the sms_body key, with an empty subject.
        intent.putExtra ("sms_body", sequence);
        intent.putExtra ("subject", "");

        RokoIntentUtil.shareViaSms(context, chooserTitle, intent);

        shareCompleteForChannel(channel.getChannelType());
    }

    private void sendFacebook(RokoShareChannel channel) {
        final Intent intent = new Intent ();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        CharSequence shortBody;

        shortBody = channel.bodyText == null ? "" : channel.bodyText;

        if(!TextUtils.isEmpty(customChannelTexts.get(RokoShareChannelType.FACEBOOK))) {
            shortBody = TextUtils.concat(shortBody, "\n", customChannelTexts.get(RokoShareChannelType.FACEBOOK));
        } else if (!TextUtils.isEmpty(text)) {
            shortBody = TextUtils.concat(shortBody, "\n", text);
        }

        shortBody = addLink(shortBody, channel.getChannelType());


        intent.putExtra (android.content.Intent.EXTRA_TEXT, shortBody);

        String type = "text/plain";

        if (shareScheme.preview != null && shareScheme.preview.fileUri!=null) {
            intent.putExtra("android.intent.extra.STREAM", shareScheme.preview.fileUri);
            type =  "image/*";
        }

        if (image != null) {
            intent.putExtra("android.intent.extra.STREAM", image);
            type =  "image/*";
        }

        Resources resources = context.getResources();
        final String chooserTitle = resources.getString(R.string.sendFaceBookTitle);

        RokoIntentUtil.shareViaFaceBook(context, chooserTitle, intent, type);
        shareCompleteForChannel(channel.getChannelType());
    }

    /**
     * Copies the logged-in user's referral code under the label roko_referral_code, not the share
     * text, and logs no event.
     */
    private void copyToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("roko_referral_code", RokoAccount.getLoginUser(context).referralCode);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Built like the Facebook message, but the subject extra carries the raw channel body, which
     * may be null, and no MIME type is chosen here.
     */
    private void sendTwitter(RokoShareChannel channel) {
        final Intent intent = new Intent ();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        CharSequence shortBody = channel.bodyText == null ? "" : channel.bodyText;

        intent.putExtra (android.content.Intent.EXTRA_SUBJECT, channel.bodyText);

        if(!TextUtils.isEmpty(customChannelTexts.get(RokoShareChannelType.TWITTER))) {
            shortBody = TextUtils.concat(shortBody, "\n", customChannelTexts.get(RokoShareChannelType.TWITTER));
        } else if (!TextUtils.isEmpty(text)) {
            shortBody = TextUtils.concat(shortBody, "\n", text);
        }

        shortBody = addLink(shortBody, channel.getChannelType());

        intent.putExtra(android.content.Intent.EXTRA_TEXT, shortBody);

        if (shareScheme.preview != null && shareScheme.preview.fileUri!=null) {
            intent.putExtra("android.intent.extra.STREAM", shareScheme.preview.fileUri);
        }

        if (image != null) {
            // As in the other channels, a share image replaces the preview under the same key.
            intent.putExtra("android.intent.extra.STREAM", image);
        }

        Resources resources = context.getResources();
        final String chooserTitle = resources.getString(R.string.sendTwitterTitle);
        RokoIntentUtil.shareViaTwitter(context, chooserTitle, intent);
        shareCompleteForChannel(channel.getChannelType());
    }


    /**
     * Must run before shareClose, which measures time spent from here. The Open event carries the
     * content properties but no channel name.
     */
    protected void shareBegin () {
        //Let's send the Share.Open event
        shareBeginTime = System.currentTimeMillis();
        Map <String, Object> values = getPropertyForEvents(null);
        RokoLogger.addEvents(new Event(ROKOShareOpenEvent, values));
    }

    /**
     * Names the last channel sent, or no channel if nothing was sent, and the seconds since
     * shareBegin.
     */
    protected void shareClose () {
        //Let's send the Share close event
        Map <String, Object> timeAndContentId = getPropertyForEvents(lastSendChannelType);
        // Whole seconds by integer division: 2500 ms elapsed gives 2. If shareBegin never ran, the
        // start is 0 and the figure counts from the epoch.
        timeAndContentId.put(ROKOShareTimeSpentKey, (System.currentTimeMillis() - shareBeginTime) / 1000);
        RokoLogger.addEvents(new Event(ROKOShareCloseEvent, timeAndContentId));
    }

    /**
     * Throws if contentId is null or empty. The title falls back to contentURL when contentTitle
     * is null. The content type is text, or image when image is set, because the image entry is
     * written last. Each call returns a new map, so callers may add to it.
     */
    private Map<String, Object> getPropertyForEvents (final RokoShareChannelType shareChannelType) {
        if (TextUtils.isEmpty(contentId)) {
            throw new RokoNoContentIdException("ContentId must be set to share content");
        }

        Map <String, Object> events = new HashMap<String, Object>();
        events.put(ROKOShareContentIdKey, contentId);

        if (shareChannelType !=null) {
            events.put(ROKOShareChannelNameKey, shareChannelType.getTypeAsString());
        }
        if (contentTitle != null) {
            events.put(ROKOShareContentTitleKey, contentTitle);
        } else {
            if (contentURL != null) {
                events.put(ROKOShareContentTitleKey, contentURL);
            }
        }
        if (contentURL != null) {
            events.put(ROKOShareContentUrlKey, contentURL);
        }
        if (text != null) {
            events.put(ROKOShareContentTypeKey, "_ROKO.Text");
        }
        if (image != null) {
            events.put(ROKOShareContentTypeKey, "_ROKO.Image");
        }
        return events;
    }

    /**
     * Called after each channel send. With no contentURL the Shared event carries the common
     * properties; otherwise the URL is first resolved as a vanity link.
     */
    public void shareCompleteForChannel(final RokoShareChannelType shareChannelType) {
        Map<String, Object> map = getPropertyForEvents(shareChannelType);
        if (contentURL == null) {
            shareCompleteAsShare(map);
        } else {
            shareCompleteAsDeeplink(map);
        }
    }

    private void shareCompleteAsDeeplink (final Map finalParameters) {
        String codeTmp = "";
        try {
            URL url = new URL(contentURL);
            String path = url.getPath();
            if (path.length() > 0) {
                codeTmp = path.substring(1);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if(codeTmp.length() > 0){
            RokoHttp.GET(RokoMobi.getSettings().apiUrl + "/deeplinking/links/getByVanityLinkCmd?link=" + codeTmp
                    + "&resolve=channel", new HashMap <String, String>(), new ResponseCallback() {

                @Override
                public void success(com.fendavan.sdk.http.Response response) {
                    // The map built here is used in place of the common properties: it names the
                    // link's channel and carries neither the content URL nor the content title.
                    ResponseVanityLink vanityLink = new Gson().fromJson(response.body, ResponseVanityLink.class);

                    Map <String, Object> simpleParameters = new HashMap<String, Object>();
                    simpleParameters.put(ROKOShareChannelNameKey, vanityLink.data.channel.name);
                    // A referral code takes precedence. The event then reports the code as content
                    // id, along with the referral content type, the link's object id and
                    // recipientsCount.
                    if (vanityLink.data.referralCode != null) {
                        simpleParameters.put(ROKOShareContentIdKey, vanityLink.data.referralCode);
                        simpleParameters.put(ROKOShareContentTypeKey, ROKOShareReferralCodeTypeValue);
                        simpleParameters.put(ROKOShareDeepLinkIdKey, vanityLink.data.objectId);
                        simpleParameters.put(ROKOShareRecipientsCountKey, recipientsCount);
                        RokoLogger.addEvents(new Event(ROKOShareSharedEvent, simpleParameters));
                    } else {
                        // Without a referral code, a promo code makes the event report the link's
                        // object id as content id and the promo code as title. A link with neither
                        // falls back to the common properties.
                        if (vanityLink.data.promoCode != null){
                            simpleParameters.put(ROKOShareContentIdKey, vanityLink.data.objectId);
                            simpleParameters.put(ROKOShareContentTypeKey, "_ROKO.Promo");
                            simpleParameters.put(ROKOShareContentTitleKey, vanityLink.data.promoCode);
                            RokoLogger.addEvents(new Event(ROKOShareSharedEvent, simpleParameters));
                        }else{
                            shareCompleteAsShare(finalParameters);
                        }
                    }
                }

                @Override
                public void failure(Response response) {
                    Log.e(TAG, "failure " + response.code + " " + response.body);
                    // A failed lookup still logs the Shared event, with the common properties.
                    shareCompleteAsShare(finalParameters);
                }
            });
        }else {
            shareCompleteAsShare(finalParameters);
        }
    }

    private void shareCompleteAsShare (final Map finalParameters) {
        RokoLogger.addEvents(new Event(ROKOShareSharedEvent, finalParameters));
    }


    /**
     * Sends at once when the scheme is present. Otherwise it loads the scheme and sends from the
     * callback, so a failed load or an answer without data sends nothing.
     */
    private void shareWithChannelType (final RokoShareChannelType type) {
        if (shareScheme == null) {
            loadSchemeFromPortal(new Callback() {
                @Override
                public void success(RokoShareScheme shareScheme) {
                    send(type);
                }
            });
        } else {
            send(type);
        }
    }

    private RokoShareChannelType lastSendChannelType;
    /**
     * Needs a non-null shareScheme for every type. COPY only copies the referral code and does not
     * report completion, unlike the other four channels.
     */
    protected void send(RokoShareChannelType shareChannelType) {

        // Recorded before dispatch so that shareClose can report it.
        lastSendChannelType = shareChannelType;
        // The channel is looked up by the lowercase name that getTypeAsString returns.
        RokoShareChannel channel = shareScheme.getChannel(shareChannelType.getTypeAsString());

        switch (shareChannelType) {
            case EMAIL:
                sendMail(channel);
                break;
            case SMS:
                sendSMS(channel);
                break;
            case COPY:
                copyToClipboard();
                break;
            case TWITTER:
                sendTwitter(channel);
                break;
            case FACEBOOK:
                sendFacebook(channel);
                break;
        }

    }

    /**
     * Gson parses the settings answer into this; only data is read.
     */
    class ShareSettingsWithApiStatus {
        public RokoShareScheme data;
        public String apiStatusCode;
    }
}
