/*
 * Robolectric tests that drive Instabot conversations end to end. show() starts InstabotActivity,
 * and each test builds that activity from the started intent. It then clicks answer buttons by
 * their visible text and checks the next started intent, the static postAction field and the
 * events recorded by api(). openAndAnswerYes gives the shared opening of conversation 101 and
 * passes the screen through recreate(), so the tests that use it also check that the conversation
 * survives a state save and restore. logged is public and static because other test classes import
 * it for their event checks.
 */
package com.fendavan.sdk.instabot;

import static com.fendavan.sdk.SdkTestSupport.api;
import static com.fendavan.sdk.SdkTestSupport.await;
import static com.fendavan.sdk.SdkTestSupport.getStatic;
import static com.fendavan.sdk.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.http.RokoWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InstabotTest {

    /** Whether the stand-in got an event of this name whose JSON holds every needle. */
    public static boolean logged(String name, String... needles) {
        // Needles are matched as plain substrings of the event's whole JSON text, so "101" also
        // matches any longer value holding those digits. With no needles, allMatch is true and
        // only the name decides.
        return api().events().stream().anyMatch(e -> e.get("name").getAsString().equals(name)
                && java.util.Arrays.stream(needles).allMatch(e.toString()::contains));
    }

    /**
     * Shows conversation 101 and answers its textPrompt "Yes, show me"; then Android recreates the screen
     * (its state saved and restored), and the new activity at node 1102 is returned.
     */
    private static InstabotActivity openAndAnswerYes(Application app) {
        new Instabot().show("101");
        // A one-element array lets the await lambda hand the intent it found back to this method,
        // since a lambda may only capture effectively final locals.
        Intent[] started = new Intent[1];
        // show() starts the activity asynchronously, so the started intents are polled until one
        // appears. getNextStartedActivity removes the intent it returns, which is why it is kept
        // here for building the screen.
        await("InstabotActivity started", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        ActivityController<InstabotActivity> screen = Robolectric.buildActivity(InstabotActivity.class, started[0]).setup();
        click(screen.get(), R.id.btLeft, "Yes, show me");
        // recreate() saves the instance state, destroys this activity and builds a new one from
        // that state. The caller must continue with the new instance returned here, not the old
        // one.
        return screen.recreate().get();
    }

    /**
     * Waits until the button is visible and shows exactly this text before clicking. This keeps a
     * click from landing on a button that still holds a previous node's answer.
     */
    private static void click(InstabotActivity activity, int id, String text) {
        Button button = activity.findViewById(id);
        await(text, () -> button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText()));
        button.performClick();
    }

    /** A textPrompt answer then a link answer opens the web view, with Sent, UserInput and Completed. */
    @Test
    public void conversationToLink() {
        Application app = startSdk();
        InstabotActivity activity = openAndAnswerYes(app);
        // After recreation the right button holds the link answer, so reaching it also shows that
        // the restored screen kept its place in the tree.
        click(activity, R.id.btRight, "Read more");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(RokoWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("URL").matches("http://127\\.0\\.0\\.1:\\d+/img/share-preview\\.png"));
        // Following the link answer finishes the conversation screen as well as opening the web
        // view.
        assertTrue(activity.isFinishing());
        // Events leave asynchronously, hence the wait. Both UserInput checks must pass, one
        // matching 1111 and one matching 1122, each as a substring of some UserInput event.
        await("conversation events", () -> logged("_ROKO.Conversation.Sent", "101")
                && logged("_ROKO.Conversation.UserInput", "1111") && logged("_ROKO.Conversation.UserInput", "1122")
                && logged("_ROKO.Conversation.Completed", "101"));
    }

    /** A share answer opens the share dialog; closing it runs the stored post action (close). */
    @Test
    public void shareAnswerRunsPostActionOnClose() {
        Application app = startSdk();
        InstabotActivity activity = openAndAnswerYes(app);
        click(activity, R.id.btLeft, "Share it");
        DialogFragment[] dialog = new DialogFragment[1];
        // The share dialog counts as open once a fragment tagged "roko_share" is in the activity's
        // fragment manager.
        await("share dialog", () -> (dialog[0] = (DialogFragment) activity.getFragmentManager().findFragmentByTag("roko_share")) != null);
        // While the dialog is open, the action to run afterwards is held in InstabotActivity's
        // static postAction field.
        assertNotNull(getStatic(InstabotActivity.class, "postAction"));
        dialog[0].dismiss();
        // Dismissing the dialog runs the stored action and sets the field back to null; in
        // conversation 101 that action closes the screen.
        await("post action run", () -> getStatic(InstabotActivity.class, "postAction") == null);
        assertTrue(activity.isFinishing());
    }

    /** A share answer whose post action is a link without a scheme opens it with "http://" on close. */
    @Test
    public void sharePostActionLinkGetsScheme() {
        Application app = startSdk();
        // startSdk loads conversations asynchronously, so the test waits for key 101 in the static
        // Instabot.instabots map before editing its tree.
        await("start's event actions", () -> Instabot.instabots.containsKey(101L));
        // The share answer is the first action of the child node reached through the first answer
        // of conversation 101. The cached object is changed in place before show(), so the screen
        // later reads the new post action.
        InstabotResponse.Data.ConversationTree.Action share = Instabot.instabots.get(101L).conversationTree.actions[0].childNode.actions[0];
        share.sharePostAction = "link";
        share.externalUrl = "example.com/after";
        InstabotActivity activity = openAndAnswerYes(app);
        click(activity, R.id.btLeft, "Share it");
        DialogFragment[] dialog = new DialogFragment[1];
        await("share dialog", () -> (dialog[0] = (DialogFragment) activity.getFragmentManager().findFragmentByTag("roko_share")) != null);
        dialog[0].dismiss();
        Intent[] view = new Intent[1];
        await("link opened", () -> (view[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("http://example.com/after", view[0].getDataString());
    }

    /** A conversation shown by id and no longer cached survives a rotation; its appPage answer opens the host's action. */
    @Test
    public void shownConversationSurvivesRecreation() {
        Application app = startSdk();
        // The host's action string that an appPage answer is expected to start.
        RokoMobi.getSettings().setInstabotActivity("com.example.ORDERS");
        await("start's event actions", () -> Instabot.instabots.containsKey(101L));
        new Instabot().show("102");
        Intent[] started = new Intent[1];
        await("InstabotActivity started", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        ActivityController<InstabotActivity> screen = Robolectric.buildActivity(InstabotActivity.class, started[0]).setup();
        // The test waits until 102 has left the cache, so the recreated activity cannot find the
        // conversation in Instabot.instabots and must rebuild it from its own saved state.
        await("102 dropped from the cache", () -> !Instabot.instabots.containsKey(102L));
        InstabotActivity activity = screen.recreate().get();
        // The screen staying open after recreation shows it still has a conversation to display.
        assertFalse(activity.isFinishing());
        click(activity, R.id.btLeft, "Open order");
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.ORDERS", page.getAction());
        // The appPage answer's parameters arrive as one JSON string extra, which must hold orderId
        // "42".
        assertTrue(page.getStringExtra("parameters").contains("\"orderId\":\"42\""));
    }

    /** The web view shows its URL in the toolbar; a bad URL closes it. */
    @Test
    public void webView() {
        String url = "http://example.com/page";
        // Built straight from an intent carrying only the URL extra, without starting the SDK.
        RokoWebViewActivity web = Robolectric.buildActivity(RokoWebViewActivity.class,
                new Intent().putExtra("URL", url)).setup().get();
        assertEquals(url, ((Toolbar) web.findViewById(R.id.toolbar)).getTitle().toString());
        // "ftp:/bad" is a URL the web view refuses, and the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(RokoWebViewActivity.class,
                new Intent().putExtra("URL", "ftp:/bad")).setup().get().isFinishing());
    }
}
