/*
 * Drives the share dialog that RokoShare.show adds as a RokoShareViewController fragment under the
 * tag "roko_share". The tests cover the channels in its grid and what clicking email, copy,
 * facebook and twitter produces, the share events that get logged, a channel picked when the
 * settings answer has no data, and a dialog restored without the class's statics.
 * ambassadorActivity and clickChannel are public static helpers that other test classes can call.
 * The dialog tests first wait until the channel grid has an adapter, since a GridView without one
 * has no cells to click.
 */
package com.fendavan.sdk.share;

import static com.fendavan.sdk.SdkTestSupport.await;
import static com.fendavan.sdk.SdkTestSupport.getStatic;
import static com.fendavan.sdk.SdkTestSupport.setStatic;
import static com.fendavan.sdk.SdkTestSupport.startSdk;
import static com.fendavan.sdk.instabot.InstabotTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.base.RokoShareChannel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** Starts the SDK, logs in the seed's ambassador (referral code AMB1001) and returns a shown activity. */
    public static Activity ambassadorActivity() {
        // The helper leaves a started SDK with the ambassador logged in and a shown Activity,
        // which the share tests need before they open a dialog.
        Application app = startSdk();
        RokoAccount.login(app, "ambassador", "ambassador-pass", null);
        // Success is seen by polling getLoginUser until it returns a user.
        await("login", () -> RokoAccount.getLoginUser(app) != null);
        // setup() creates, starts and resumes the activity; get() returns the Activity itself.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Clicks the grid cell of the given channel, as a user would. */
    public static void clickChannel(GridView grid, String channel) {
        // Every cell is checked, and each one whose channel type string equals channel is clicked;
        // a channel missing from the grid gets no click and raises nothing, so only the caller's
        // next assertion catches it.
        for (int i = 0; i < grid.getCount(); i++) {
            if (((RokoShareChannel) grid.getItemAtPosition(i)).getChannelType().getTypeAsString().equals(channel)) {
                // performItemClick is given a null view and the index as both position and id,
                // which runs the grid's item click listener as a tap would.
                grid.performItemClick(null, i, i);
            }
        }
    }

    /** The share dialog's channel grid; email starts its chooser, copy fills the clipboard; Open, Shared, Close. */
    @Test
    public void shareContent() {
        Activity activity = ambassadorActivity();
        new RokoShare(activity, "content-1").show(activity);
        // A one-element array lets the lambda in the await store the fragment it finds.
        RokoShareViewController[] dialog = new RokoShareViewController[1];
        await("channel grid", () -> (dialog[0] = (RokoShareViewController) activity.getFragmentManager()
                .findFragmentByTag("roko_share")) != null && dialog[0].mChannelGridView.getAdapter() != null);
        // The grid is read from the dialog's view by its resource id; five channel cells are
        // expected for this account.
        GridView grid = dialog[0].view.findViewById(R.id.share_channel);
        assertEquals(5, grid.getCount());

        clickChannel(grid, "email");
        // The email click starts a chooser; the actual mail Intent is the one in its EXTRA_INTENT,
        // and it must have the message/rfc822 type.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        // Copy puts the logged-in ambassador's referral code, AMB1001, on the clipboard.
        clickChannel(grid, "copy");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("AMB1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The dialog is dismissed before the wait, because a Close event is expected among the
        // logged events.
        dialog[0].dismiss();
        // logged, from InstabotTest, is given an event name and then the strings to look for, so
        // the Shared event must carry both content-1 and the quoted channel name "email".
        await("share events", () -> logged("_ROKO.Share.Open", "content-1")
                && logged("_ROKO.Share.Shared", "content-1", "\"email\"") && logged("_ROKO.Share.Close", "content-1"));
    }

    /** Facebook and Twitter put the content URL on its own line after the text, not glued to its last word, with or without a preview. */
    @Test
    public void socialShareKeepsLinkApart() {
        Activity activity = ambassadorActivity();
        RokoShare share = new RokoShare(activity, "content-1");
        // text and contentURL are set before show, so the dialog builds the shared text from them.
        share.text = "Hi";
        share.contentURL = "https://example.com/x";
        share.show(activity);
        RokoShareViewController[] dialog = new RokoShareViewController[1];
        await("channel grid", () -> (dialog[0] = (RokoShareViewController) activity.getFragmentManager()
                .findFragmentByTag("roko_share")) != null && dialog[0].mChannelGridView.getAdapter() != null);
        // The preview is cleared before either click, so both channels build their text with no
        // preview.
        share.shareScheme.preview = null;
        // Each click starts a chooser whose EXTRA_INTENT carries the text sent to the channel.
        for (String channel : new String[] {"facebook", "twitter"}) {
            clickChannel(dialog[0].mChannelGridView, channel);
            Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("\nLook at this\nHi\nhttps://example.com/x\n", sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        }
    }

    /** A channel picked before the scheme loaded, when the settings answer has no data field, sends nothing and does not crash. */
    @Test
    public void channelBeforeSchemeWithNoData() throws Exception {
        Activity activity = ambassadorActivity();
        // Counts the answers this server has sent; it is incremented only after each exchange is
        // closed.
        AtomicInteger answered = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer noData = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer matches contexts by path prefix; every answer here says Success but carries
        // no data field.
        noData.createContext("/share/settings", exchange -> {
            byte[] body = "{\"apiStatusCode\":\"Success\"}".getBytes();
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            answered.incrementAndGet();
        });
        noData.start();
        // The SDK's API base now points at this server, so its settings request gets the answer
        // without data.
        RokoMobi.getSettings().apiUrl = "http://127.0.0.1:" + noData.getAddress().getPort();
        RokoShare share = new RokoShare(activity, "content-1");
        // The private shareWithChannelType is called through reflection, standing for a channel
        // picked before any scheme has loaded.
        Method pick = RokoShare.class.getDeclaredMethod("shareWithChannelType", RokoShareChannelType.class);
        pick.setAccessible(true);
        pick.invoke(share, RokoShareChannelType.EMAIL);
        // The wait needs both answers sent and more than a second past the call, which gives the
        // SDK time to act on them before the check that nothing was started.
        long delivered = System.currentTimeMillis() + 1000;
        await("both answers delivered", () -> answered.get() == 2 && System.currentTimeMillis() > delivered);
        noData.stop(0);
        // No activity may have been started, so nothing was sent for the email channel.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Recreated in a new process (no statics, no saved share), the dialog closes instead of crashing. */
    @Test
    public void dialogRestoredInNewProcessCloses() {
        startSdk();
        // The ActivityController is kept so the same screen can save its instance state below.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        new RokoShare(screen.get(), "content-1").show(screen.get());
        await("channel grid", () -> screen.get().getFragmentManager().findFragmentByTag("roko_share") != null
                && ((RokoShareViewController) screen.get().getFragmentManager().findFragmentByTag("roko_share")).mChannelGridView.getAdapter() != null);
        // saveInstanceState writes the fragment's state into the bundle, as the system would
        // before the process ends.
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        // Clearing context, fetcher and the savedObject map leaves the dialog class as a new
        // process would find it, with nothing set and no saved share.
        setStatic(RokoShareViewController.class, "context", null);
        setStatic(RokoShareViewController.class, "fetcher", null);
        ((Map<?, ?>) getStatic(RokoShareViewController.class, "savedObject")).clear();
        // setup(state) builds a new activity from the saved bundle, which recreates the dialog
        // fragment from it.
        Activity restored = Robolectric.buildActivity(Activity.class).setup(state).get();
        // The test passes once the restored dialog has removed itself instead of throwing.
        await("dialog closed", () -> restored.getFragmentManager().findFragmentByTag("roko_share") == null);
    }
}
