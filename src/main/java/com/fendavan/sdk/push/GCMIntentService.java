/*
 * Handles push messages and registration events from the GCM base service. For each message it
 * calls RokoMobi.start, and only inside the start callback does it post routing work to the UI
 * thread. Routing reads the intent extras: overlay pushes report the overlay delivery and then
 * show the default notification, pushes with a conversationId open Instabot, and all others get
 * the default notification. A new registration token is handed to RokoPush.register, while
 * unregistration and errors are ignored.
 */
package com.fendavan.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.push.gcm.GCMBaseIntentService;
import com.fendavan.sdk.tools.ThreadUtils;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    @SuppressWarnings("hiding")
    private static final String TAG = GCMIntentService.class.getSimpleName();

    @Override
    protected void onMessage(final Context context, final Intent intent) {
        Log.d(TAG, "Message in");

        // Nothing is routed until RokoMobi.start invokes start(), so the UI work depends on that
        // callback being delivered.
        RokoMobi.start(context, new RokoMobi.CallbackStart() {
            @Override
            public void start() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The order of checks decides precedence: a push carrying both overlayId
                        // and conversationId takes the overlay route, and Instabot is not shown.
                        if (intent.hasExtra("overlayId")) {
                            pulNotificationSent(intent.getStringExtra("overlayId"));
                            showDefaultNotification(context, intent);
                        }else if(intent.hasExtra("conversationId")){
                            showInstabot(intent);
                        }
                        else {
                            showDefaultNotification(context, intent);
                        }
                    }
                });
            }
        });
    }

    private void pulNotificationSent(String overlayId) {
        PushNotificationHelper.pulNotificationSent(overlayId);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d(TAG, "register " + registrationId);
        RokoPush.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    /**
     * The whole extras bundle is passed on, so the helper can read message, rkMsgId, overlayId and
     * promoCampaignId from it.
     */
    protected void showDefaultNotification(Context context, Intent intent) {
        PushNotificationHelper.showDefaultNotification(context, intent.getExtras());
    }

    private void showInstabot(Intent intent){
        String conversationId = intent.getStringExtra("conversationId");
        PushNotificationHelper.showInstabot(conversationId);
    }

}
