/*
 * Robolectric tests of push handling. deliver hands an intent straight to GCMIntentService, the
 * way the platform's REGISTRATION and RECEIVE intents would reach it. The tests then check the
 * token recorded by api() for the device, the notification posted under each message's rkMsgId,
 * the intent that notification opens, and the logged events. Overlay 401 and promo campaign 501
 * both open InAppActivity, which loads its content asynchronously, so the checks wait on its
 * message text. A conversationId push skips the notification and starts InstabotActivity directly.
 */
package com.fendavan.sdk.push;

import static com.fendavan.sdk.SdkTestSupport.api;
import static com.fendavan.sdk.SdkTestSupport.await;
import static com.fendavan.sdk.SdkTestSupport.startSdk;
import static com.fendavan.sdk.instabot.InstabotTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.instabot.InstabotActivity;
import com.fendavan.sdk.push.inapp.InAppActivity;
import com.fendavan.sdk.push.inapp.InAppType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static void deliver(Intent intent) {
        // create() then handleIntent() runs the service's work on the calling thread, so a
        // notification or started activity can follow without a full service lifecycle.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    /** Start asks the platform for a token; the delivered token is stored for this device. */
    @Test
    public void registration() {
        Application app = startSdk();
        RokoPush.start("project-1");
        // start() asks for a token by starting the platform's registration service with the sender
        // id.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("project-1", register.getStringExtra("sender"));

        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-17"));
        String deviceId = RokoMobi.getSettings().getDeviceId();
        // The delivered token is sent to the server asynchronously, keyed by the SDK's device id.
        await("push registration", () -> api().pushRegistration(deviceId) != null);
        assertEquals("token-17", api().pushRegistration(deviceId).get("deviceToken").getAsString());
    }

    /** Overlay, promo and plain pushes post their notification; a conversation push opens Instabot. */
    @Test
    public void messages() {
        Application app = startSdk();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Each row holds the extra's name, its value and the rkMsgId. The rkMsgId is also the
        // notification id, so the promo row with "2" must be posted as notification 2.
        String[][] pushes = {{"overlayId", "401", "1"}, {"promoCampaignId", "501", "2"}, {"message", "Hello", "3"}};
        for (String[] p : pushes) {
            deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(p[0], p[1]).putExtra("rkMsgId", p[2]));
            await(p[0] + " notification", () -> shadowOf(nm).getNotification(Integer.parseInt(p[2])) != null);
            Notification n = shadowOf(nm).getNotification(Integer.parseInt(p[2]));
            // The intent saved inside the notification's PendingIntent is what tapping the
            // notification would start.
            Intent opens = shadowOf(n.contentIntent).getSavedIntent();
            if (p[0].equals("message")) {
                assertEquals("Hello", shadowOf(n).getContentText().toString());
                // A plain message opens the host app's configured push activity action.
                assertEquals(RokoMobi.getSettings().getPushActivity(), opens.getAction());
            } else {
                assertEquals(InAppActivity.class.getName(), opens.getComponent().getClassName());
                assertEquals(p[1], opens.getStringExtra("_id"));
                // Overlay and promo pushes both open InAppActivity with the id in "_id"; data_type
                // tells the two apart.
                assertEquals(p[0].equals("overlayId") ? InAppType.TYPE_OVERLAY : InAppType.TYPE_PROMO,
                        opens.getSerializableExtra("data_type"));
            }
            if (p[0].equals("promoCampaignId")) {
                // The campaign's in-app is the overlay that names campaign 501.
                InAppActivity promo = Robolectric.buildActivity(InAppActivity.class, opens).setup().get();
                TextView message = promo.findViewById(R.id.inapp_message);
                await("promo overlay shown", () -> "10% off everything this week".contentEquals(message.getText()));
                assertFalse(promo.isFinishing());
            }
        }
        // The ids are matched as substrings of the event JSON.
        await("Sent and Promo.Opened events", () -> logged("_ROKO.Notifications.Sent", "401")
                && logged("_ROKO.Promo.Opened", "501"));

        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("conversationId", "101"));
        Intent[] started = new Intent[1];
        await("Instabot", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(InstabotActivity.class.getName(), started[0].getComponent().getClassName());
        // The default 0 makes a missing extra fail, and the string "101" must arrive parsed to a
        // long.
        assertEquals(101L, started[0].getLongExtra("conversationId", 0));
    }

    /** An opened notification's intent gives its PushData and logs Notifications.Opened. */
    @Test
    public void opened() {
        startSdk();
        Intent intent = new Intent().putExtra("rkMsgId", "19").putExtra("message", "Hi")
                .putExtra("overlayId", "401").putExtra("payload", "{\"k\":\"v\"}");
        PushData[] got = new PushData[1];
        // got[0] is read right after this call, so the callback must run before notificationOpened
        // returns; the Opened event is awaited separately because it is sent asynchronously.
        RokoPush.notificationOpened(intent, data -> got[0] = data);
        assertEquals("19", got[0].rkMsgId);
        assertEquals("Hi", got[0].message);
        assertEquals("401", got[0].overlayId);
        // The payload extra is parsed from its JSON text, so key k maps to "v".
        assertEquals("v", got[0].payload.get("k"));
        await("Opened event", () -> logged("_ROKO.Notifications.Opened", "\"messageId\":\"19\""));
    }

    /** InAppActivity loads /overlays/401, shows it and closes on its button. */
    @Test
    public void inAppOverlay() {
        Application app = startSdk();
        InAppActivity.show(app, "401", InAppType.TYPE_OVERLAY);
        // show starts the activity through the application, so the test builds it from that
        // started intent.
        InAppActivity activity = Robolectric.buildActivity(InAppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView message = activity.findViewById(R.id.inapp_message);
        await("overlay shown", () -> "10% off everything this week".contentEquals(message.getText()));
        // The root's background must be a ColorDrawable of exactly 0xFF1E88E5.
        assertEquals(0xFF1E88E5, ((ColorDrawable) activity.findViewById(R.id.inapp_root).getBackground()).getColor());
        assertNull(activity.getActionBar());
        // Neither an action bar object nor the action bar window feature may be present.
        assertFalse(activity.getWindow().hasFeature(Window.FEATURE_ACTION_BAR));
        // The left button closes the overlay, which finishes the activity.
        activity.findViewById(R.id.inapp_left_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
