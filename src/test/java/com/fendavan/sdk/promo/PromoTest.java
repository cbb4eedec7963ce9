/*
 * Robolectric tests of the promo API. They call RokoPromo through HttpTest's succeed and failure
 * helpers and check the parsed responses for campaign 501 and code SPRING10. They also check the
 * code uses and events recorded by api(). Only loadUserPromoCodes needs a logged-in user, so only
 * that test registers one. markPromoCodeAsUsed is tested for both outcomes: OLD20 is refused and
 * SPRING10 is accepted.
 */
package com.fendavan.sdk.promo;

import static com.fendavan.sdk.SdkTestSupport.api;
import static com.fendavan.sdk.SdkTestSupport.await;
import static com.fendavan.sdk.SdkTestSupport.startSdk;
import static com.fendavan.sdk.http.HttpTest.failure;
import static com.fendavan.sdk.http.HttpTest.registerAndLogin;
import static com.fendavan.sdk.http.HttpTest.succeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    @Test
    public void loadPromoCampaignInfo() {
        startSdk();
        ResponseCampaignInfo info = (ResponseCampaignInfo) succeed(RokoPromo.CallbackLoadPromoCampaignInfo.class,
                cb -> RokoPromo.loadPromoCampaignInfo(501, cb));
        assertEquals(501, info.data.objectId);
        assertEquals("SPRING10", info.data.promoCode);
        assertEquals("active", info.data.status);
    }

    @Test
    public void loadPromoDiscountWithPromoCode() {
        startSdk();
        ResponsePromo promo = (ResponsePromo) succeed(RokoPromo.CallbackDiscountLoaded.class,
                cb -> RokoPromo.loadPromoDiscountWithPromoCode("SPRING10", cb));
        assertEquals(601, promo.data.objectId);
        assertEquals("SPRING10", promo.data.promoCode);
        assertEquals("percent", promo.data.discountType);
        // A delta of 0 demands an exact match of the double discount value.
        assertEquals(10, promo.data.discountValue, 0);
        assertTrue(promo.data.canBeUsed);
    }

    @Test
    public void loadUserPromoCodes() {
        Application app = startSdk();
        // System.nanoTime gives each run a new username, so registration does not collide with an
        // earlier user.
        registerAndLogin(app, "promo" + System.nanoTime(), null);
        @SuppressWarnings("unchecked")
        List<RokoPromoCode> codes = (List<RokoPromoCode>) succeed(RokoPromo.CallbackPromoCodes.class, RokoPromo::loadUserPromoCodes);
        // The user's list must hold SPRING10 with id 601, and must not hold OLD20.
        assertTrue(codes.stream().anyMatch(c -> c.promoCode.equals("SPRING10") && c.objectId == 601));
        assertFalse(codes.stream().anyMatch(c -> c.promoCode.equals("OLD20")));
    }

    @Test
    public void markPromoCodeAsUsedLogsTheUseOnlyOnSuccess() {
        startSdk();
        // the expired campaign's code is refused: failure, and no event
        assertEquals("failure code: 409", failure(RokoPromo.CallbackPromoMarkedAsUsed.class,
                cb -> RokoPromo.markPromoCodeAsUsed("OLD20", 99.75, 1, RokoPromoDeliveryType.PUSH, cb)));
        // The use list is counted after the refused call, so index uses is where the successful
        // call's record must appear.
        int uses = api().promoCodeUses().size();
        assertEquals("Success", succeed(RokoPromo.CallbackPromoMarkedAsUsed.class,
                cb -> RokoPromo.markPromoCodeAsUsed("SPRING10", 123.25, 12.5, RokoPromoDeliveryType.IN_APP, cb)));
        assertEquals("SPRING10", api().promoCodeUses().get(uses).get("promoCode").getAsString());
        // The Used event carries the purchase value, and the delivery type as the enum's ordinal;
        // here IN_APP.
        await("_ROKO.Promo.Used", () -> api().events().stream().anyMatch(e -> e.get("name").getAsString().equals("_ROKO.Promo.Used")
                && e.getAsJsonObject("properties").get("valueOfPurchase").getAsDouble() == 123.25
                && e.getAsJsonObject("properties").get("deliveryType").getAsInt() == RokoPromoDeliveryType.IN_APP.ordinal()));
        // No event may carry the refused call's value 99.75, which shows the failed mark logged
        // nothing.
        assertFalse(api().events().stream().anyMatch(e -> e.getAsJsonObject("properties").has("valueOfPurchase")
                && e.getAsJsonObject("properties").get("valueOfPurchase").getAsDouble() == 99.75));
    }
}
