/*
 * Runs as a Robolectric test in which the static api field links the test method to HostActivity.
 * The test starts api first, because onCreate copies its URL and token into the "_RokoMobi"
 * preferences before calling RokoMobi.start. Each SDK call gets a callback that appends one line
 * to answers. waitFor advances the main looper so callbacks posted there actually run. The test
 * waits for the register answer before logging in, then waits for the event and the link before it
 * prints results and stops api.
 */
package com.fendavan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.links.ResponseCreateLink;
import com.fendavan.sdk.links.RokoLinks;
import com.fendavan.stubs.ApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The host app's part, run under Robolectric: it points the SDK at the API stand-in, starts it from
 * an Activity, registers and logs in a user, adds an event and creates a deep link, then prints
 * what came back and what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Static because Robolectric constructs HostActivity itself; it must be assigned before the
     * activity is built, or onCreate reads null.
     */
    static ApiStandIn api;

    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commit writes synchronously, so the URL and token are stored by the time
            // RokoMobi.start is called on the next line.
            getSharedPreferences("_RokoMobi", MODE_PRIVATE).edit()
                    .putString("apiUrl", api.apiUrl())
                    .putString("apiToken", api.apiToken())
                    .commit();
            RokoMobi.start(this);
        }
    }

    /**
     * Appended to by every callback in order of arrival; the conditions given to waitFor test its
     * length and contents.
     */
    private final StringBuilder answers = new StringBuilder();

    /**
     * Both outcomes append a line, "what: response" or "what failed: response", so a failure also
     * ends a wait on answers.
     */
    private ResponseCallback print(final String what) {
        return new ResponseCallback() {
            public void success(Response response) {
                answers.append(what).append(": ").append(response).append('\n');
            }

            public void failure(Response response) {
                answers.append(what).append(" failed: ").append(response).append('\n');
            }
        };
    }

    @Test
    public void run() throws Exception {
        api = ApiStandIn.start();
        // setup() drives the activity through onCreate, so the preferences are written and the SDK
        // started before any call below.
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        RokoAccount.register("alice", "alice-pass", "alice@example.com", null, print("register"));
        // Any line in answers ends this wait, so login follows the register answer whether it
        // succeeded or failed; after 400 rounds it goes on regardless.
        waitFor(() -> answers.length() > 0);
        RokoAccount.login(activity, "alice", "alice-pass", print("login"));
        RokoLogger.addEvents(new Event("example.opened").set("screen", "home"));
        RokoLinks.createLinkWithName("example-link", null, "https://example.com/welcome", null, null, null, new RokoLinks.CallbackCreateLink() {
            public void success(ResponseCreateLink response) {
                answers.append("link: ").append(response.data.link).append('\n');
            }

            public void failure(String error) {
                answers.append("link failed: ").append(error).append('\n');
            }
        });
        // Login is not awaited on its own; this wait ends once api has seen the event and a line
        // containing "link" (success or "link failed") is in answers.
        waitFor(() -> api.eventNames().contains("example.opened") && answers.toString().contains("link"));

        System.out.println("== What came back ==\n" + answers);
        System.out.println("logged in as: " + RokoAccount.getLoginUser(activity).username);
        System.out.println("== What the stand-in received ==");
        System.out.println("user alice: " + api.user("alice"));
        System.out.println("events: " + api.eventNames());
        System.out.println("links: " + api.links());
        api.stop();
    }

    /**
     * Polls up to 400 times. Each round advances the main looper by 50 ms of virtual time, so
     * posted callbacks run, then sleeps 20 ms of real time so background threads can progress.
     * That gives at most 20 s of looper time and about 8 s of sleep. Running out of rounds returns
     * silently, so a timeout shows only as missing output.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
