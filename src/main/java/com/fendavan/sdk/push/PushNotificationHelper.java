/*
 * Turns push extras into a system notification, an in-app screen or an Instabot conversation, and
 * reports overlay delivery. showDefaultNotification picks what the notification opens. Overlay and
 * promo pushes open InAppActivity. Other pushes open the activity named in settings, and a push
 * with neither a message nor a parsable rkMsgId is dropped. showInApp opens InAppActivity at once
 * while the app is active and otherwise falls back to a notification. pulNotificationSent fetches
 * the overlay over HTTP and logs a Sent event built from the parsed InAppResponse.
 */
package com.fendavan.sdk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.instabot.Instabot;
import com.fendavan.sdk.push.inapp.InAppActivity;
import com.fendavan.sdk.push.inapp.InAppType;

public class PushNotificationHelper {

    private static final String TAG = "RokoPush";

    /**
     * This sentinel marks a missing or unparsable rkMsgId. It is also passed to notify as the
     * notification id, so overlay or promo notifications without an id replace each other.
     */
    private static final int RKMSGID_DID_NOT_RECEIVED = -1;

    public static void showDefaultNotification(Context context, Bundle intentExtras) {
        String message = intentExtras.getString("message");
        int rkMsgId = RKMSGID_DID_NOT_RECEIVED;
        try {
            // A missing key makes getString return null, and parseInt(null) throws
            // NumberFormatException. So both a missing id and a non-numeric id land in the catch
            // block and leave the sentinel in place.
            rkMsgId = Integer.parseInt(intentExtras.getString("rkMsgId"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e(TAG, "Must be message id with the key <rkMsgId>");
        }

        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());

        Intent launchIntent;
        // Overlay and promo pushes open InAppActivity and are shown even without a message or
        // rkMsgId.
        if (intentExtras.containsKey("overlayId") || intentExtras.containsKey("promoCampaignId")) {
            launchIntent = new Intent(context, InAppActivity.class);

            final String inAppId;
            final InAppType inAppType;
            // When both keys are present, overlayId wins and the push is treated as an overlay.
            if (intentExtras.containsKey("overlayId")) {
                inAppId = intentExtras.getString("overlayId");
                inAppType = InAppType.TYPE_OVERLAY;
            } else {
                inAppId = intentExtras.getString("promoCampaignId");
                inAppType = InAppType.TYPE_PROMO;
            }
            launchIntent.putExtra("_id", inAppId);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            launchIntent.putExtra("data_type", inAppType);
            if (InAppType.TYPE_PROMO.equals(inAppType)) {
                // promoCampaignId must be numeric, because parseLong throws on any other text and
                // no notification is posted then.
                RokoLogger.addEvents(new Event("_ROKO.Promo.Opened")
                        .set("promoCampaignId", Long.parseLong(inAppId)));
            }
        } else if (rkMsgId == RKMSGID_DID_NOT_RECEIVED && message == null) {
            // This only returns when both are missing. A push with a message but an unparsable
            // rkMsgId is still shown, with id -1.
            return;
        } else {
            // The value from settings is used as the intent action string, not as a class.
            launchIntent = new Intent(RokoMobi.getSettings().getPushActivity());
        }
        // All original extras are copied, so the opened activity can pass this intent to
        // RokoPush.notificationOpened, which reads rkMsgId, message, payload and the other keys.
        launchIntent.putExtras(intentExtras);

        // FLAG_CANCEL_CURRENT replaces any matching pending intent, so a tap delivers the extras
        // of this push and not stale ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder mBuilder = new Notification.Builder(context);
        mBuilder.setContentIntent(contentIntent);
        int iconResourceNotification = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // If the app declares no meta-data, metaData is null and the resulting
            // NullPointerException is caught. If the key is absent, getInt returns 0. Both cases
            // fall back to the application icon below.
            iconResourceNotification = ai.metaData.getInt("ROKOMobiNotificationIcon");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (iconResourceNotification == 0)
            iconResourceNotification = context.getApplicationInfo().icon;
        mBuilder.setSmallIcon(iconResourceNotification);
        mBuilder.setContentTitle(label);
        mBuilder.setContentText(message);
        mBuilder.setAutoCancel(true);
        // Sound and vibration are only enabled when the value is exactly the string "true".
        if (intentExtras.containsKey("isPlaySound") && "true".equals(intentExtras.getString("isPlaySound"))) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }

        Notification notification = mBuilder.build();

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the same rkMsgId replaces an earlier notification that has that id instead
        // of adding a second one.
        mNotificationManager.notify(rkMsgId, notification);
    }

    /**
     * dataType is both the extras key to read and the type selector. "overlayId" opens an overlay,
     * and any other value opens a promo, reading the id stored under that same key.
     */
    public static void showInApp(Context context, Bundle intentExtras, String dataType) {
        if (RokoMobi.getInstance() != null && RokoMobi.getInstance().isAppActive()) {
            String inAppId = intentExtras.getString(dataType);
            InAppType inAppType = "overlayId".equals(dataType) ? InAppType.TYPE_OVERLAY : InAppType.TYPE_PROMO;
            InAppActivity.show(context, inAppId, inAppType);

        } else {
            showDefaultNotification(context, intentExtras);
        }
    }

    public static void showInstabot(String conversationId){
        Log.i(TAG,"showInstabot: ");
        Instabot instabot = new Instabot();
        instabot.show(conversationId, 0L);
    }

    /**
     * A null id skips the request entirely, so no Sent event is logged.
     */
    public static void pulNotificationSent(final String overlayID) {
        if (overlayID != null) {
            String url = RokoMobi.getSettings().apiUrl
                    + "/overlays/" + overlayID;
            RokoHttp.GET(url, null, new ResponseCallback() {

                @Override
                public void success(Response response) {
                    if (response.body != null) {
                        Log.i("GCMIntentService", "pulNotificationSent response success:\n" + response);
                        // A new Gson parses the body. The campaign fields below are only added to
                        // the event when the response carries them.
                        InAppResponse inAppResp = new Gson().fromJson(response.body, InAppResponse.class);
                        Event eventUpdate = new Event("_ROKO.Notifications.Sent");
                        eventUpdate.set("messageId", inAppResp.data.objectId);
                        eventUpdate.set("notificationId", overlayID);
                        eventUpdate.set("notificationName", inAppResp.data.name);
                        if (inAppResp.data.campaignId != null) {
                            eventUpdate.set("campaignId", inAppResp.data.campaignId);
                        }
                        if (inAppResp.data.campaignName != null) {
                            eventUpdate.set("campaignName", inAppResp.data.campaignName);
                        }
                        RokoLogger.addEvents(eventUpdate);
                    }
                }

                @Override
                public void failure(Response response) {
                    Log.i("GCMIntentService", "pulNotificationSent response failure:\n" + response);
                }
            });

        }
    }

}
