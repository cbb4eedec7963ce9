package com.fendavan.sdk.share;

import static com.fendavan.sdk.SdkTestSupport.await;
import static com.fendavan.sdk.SdkTestSupport.startSdk;
import static com.fendavan.sdk.instabot.InstabotTest.logged;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.GridView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.base.RokoShareChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** Starts the SDK, logs in the seed's ambassador (referral code AMB1001) and returns a shown activity. */
    public static Activity ambassadorActivity() {
        Application app = startSdk();
        RokoAccount.login(app, "ambassador", "ambassador-pass", null);
        await("login", () -> RokoAccount.getLoginUser(app) != null);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Clicks the grid cell of the given channel, as a user would. */
    public static void clickChannel(GridView grid, String channel) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((RokoShareChannel) grid.getItemAtPosition(i)).getChannelType().getTypeAsString().equals(channel)) {
                grid.performItemClick(null, i, i);
            }
        }
    }

    /** Job 23: the share dialog's channel grid; email starts its chooser, copy fills the clipboard; Open, Shared, Close. */
    @Test
    public void shareContent() {
        Activity activity = ambassadorActivity();
        new RokoShare(activity, "content-1").show(activity);
        RokoShareViewController[] dialog = new RokoShareViewController[1];
        await("channel grid", () -> (dialog[0] = (RokoShareViewController) activity.getFragmentManager()
                .findFragmentByTag("roko_share")) != null && dialog[0].mChannelGridView.getAdapter() != null);
        GridView grid = dialog[0].view.findViewById(R.id.share_channel);
        assertEquals(5, grid.getCount());

        clickChannel(grid, "email");
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        clickChannel(grid, "copy");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("AMB1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialog[0].dismiss();
        await("share events", () -> logged("_ROKO.Share.Open", "content-1")
                && logged("_ROKO.Share.Shared", "content-1", "\"email\"") && logged("_ROKO.Share.Close", "content-1"));
    }
}
