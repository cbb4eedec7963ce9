/*
 * Connects GCM registration with the backend and reports notification opens. start asks
 * GCMRegistrar to register with the project id, and the resulting token reaches register through
 * the intent service. register stores the token locally and posts it to the push registration
 * endpoint, and it marks the device as registered on the server only after a successful response
 * with a body. notificationOpened is given the intent that opened the app; it logs an Opened event
 * and hands a filled PushData to the callback.
 */
package com.fendavan.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.push.gcm.GCMRegistrar;
import com.fendavan.sdk.tools.RokoTools;

import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

public class RokoPush {

    @SuppressWarnings("hiding")
    private static final String TAG = RokoPush.class.getSimpleName();

    private static final String API_REGISTER = "/push/registrations/";
    private static final String DEVICE_TYPE = "Android";

    public interface CallbackNotificationOpened {
        void success(PushData data);
    }

    /**
     * The method only acts when the intent is non-null and carries rkMsgId; otherwise the callback
     * is never invoked. The callback must be non-null when rkMsgId is present.
     */
    public static void notificationOpened(Intent intent, CallbackNotificationOpened callback) {
        if (intent != null) {
            String messageId = intent.getStringExtra("rkMsgId");
            if (messageId != null) {
                RokoLogger.addEvents(new Event("_ROKO.Notifications.Opened")
                        .set("messageId", messageId)
                        .set("openDate", RokoTools.currentTimeISO()));
                PushData data = new PushData();
                data.rkMsgId = messageId;
                data.message = intent.getStringExtra("message");
                data.from = intent.getStringExtra("from");
                data.collapseKey = intent.getStringExtra("collapse_key");
                data.promoCode = intent.getStringExtra("promoCode");
                data.overlayId = intent.getStringExtra("overlayId");
                data.promoCampaignId = intent.getStringExtra("promoCampaignId");
                data.conversationId = intent.getStringExtra("conversationId");
                // The payload extra must be a JSON object string. When the extra is absent, Gson
                // returns null and payload is left null.
                data.payload = new Gson().fromJson(intent.getStringExtra("payload"), HashMap.class);

                callback.success(data);
            }
        }
    }

    public static void register(final Context ctx, String id_token) {
        try {
            String deviceId = RokoTools.getDeviceId(ctx);
            // The device id is appended directly, for example apiUrl + "/push/registrations/" +
            // "abc" gives ".../push/registrations/abc".
            String url = RokoMobi.getSettings().apiUrl + API_REGISTER + deviceId;


            JSONObject payloadJson = new JSONObject();
            payloadJson.put("applicationSessionUUID", RokoMobi.getSettings().getSessionId());
            payloadJson.put("deviceToken", id_token);
            payloadJson.put("timeZoneName", TimeZone.getDefault().getID());
            payloadJson.put("platform", DEVICE_TYPE);

            String payload = payloadJson.toString();
            // Kept so that RokoMobi.start registers it again on the next start.
            ctx.getSharedPreferences("_RokoMobi", Context.MODE_PRIVATE).edit().putString("deviceToken", id_token).apply();
            Log.d(TAG, "register url = " + url);
            Log.d(TAG, "register payload = " + payload);
            RokoHttp.POST(url, null, payload, new ResponseCallback() {
                @Override
                public void success(Response response) {
                    // A success response without a body leaves the server-registration flag unset.
                    if (response.body != null) {
                        Log.d(TAG, response.body);
                        GCMRegistrar.setRegisteredOnServer(ctx, true);
                    }
                }

                @Override
                public void failure(Response response) {
                    Log.e(TAG, "register failure\n" + response.body);
                }
            });
        } catch (Exception e) {
            // JSON or settings errors are printed and swallowed, so the caller gets no signal and
            // no request is sent.
            e.printStackTrace();
        }
    }

    public static void start(String projectId) {
        // This requires RokoMobi.getInstance() to be non-null, because its application context is
        // used for registration.
        GCMRegistrar.register(RokoMobi.getInstance().getApplicationContext(), projectId);
    }
}
