/*
 * Robolectric tests of deep links made and resolved through RokoLinks. Each test compares the
 * callback's result with what api() recorded: the stored link objects, the raw query of a request,
 * or events tagged with the link's deepLinkId. succeed and answer, from HttpTest, take a callback
 * class and a lambda that makes the call with a callback of that class. The install-referrer tests
 * check that RokoInstallReferrer fetches the link and starts an activity for INSTALL_REFERRER with
 * a digits-only referrer. A different action or a referrer with other characters does nothing.
 */
package com.fendavan.sdk.links;

import static com.fendavan.sdk.SdkTestSupport.api;
import static com.fendavan.sdk.SdkTestSupport.await;
import static com.fendavan.sdk.SdkTestSupport.startSdk;
import static com.fendavan.sdk.http.HttpTest.answer;
import static com.fendavan.sdk.http.HttpTest.sent;
import static com.fendavan.sdk.http.HttpTest.succeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.referrals.RokoInstallReferrer;
import com.fendavan.sdk.share.RokoShareChannelType;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * Each link made here is a SHARE link over SMS to the same content URL. Only the name varies,
     * and the two nulls leave those arguments unset.
     */
    private static ResponseCreateLink create(String name) {
        return (ResponseCreateLink) succeed(RokoLinks.CallbackCreateLink.class, cb -> RokoLinks.createLinkWithName(
                name, RokoLinkType.SHARE, "https://example.com/spring", RokoShareChannelType.SMS, null, null, cb));
    }

    /** Whether the stand-in received an event of this name for the link. */
    private static boolean received(String name, String linkId) {
        // Events without a deepLinkId property are skipped before it is read, since get would
        // return null and getAsString would then throw.
        return api().events().stream().anyMatch(e -> e.get("name").getAsString().equals(name)
                && e.getAsJsonObject("properties").has("deepLinkId")
                && e.getAsJsonObject("properties").get("deepLinkId").getAsString().equals(linkId));
    }

    @Test
    public void createLinkWithName() {
        startSdk();
        ResponseCreateLink link = create("Spring sale");
        // The stored link is looked up by the objectId the callback returned. get() throws if none
        // matches, which fails the test.
        JsonObject kept = api().links().stream()
                .filter(l -> l.get("objectId").getAsString().equals(link.data.objectId)).findFirst().get();
        assertEquals("Spring sale", kept.get("name").getAsString());
        assertEquals("sms", kept.get("channelName").getAsString());
        assertEquals("https://example.com/spring", kept.get("contentUrl").getAsString());
        assertEquals(kept.get("link").getAsString(), link.data.link);
    }

    @Test
    public void openVanityLink() {
        Application app = startSdk();
        ResponseCreateLink link = create("Vanity");
        // Simulates the app being opened by a view intent carrying the created link's URL.
        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse(link.data.link));
        ResponseVanityLink vanity = (ResponseVanityLink) succeed(RokoLinks.CallbackVanityLink.class,
                cb -> RokoLinks.getByVanityLinkCmd(app, opened, cb));
        assertEquals(link.data.objectId, vanity.data.objectId);
        assertEquals("Vanity", vanity.data.name);
        assertEquals("sms", vanity.data.channel.name);
        assertEquals("https://example.com/spring", vanity.data.contentUrl);
        await("events", () -> received("_ROKO.DeepLink.Opened", link.data.objectId)
                && received("_ROKO.DeepLink.Clicked", link.data.objectId));
    }

    @Test
    public void aVanityLinksQueryStaysInsideTheLinkParameter() {
        Application app = startSdk();
        // from records how many requests existed before this call, so sent only examines requests
        // made after it.
        int from = api().requests().size();
        // Only the outgoing request is examined here, not what the callback receives.
        answer(RokoLinks.CallbackVanityLink.class,
                cb -> RokoLinks.getByVanityLinkCmd(app, "https://example.com/spring-1?ref=mail&resolve=x", cb));
        // The recorded query has no leading "?", so one is added to let Uri parse it as a query
        // string.
        Uri sent = Uri.parse("?" + sent(from, "GET", "/deeplinking/links/getByVanityLinkCmd").get(0).get("query").getAsString());
        // The link's own query "ref=mail&resolve=x" must stay encoded inside the link parameter.
        // The only top-level resolve value may be the SDK's "channel", not the link's "x".
        assertEquals("spring-1?ref=mail&resolve=x", sent.getQueryParameter("link"));
        assertEquals(List.of("channel"), sent.getQueryParameters("resolve"));
    }

    @Test
    public void installReferrerStartsTheActivityWithTheLinksData() {
        Application app = startSdk();
        String id = create("Install").data.objectId;
        int from = api().requests().size();
        // The referrer extra is the created link's objectId, which is all digits.
        new RokoInstallReferrer().onReceive(app, new Intent(RokoLinks.INSTALL_REFERRER).putExtra("referrer", id));
        Intent[] started = new Intent[1];
        await("install-referrer activity", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.rokomobi.ROKO_INSTALL_REFERRER", started[0].getAction());
        assertEquals(id, started[0].getStringExtra("objectId"));
        assertEquals("Install", started[0].getStringExtra("name"));
        // Exactly one GET for the link by its id may follow the broadcast.
        assertEquals(1, sent(from, "GET", "/deeplinking/links/" + id).size());
        await("events", () -> received("_ROKO.DeepLink.Installed", id) && received("_ROKO.DeepLink.Opened", id));
    }

    @Test
    public void installReferrerIgnoresOtherActionsAndNonDigitReferrers() {
        Application app = startSdk();
        int from = api().requests().size();
        new RokoInstallReferrer().onReceive(app, new Intent("other.ACTION").putExtra("referrer", "424242"));
        new RokoInstallReferrer().onReceive(app, new Intent(RokoLinks.INSTALL_REFERRER).putExtra("referrer", "42x"));
        // A uniquely named marker event is logged last. Waiting for it gives the ignored
        // broadcasts' asynchronous work time to show up before the absence checks.
        String marker = "links.marker" + System.nanoTime();
        RokoLogger.addEvents(new Event(marker));
        await("marker", () -> api().eventNames().contains(marker));
        assertTrue(sent(from, "GET", "/deeplinking/links/424242").isEmpty());
        // Neither the wrong action nor the referrer "42x" may produce an Installed event.
        assertTrue(!received("_ROKO.DeepLink.Installed", "424242") && !received("_ROKO.DeepLink.Installed", "42x"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
