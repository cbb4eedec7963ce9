/*
 * Tests event batching and event actions in RokoLogger against the API server from SdkTestSupport.
 * posts() counts POSTs to /v1/events whose body contains a text, and received() finds the first
 * event the server accepted under a name. started() waits until the SDK's own first batch has gone
 * out, so a test's events ride in a later POST. Per test, the server can be told to fail the next
 * events POSTs with a status code. The tests watch what is resent, what is dropped and what
 * survives in EventsStore across a restart.
 */
package com.fendavan.sdk.analytics;

import static com.fendavan.sdk.SdkTestSupport.api;
import static com.fendavan.sdk.SdkTestSupport.await;
import static com.fendavan.sdk.SdkTestSupport.setStatic;
import static com.fendavan.sdk.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.SdkTestSupport;
import com.fendavan.sdk.instabot.InstabotActivity;
import com.fendavan.sdk.push.inapp.InAppActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static long posts(String text) {
        // The body is matched as raw text, so any batch that merely contains the string counts.
        return api().requests().stream().filter(r -> r.get("path").getAsString().equals("/v1/events")
                && r.get("body").getAsString().contains(text)).count();
    }

    private static JsonObject received(String name) {
        return api().events().stream().filter(e -> e.get("name").getAsString().equals(name)).findFirst().orElse(null);
    }

    /** Starts the SDK and waits until its own first batch went out, so the next POST carries the test's events. */
    private static Application started() {
        Application app = startSdk();
        // The first batch carries the current session id, which is how it is told apart from
        // earlier tests' batches.
        String session = RokoMobi.getSettings().getSessionId();
        await("first batch", () -> posts(session) > 0);
        return app;
    }

    @Test
    public void queuedEventsAreSentWithTheirProperties() {
        startSdk();
        String name = "analytics." + System.nanoTime();
        RokoLogger.addEvents(new Event(name).set("screen", "home").set("count", 3));
        await("event sent", () -> received(name) != null);
        // The comparison is on the exact JSON text, so properties must keep the order in which
        // they were set, with the number 3 still a number.
        assertEquals("{\"screen\":\"home\",\"count\":3}", received(name).get("properties").toString());
    }

    @Test
    public void matchingEventsOpenTheirConversationOrOverlay() {
        Application app = startSdk();
        // Waits for the two event actions the server defines for this app to be downloaded into
        // the settings.
        await("event actions", () -> RokoMobi.getSettings().eventActionList.size() == 2);
        RokoLogger.addEvents(new Event("demo.chat"));
        // No await: a matching event starts the conversation activity within addEvents, carrying
        // conversation 101 and event action 201.
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(InstabotActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(101, chat.getLongExtra("conversationId", 0));
        assertEquals(201, chat.getLongExtra("eventActionId", 0));
        RokoLogger.addEvents(new Event("demo.offer"));
        Intent[] overlay = new Intent[1];
        // The overlay's activity starts only later, so the test runs the looper until an intent
        // appears.
        await("overlay", () -> (overlay[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(InAppActivity.class.getName(), overlay[0].getComponent().getClassName());
        assertEquals("401", overlay[0].getStringExtra("_id"));
    }

    @Test
    public void namelessEventsAndOverlongPropertyKeysAreDropped() {
        started();
        String name = "filter." + System.nanoTime();
        Map<String, Object> properties = new HashMap<>();
        // A key of 257 characters must vanish while the two-character key beside it is kept.
        properties.put("k".repeat(257), "long");
        properties.put("ok", "kept");
        // A nameless event left in the batch would make the API refuse all of it.
        RokoLogger.addEvents(new Event(""), new Event(name, properties));
        await("valid event sent", () -> received(name) != null);
        assertEquals("{\"ok\":\"kept\"}", received(name).get("properties").toString());
    }

    @Test
    public void clientErrorDropsTheBatchServerErrorKeepsIt() {
        Application app = started();
        String dropped = "dropped." + System.nanoTime(), kept = "kept." + System.nanoTime();
        EventsStore store = new EventsStore(app);
        // Only the next events POST is answered 400.
        api().failNextEvents(1, 400);
        RokoLogger.addEvents(new Event(dropped));
        // The test takes a non-empty _pending_events value in the store as the sign that the 400
        // answer has been handled.
        await("4xx handled", () -> !store.getValue("_pending_events").isEmpty());
        api().failNextEvents(1, 503);
        RokoLogger.addEvents(new Event(kept));
        await("kept event resent", () -> received(kept) != null);
        // The kept event goes out twice, first refused with 503 and then accepted, while the
        // dropped one is posted once and never accepted.
        assertEquals(2, posts(kept));
        assertEquals(1, posts(dropped));
        assertNull(received(dropped));
    }

    @Test
    public void aBatchAnsweredAfterTheNextWasSentKeepsToItsOwnEvents() throws Exception {
        started();
        String failed = "failed." + System.nanoTime(), next = "next." + System.nanoTime();
        api().failNextEvents(1, 503);
        RokoLogger.addEvents(new Event(failed));
        // Answers wait for the main looper, which runs only in await: the next batch goes out first.
        assertTrue(api().await(() -> posts(failed) == 1, 10_000));
        RokoLogger.addEvents(new Event(next));
        assertTrue(api().await(() -> received(next) != null, 10_000));
        await("failed event resent", () -> received(failed) != null);
        // The next event is posted once, so the first batch's failure re-queued only its own
        // event.
        assertEquals(1, posts(next));
    }

    @Test
    public void eventsKeptByAServerErrorAreSentAfterTheNextStart() {
        Application app = started();
        String name = "cached." + System.nanoTime();
        EventsStore store = new EventsStore(app);
        // From here on, every events POST fails with 503, so the event can only end up in the
        // store.
        api().failNextEvents(1000, 503);
        RokoLogger.addEvents(new Event(name));
        await("event cached", () -> store.getValue("_pending_events").toString().contains(name));
        // The app ends: nothing more is sent, and the queue in memory is lost.
        setStatic(RokoLogger.class, "firstEventsActionsDownloaded", false);
        int[] rounds = {0};
        // About a dozen rounds of looper running let answers to requests still in flight be
        // handled.
        await("sends in flight settle", () -> ++rounds[0] > 10);
        ((List<?>) SdkTestSupport.getStatic(RokoLogger.class, "pendingEvents")).clear();
        // Clears the failure setting, so the next start's sends are accepted.
        api().failNextEvents(0, 0);
        startSdk();
        await("cached event sent", () -> received(name) != null);
        // A batch that fails once and is then accepted is not sent again after the next start.
        String retried = "retried." + System.nanoTime();
        api().failNextEvents(1, 503);
        RokoLogger.addEvents(new Event(retried));
        // A retry counts as done once the server has seen the event in two POSTs.
        await("retry accepted", () -> posts(retried) == 2);
        rounds[0] = 0;
        await("answer handled", () -> ++rounds[0] > 10);
        startSdk();
        String after = "after." + System.nanoTime();
        RokoLogger.addEvents(new Event(after));
        await("event after the start sent", () -> received(after) != null);
        // The cached event and the retried one each arrive exactly once and in that order, so the
        // last start did not send the retried batch again.
        assertEquals(List.of(name, retried), api().eventNames().stream()
                .filter(n -> n.equals(name) || n.equals(retried)).collect(Collectors.toList()));
    }

    @Test
    public void timeRangeBoundsAreInclusive() {
        ResponseEventActions.EventAction action = new ResponseEventActions.EventAction();
        // With no dates or times set, even time 0 is in range.
        assertTrue(action.isTimeInRange(0));
        long day = 1714521600000L, hour = 3600000L; // 2024-05-01T00:00:00Z
        action.startDate = "2024-05-01T00:00:00.000Z";
        action.endDate = "2024-05-03T00:00:00.000Z";
        assertFalse(action.isTimeInRange(day - 1));
        assertTrue(action.isTimeInRange(day));
        // 48 hours reach the end day's midnight, and 86399000 ms more reach its 23:59:59, which
        // still counts; one millisecond later does not.
        long lastSecond = day + 48 * hour + 86399000L; // 23:59:59 on the end day
        assertTrue(action.isTimeInRange(lastSecond));
        assertFalse(action.isTimeInRange(lastSecond + 1));
        action.startSendTime = "08:00:00";
        action.endSendTime = "18:00:00";
        // The daily window starts at 08:00:00 sharp: one millisecond earlier on the first day is
        // out.
        assertFalse(action.isTimeInRange(day + 8 * hour - 1));
        assertTrue(action.isTimeInRange(day + 8 * hour));
        // 66 hours is the end day's 18:00:00, the window's last allowed instant.
        assertTrue(action.isTimeInRange(day + 66 * hour));
        assertFalse(action.isTimeInRange(day + 66 * hour + 1));
    }
}
