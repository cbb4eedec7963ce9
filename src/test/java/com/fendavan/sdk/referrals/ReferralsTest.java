/*
 * Robolectric tests of referral flows on both sides of code AMB1001. A friend looks up, activates,
 * completes and uses the discount. Then the ambassador logs in and redeems the reward issued for
 * that friend's discount. Each step goes through RokoReferrals with HttpTest's succeed or failure,
 * and the outcome is checked against the discounts, rewards and requests recorded by api(). The
 * last test points the SDK at a server whose answers carry no data. It clears the static
 * referralAPI field around the call so the client is not one set up for another apiUrl.
 */
package com.fendavan.sdk.referrals;

import static com.fendavan.sdk.SdkTestSupport.api;
import static com.fendavan.sdk.SdkTestSupport.setStatic;
import static com.fendavan.sdk.SdkTestSupport.startSdk;
import static com.fendavan.sdk.http.HttpTest.failure;
import static com.fendavan.sdk.http.HttpTest.login;
import static com.fendavan.sdk.http.HttpTest.registerAndLogin;
import static com.fendavan.sdk.http.HttpTest.sent;
import static com.fendavan.sdk.http.HttpTest.succeed;
import static com.fendavan.sdk.referrals.invite.InviteTest.serverWithoutData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.base.BaseResponse;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReferralsTest {

    private static JsonObject discountOf(String username) {
        // Finds the discount recorded for a username; get() throws if there is none, which fails
        // the test.
        return api().referralDiscounts().stream().filter(d -> d.get("username").getAsString().equals(username)).findFirst().get();
    }

    @Test
    public void friendActivatesCompletesAndUsesTheAmbassadorsDiscount() {
        Application app = startSdk();
        String friend = "friend" + System.nanoTime();
        registerAndLogin(app, friend, null);
        // An unknown code is refused with 404 before the real code is tried.
        assertEquals("failure code: 404", failure(RokoReferrals.OnLoadDiscountInfoWithCode.class,
                cb -> RokoReferrals.loadDiscountInfoWithCode("NOPE1", cb)));
        ResponseDiscount info = (ResponseDiscount) succeed(RokoReferrals.OnLoadDiscountInfoWithCode.class,
                cb -> RokoReferrals.loadDiscountInfoWithCode("AMB1001", cb));
        assertTrue(info.data.isIncentiveActive);
        assertEquals(1001, info.data.referrerUser.objectId);
        assertEquals(15, info.data.recipientDiscount.discountValue, 0);
        ResponseActivatedDiscount activated = (ResponseActivatedDiscount) succeed(RokoReferrals.OnActivateDiscountWithCode.class,
                cb -> RokoReferrals.activateDiscountWithCode("AMB1001", cb));
        // The activated discount's id is kept to find the same discount in the list, mark it used
        // and match the server's record.
        long id = activated.data.discount.objectId;
        ResponseCompletedDiscount completed = (ResponseCompletedDiscount) succeed(RokoReferrals.OnCompleteDiscountWithCode.class,
                cb -> RokoReferrals.completeDiscountWithCode("AMB1001", cb));
        assertEquals(1001, completed.data.referrerUser.objectId);
        ResponseActivatedDiscountsList list = (ResponseActivatedDiscountsList) succeed(RokoReferrals.OnLoadReferralDiscountsList.class,
                RokoReferrals::loadReferralDiscountsList);
        // The list must contain that discount as usable and tied to ambassador 1001.
        assertTrue(Arrays.stream(list.data).anyMatch(d -> d.objectId == id && d.canBeUsed && d.ambassadorUser.objectId == 1001));
        assertEquals("Success", ((BaseResponse) succeed(RokoReferrals.OnMarkReferralDiscountAsUsed.class,
                cb -> RokoReferrals.markReferralDiscountAsUsed(id, cb))).apiStatusCode);
        // After being marked used, the server's record for the friend is completed and used, with
        // the same id.
        JsonObject kept = discountOf(friend);
        assertEquals(id, kept.get("objectId").getAsLong());
        assertEquals("completed", kept.get("state").getAsString());
        assertTrue(kept.get("used").getAsBoolean());
    }

    @Test
    public void friendsDiscountRewardsTheAmbassador() {
        Application app = startSdk();
        String friend = "pal" + System.nanoTime();
        registerAndLogin(app, friend, "AMB1001"); // registering with the code activates the friend's discount
        succeed(RokoReferrals.OnCompleteDiscountWithCode.class, cb -> RokoReferrals.completeDiscountWithCode("AMB1001", cb));
        // Only requests made after this point are examined by sent below.
        int from = api().requests().size();
        ResponseGetReferralDiscountInfo info = (ResponseGetReferralDiscountInfo) succeed(RokoReferrals.OnGetReferralDiscountInfo.class,
                cb -> RokoReferrals.loadInfo("AMB1001", true, true, cb));
        // The three arguments must go out as the query, in this order, with the booleans written
        // as "true".
        assertEquals("referralCode=AMB1001&activeOnly=true&unusedOnly=true",
                sent(from, "POST", "/usersession/user/referral/getDiscountCmd").get(0).get("query").getAsString());
        assertEquals(15, info.data.referralProgram.discount.discountValue, 0);
        // assertSame shows loadInfo stored the very referralProgram object it returned on the
        // logged-in user.
        assertSame(info.data.referralProgram, RokoAccount.getLoginUser(app).referralProgram);
        // This flow never saw an activate response, so the discount's id is read from the server's
        // record for the friend.
        long discount = discountOf(friend).get("objectId").getAsLong();
        // Issuing the reward and then redeeming the friend's discount must leave the discount
        // marked used.
        succeed(RokoReferrals.OnIssueReferralReward.class, cb -> RokoReferrals.issueReferralReward(discount, cb));
        succeed(RokoReferrals.OnRedeemReferralDiscount.class, cb -> RokoReferrals.redeemReferralDiscount(discount, cb));
        assertTrue(discountOf(friend).get("used").getAsBoolean());

        // Switches to the ambassador account, whose reward list should hold the reward for the
        // friend's discount.
        login(app, "ambassador", "ambassador-pass");
        // The reward is found by the discount it was issued for.
        long reward = api().rewards().stream().filter(r -> r.get("discountId").getAsLong() == discount).findFirst().get()
                .get("objectId").getAsLong();
        ResponseGetReferralRewardList rewards = (ResponseGetReferralRewardList) succeed(RokoReferrals.OnGetReferralRewardList.class,
                cb -> RokoReferrals.loadReferralRewardList(true, true, cb));
        assertTrue(rewards.data.stream().anyMatch(r -> r.objectId == reward));
        succeed(RokoReferrals.OnRedeemReferralReward.class, cb -> RokoReferrals.redeemReferralReward(reward, cb));
        assertTrue(api().rewards().stream().anyMatch(r -> r.get("objectId").getAsLong() == reward && r.get("isRedeemed").getAsBoolean()));
    }

    @Test
    public void loadInfoAnswerWithoutDataReachesTheCallback() throws IOException {
        startSdk();
        // serverWithoutData also moves the SDK's apiUrl to this server.
        HttpServer server = serverWithoutData();
        // Cleared so the next referral call sets up its client against the new apiUrl.
        setStatic(RokoReferrals.class, "referralAPI", null);
        try {
            // The answer says Success but has no data. The callback must still get the response,
            // with data null, instead of the call failing.
            assertNull(((ResponseGetReferralDiscountInfo) succeed(RokoReferrals.OnGetReferralDiscountInfo.class,
                    cb -> RokoReferrals.loadInfo("AMB1001", true, true, cb))).data);
        } finally {
            // Runs even if the assertion fails, so the next test does not inherit a client or a
            // server from this one.
            setStatic(RokoReferrals.class, "referralAPI", null);
            server.stop(0);
        }
    }
}
