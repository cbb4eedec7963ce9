/*
 * Checks how RokoMobi behaves when it starts, when it restarts and while activities come and go,
 * by counting the requests recorded by api(). requests counts the recorded requests that pass a
 * predicate, and path counts those whose path begins with a prefix. The tests poll these counts
 * with await instead of reading them once, because the requests can arrive after the call that
 * causes them. Where a count could also include requests from another test, it is narrowed by this
 * start's session id or compared with a baseline taken earlier in the same test.
 */
package com.fendavan.sdk.rokomobi;

import static com.fendavan.sdk.SdkTestSupport.api;
import static com.fendavan.sdk.SdkTestSupport.await;
import static com.fendavan.sdk.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.instabot.Instabot;
import com.fendavan.sdk.instabot.InstabotActivity;
import com.fendavan.sdk.push.RokoPush;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class RokoMobiTest {
    /**
     * Each recorded request is a JSON object whose path, query, apiToken and body fields the tests
     * read as strings; the count covers every request api() has recorded so far.
     */
    private static long requests(Predicate<JsonObject> test) {
        return api().requests().stream().filter(test).count();
    }

    /**
     * Matches by prefix, so path("/v1/eventactions") also counts "/v1/eventactions/", and
     * path("/v1/push/registrations/" + device) counts this device's registrations plus those of
     * any device id that begins with it.
     */
    private static long path(String prefix) {
        return requests(r -> r.get("path").getAsString().startsWith(prefix));
    }

    @Test
    public void startDownloadsEventActionsAndLogsInit() {
        startSdk();
        Settings settings = RokoMobi.getSettings();
        // The session id is read before the wait so the awaited requests can be tied to this
        // start: the init event must carry it in its body, and exactly one event-actions request
        // must carry it in its query together with the expected API token.
        String session = settings.getSessionId();
        // A download left over from the test before may open the logger first, so this start's
        // own download is waited for too.
        await("init event sent and event actions asked", () -> requests(r -> r.get("path").getAsString().equals("/v1/events")
                && r.get("body").getAsString().contains(session) && r.get("body").getAsString().contains("_ROKO.SDK.Init")) > 0
                && requests(r -> r.get("path").getAsString().startsWith("/v1/eventactions")
                && r.get("query").getAsString().contains(session) && "stand-in-api-token".equals(r.get("apiToken").getAsString())) == 1);
        // Two is the number of event actions the downloaded answer is expected to hold.
        assertEquals(2, settings.eventActionList.size());
    }

    @Test
    public void savedPushTokenIsRegisteredAgainAndInstabotActivityKeptOnRestart() {
        Application app = startSdk();
        // The token ends in System.nanoTime, so it differs from any token registered earlier, and
        // the last assertion can only pass with the one registered here.
        String device = RokoMobi.getSettings().getDeviceId(), token = "tok" + System.nanoTime();
        // This is set before the restart so that the assertion after startSdk shows the instabot
        // activity setting survives it.
        RokoMobi.getSettings().setInstabotActivity("com.example.CHAT");
        RokoPush.register(app, token);
        // Exactly one registration request for this device is expected once register has run.
        await("token registered", () -> path("/v1/push/registrations/" + device) == 1);
        // Calling startSdk again acts as the restart; the device id read before it must come back
        // unchanged.
        startSdk();
        assertEquals(device, RokoMobi.getSettings().getDeviceId());
        assertEquals("com.example.CHAT", RokoMobi.getSettings().getInstabotActivity());
        // No second register call is made, so the count going from one to two shows that the
        // restart itself sent the saved token again.
        await("token registered again", () -> path("/v1/push/registrations/" + device) == 2);
        // The registration the API kept for this device holds the token given to register, so the
        // restart re-sent that token and not another.
        assertEquals(token, api().pushRegistration(device).get("deviceToken").getAsString());
    }

    @Test
    public void listenersFollowActivitiesAndBackgroundEndsTheConversationSession() {
        Application app = startSdk();
        // Waiting for start's own event-action download first means the poll count taken below
        // already includes it, so a later rise can be laid to the activity coming to the
        // foreground.
        await("event actions", () -> RokoMobi.getSettings().eventActionList.size() == 2);
        List<String> told = new ArrayList<>();
        // add returns the handle whose delCallback later removes this listener; until then told
        // records each foreground and background report in order.
        RokoLifecycle lifecycle = RokoLifecycle.add(new RokoLifecycle.Callback() {
            public void appForeground() { told.add("foreground"); }
            public void appBackground() { told.add("background"); }
        });
        // Baselines: polls is the number of event-action requests so far, and ended is the number
        // of requests on any path whose body mentions SessionEnded; the later waits only need the
        // counts to grow past these.
        long polls = path("/v1/eventactions"), ended = requests(r -> r.get("body").getAsString().contains("SessionEnded"));
        // setup() creates, starts and resumes the activity, and this first start must report
        // foreground exactly once.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of("foreground"), told);
        await("event actions polled", () -> path("/v1/eventactions") > polls);
        // Showing a conversation is expected to start InstabotActivity; its Intent is taken from
        // the shadow application below.
        new Instabot().show(101L, 0L);
        Intent[] chat = new Intent[1];
        // The one-element array lets the lambda store the Intent; getNextStartedActivity hands out
        // each started Intent only once, so it is kept from the first poll that returns one.
        await("conversation opened", () -> (chat[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The chat activity is started and stopped while the host is still started, so no
        // background report may follow, as the next line checks.
        Robolectric.buildActivity(InstabotActivity.class, chat[0]).setup().stop();
        assertEquals(List.of("foreground"), told);
        // Stopping the host leaves no started activity: background is reported, appActive turns
        // false, and a _ROKO.Conversation.SessionEnded event is awaited below.
        host.stop();
        assertEquals(List.of("foreground", "background"), told);
        assertFalse(RokoMobi.appActive);
        await("session end logged", () -> requests(r -> r.get("path").getAsString().equals("/v1/events")
                && r.get("body").getAsString().contains("_ROKO.Conversation.SessionEnded")) > ended);
        // With the listener removed, starting the host again still makes appActive true but adds
        // nothing to told, and stopping it leaves told at two entries.
        lifecycle.delCallback();
        host.start();
        assertTrue(RokoMobi.appActive);
        host.stop();
        assertEquals(2, told.size());
    }
}
