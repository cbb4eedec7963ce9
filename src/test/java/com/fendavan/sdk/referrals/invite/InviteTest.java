/*
 * Robolectric tests of the invite screen, the contacts dialog and the referral share sheet, each
 * starting from ShareTest's ambassadorActivity. Contacts serves one fixed contact under the
 * contacts authority, so the invite list has a row to tick. dialog waits for a fragment by tag.
 * serverWithoutData answers everything with Success and moves the SDK's apiUrl to itself;
 * ReferralsTest uses it too. Each flow ends in a started SMS or share intent whose text or address
 * is checked against lastLink, the newest link recorded by api(), and against the Shared event.
 */
package com.fendavan.sdk.referrals.invite;

import static com.fendavan.sdk.SdkTestSupport.api;
import static com.fendavan.sdk.SdkTestSupport.await;
import static com.fendavan.sdk.instabot.InstabotTest.logged;
import static com.fendavan.sdk.share.ShareTest.ambassadorActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.GridView;
import android.widget.ListView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.base.RokoReferralsChannel;
import com.fendavan.sdk.share.RokoShareViewController;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /** The device's contacts: one contact, Bob, with one phone number. */
    public static class Contacts extends ContentProvider {
        /**
         * Ignores its arguments and returns a new one-row cursor on every call. The columns _id,
         * display_name and data1 are the names ContactsContract uses for the row id, the display
         * name and, in a phone row, the number.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "data1"});
            cursor.addRow(new Object[]{"7", "Bob", "555-0107"});
            return cursor;
        }

        /**
         * The other methods do nothing: onCreate reports success, and writes return null or 0.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Polls until a fragment with this tag is attached, then casts it to the type the caller
     * assigns to. Because of erasure, a wrong type fails with ClassCastException at the caller's
     * assignment, not here.
     */
    private static <T extends Fragment> T dialog(Activity activity, String tag) {
        Object[] found = new Object[1];
        await(tag, () -> (found[0] = activity.getFragmentManager().findFragmentByTag(tag)) != null);
        @SuppressWarnings("unchecked") T fragment = (T) found[0];
        return fragment;
    }

    /**
     * Points the SDK at a server that answers every request with Success and no data, but the
     * referral share settings: four channels and no preview.
     */
    public static HttpServer serverWithoutData() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address, and backlog 0 takes the
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets {"apiStatusCode":"Success"}. Only a path ending in
            // /referrals/settings/share also gets data: four enabled channels (email, sms,
            // facebook and twitter) and no preview.
            byte[] body = ("{\"apiStatusCode\":\"Success\"" + (exchange.getRequestURI().getPath().endsWith("/referrals/settings/share")
                    ? ",\"data\":{\"channels\":[{\"name\":\"email\",\"enabled\":true},{\"name\":\"sms\",\"enabled\":true},"
                    + "{\"name\":\"facebook\",\"enabled\":true},{\"name\":\"twitter\",\"enabled\":true}]}" : "") + "}")
                    .getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length before the body is written.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // apiUrl is changed for the whole SDK and is not restored here; callers must stop the
        // server.
        RokoMobi.getSettings().apiUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
        return server;
    }

    private static String lastLink() {
        // The newest link is the last one recorded; get throws if none has been made.
        return api().links().get(api().links().size() - 1).get("link").getAsString();
    }

    /** The invite screen applies its scheme; inviting a ticked contact sends an SMS with a referral link. */
    @Test
    public void inviteScreen() {
        Activity activity = ambassadorActivity();
        // Granting READ_CONTACTS and registering Contacts under the contacts authority give the
        // invite list its one row.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        RokoInviteFriends.show(activity);
        RokoInviteFriends screen = dialog(activity, "roko_referrals_invite");
        // The headline text comes from the referral scheme, which loads asynchronously.
        await("invite scheme", () -> "They get 15% off, you get 5".contentEquals(screen.headlineText.getText()));
        assertEquals("Share my link", screen.shareButton.getText().toString());

        screen.inviteButton.performClick();
        InviteFriendsContacts contacts = dialog(activity, "roko_referrals_share");
        ListView list = contacts.getView().findViewById(R.id.invite_friends_list);
        // Clicking the first row's view ticks Bob before the invite button is pressed.
        list.getAdapter().getView(0, null, list).performClick();
        contacts.getView().findViewById(R.id.invite_btn).performClick();
        Intent[] sms = new Intent[1];
        await("invite SMS", () -> (sms[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The text is the invite line, two spaces, the code AMB1001, then the newest recorded link
        // on the next line.
        assertEquals("Get 15% off with my link:  AMB1001\n" + lastLink(), sms[0].getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The referral share sheet makes a referral link for its SMS share, the content URL on its own line after it, and logs Shared. */
    @Test
    public void referralShareSheet() {
        Activity activity = ambassadorActivity();
        InviteFriendsShare.show(activity);
        InviteFriendsShare sheet = dialog(activity, "roko_referrals_share");
        // The grid gets its adapter only once the referral channels have loaded.
        await("referral channels", () -> sheet.mChannelGridView.getAdapter() != null);
        // Set after loading, so the SMS share appends this URL after the link.
        sheet.contentURL = "https://example.com/x";
        GridView grid = sheet.mChannelGridView;
        assertEquals(3, grid.getCount());
        for (int i = 0; i < grid.getCount(); i++) {
            if ("sms".equals(((RokoReferralsChannel) grid.getItemAtPosition(i)).getChannelType().getTypeAsString())) {
                // The SMS channel is found by its type string rather than a fixed position.
                grid.performItemClick(null, i, i);
            }
        }
        Intent[] chooser = new Intent[1];
        await("SMS share", () -> (chooser[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        // The started intent is a chooser, and the actual share intent is inside it as
        // EXTRA_INTENT.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getCharSequenceExtra("sms_body").toString().endsWith(lastLink() + "\nhttps://example.com/x\n"));
        // The Shared event must mention the code, the referral marker and the sms channel.
        await("Shared event", () -> logged("_ROKO.Share.Shared", "AMB1001", "_ROKO.Referral", "\"sms\""));

        // The share dialog's referral controller loads the referral share settings, not the content ones.
        RokoShareViewController controller = RokoShareViewController.buildReferralShareController(activity);
        // The controller fills shareScheme asynchronously; its three enabled channels match the
        // grid above.
        await("referral scheme", () -> controller.shareManager.shareScheme != null);
        assertEquals(3, controller.shareManager.shareScheme.getEnabledChannels().size());
    }

    /** A scheme without a preview and links that come without data: each channel still shares. */
    @Test
    public void referralShareWithoutPreviewOrLinkData() throws IOException {
        Activity activity = ambassadorActivity();
        HttpServer server = serverWithoutData();
        InviteFriendsShare.show(activity);
        InviteFriendsShare sheet = dialog(activity, "roko_referrals_share");
        await("referral channels", () -> sheet.mChannelGridView.getAdapter() != null);
        // Clicks positions 0 to 3, one for each of the four channels that serverWithoutData
        // reports.
        for (int i = 0; i < 4; i++) {
            sheet.mChannelGridView.performItemClick(null, i, i);
        }
        int[] shares = new int[1];
        // Each poll takes at most one started activity and adds it to the count. The wait ends
        // once four shares have started, even though link creation returned no data.
        await("four shares", () -> (shares[0] += shadowOf(activity.getApplication()).getNextStartedActivity() != null ? 1 : 0) == 4);
        server.stop(0);
    }

    /** Rotated while shown, the contacts dialog lists contacts again, and its SMS goes to the ticked number. */
    @Test
    public void contactsAfterRotationTextTheTickedNumber() {
        // Called only for its setup; the activity it returns is not used.
        ambassadorActivity();
        // A plain Activity hosts the dialog, so recreate can rotate it without any SDK screen.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        new InviteFriendsContacts(controller.get(), null).show(controller.get().getFragmentManager(), "contacts");
        dialog(controller.get(), "contacts");
        // After recreation the restored fragment lives on the new activity, so it is looked up
        // there again.
        InviteFriendsContacts contacts = dialog(controller.recreate().get(), "contacts");
        ListView list = contacts.getView().findViewById(R.id.invite_friends_list);
        list.getAdapter().getView(0, null, list).performClick();
        contacts.getView().findViewById(R.id.invite_btn).performClick();
        Intent[] sms = new Intent[1];
        await("invite SMS", () -> (sms[0] = shadowOf(controller.get().getApplication()).getNextStartedActivity()) != null);
        // The SMS goes to an "smsto:" address holding the ticked number, followed by ";".
        assertEquals("smsto:555-0107;", sms[0].getDataString());
    }
}
