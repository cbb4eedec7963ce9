/*
 * Exposes static calls for the referral service, each building a request from the private
 * ReferralAPI interface through one lazily created HTTP client and subscribing a callback to it.
 * loadInfo also writes the returned referral program into the login user before notifying the
 * caller. Two callback styles coexist. Methods whose callback type takes String turn a failed
 * Response into a message such as failure code: 404. Those typed with Response either hand their
 * callback straight to subscribe or, in loadInfo, forward the failed Response unchanged.
 */
package com.fendavan.sdk.referrals;

import android.content.Context;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.http.Call;
import com.fendavan.sdk.http.Callback;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.annotations.GET;
import com.fendavan.sdk.http.annotations.POST;
import com.fendavan.sdk.http.annotations.Path;

public class RokoReferrals {
    /**
     * Shared by every method; created on the first call to client() and never replaced.
     */
    private static ReferralAPI referralAPI;

    /**
     * Reads apiUrl only when the client is first built, so a later change to the settings does not
     * reach an existing client.
     */
    private static ReferralAPI client() {
        if (referralAPI == null) {
            referralAPI = RokoHttp.client(RokoMobi.getSettings().apiUrl, ReferralAPI.class);
        }

        return referralAPI;
    }

    /**
     * The three arguments fill the code, activeOnly and unusedOnly placeholders of the
     * getDiscountCmd path. With a null callback the call is built but subscribe is never called.
     */
    public static void loadInfo(String referralCode, boolean activeOnly, boolean unusedOnly, final OnGetReferralDiscountInfo callback) {
        Call<ResponseGetReferralDiscountInfo, Response> call = client().loadInfo(referralCode, activeOnly, unusedOnly);
        if (callback != null) {
            call.subscribe(new Callback<ResponseGetReferralDiscountInfo, Response>() {
                @Override
                public void success(ResponseGetReferralDiscountInfo response) {
                    // A response with data and no error message replaces the login user's
                    // referralProgram before the callback runs, so the callback already sees the
                    // stored value.
                    if (response.data != null && response.data.errorMessage == null) {
                        // The stored program is updated only when data is present and errorMessage
                        // is null. Otherwise the login user keeps its previous referralProgram,
                        // but the callback still gets the response.
                        Context context = RokoMobi.getInstance().getApplicationContext();
                        RokoAccount.getLoginUser(context).referralProgram = response.data.referralProgram;
                    }

                    callback.success(response);
                }

                @Override
                public void failure(Response response) {
                    // Failures are forwarded with the raw Response, matching
                    // OnGetReferralDiscountInfo.
                    callback.failure(response);
                }
            });
        }
    }

    /**
     * Passes the caller's callback directly to subscribe, without the null check the wrapping
     * methods use.
     */
    public static void redeemReferralReward(long rewardId, OnRedeemReferralReward callback) {
        Call<BaseResponse, Response> call = client().redeemReferralReward(rewardId);
        call.subscribe(callback);
    }

    /**
     * The two flags fill the activeOnly and unusedOnly placeholders of the rewards list path.
     */
    public static void loadReferralRewardList(boolean activeOnly, boolean unusedOnly, OnGetReferralRewardList callback) {
        Call<ResponseGetReferralRewardList, Response> call = client().loadReferralRewardList(activeOnly, unusedOnly);
        call.subscribe(callback);
    }

    /**
     * Same as the three-argument overload with issueReward set to false, so the request carries
     * issueReward=false.
     */
    public static void redeemReferralDiscount(long discountId, OnRedeemReferralDiscount callback) {
        Call<BaseResponse, Response> call = client().redeemReferralDiscount(discountId, false);
        call.subscribe(callback);
    }

    public static void redeemReferralDiscount(long discountId, boolean issueReward, OnRedeemReferralDiscount callback) {
        // issueReward fills the hasReward placeholder, which sits in the issueReward query
        // parameter of the path.
        Call<BaseResponse, Response> call = client().redeemReferralDiscount(discountId, issueReward);
        call.subscribe(callback);
    }

    /**
     * Takes the same kind of discount id as redeemReferralDiscount but posts to issueRewardCmd.
     */
    public static void issueReferralReward(long discountId, OnIssueReferralReward callback) {
        Call<BaseResponse, Response> call = client().issueReferralReward(discountId);
        call.subscribe(callback);
    }



    /**
     * Success passes the response through unchanged; with a null callback, subscribe is never
     * called.
     */
    public static void loadReferralDiscountsList(final OnLoadReferralDiscountsList callback) {
        Call<ResponseActivatedDiscountsList, Response> call = client().loadReferralDiscountsList();
        if (callback != null) {
            call.subscribe(new Callback<ResponseActivatedDiscountsList, Response>() {
                @Override
                public void success(ResponseActivatedDiscountsList response) {
                    callback.success(response);
                }

                @Override
                public void failure(Response response) {
                    // Only the numeric code reaches the caller; a failed response with code 500
                    // becomes the string failure code: 500.
                    callback.failure("failure code: " + response.code);
                }
            });
        }
    }

    /**
     * The code fills the activateReferralCmd path, and a successful result carries the activated
     * discount's object id.
     */
    public static void activateDiscountWithCode(String code, final OnActivateDiscountWithCode callback) {
        Call<ResponseActivatedDiscount, Response> call = client().activateDiscountWithCode(code);
        if (callback != null) {
            call.subscribe(new Callback<ResponseActivatedDiscount, Response>() {
                @Override
                public void success(ResponseActivatedDiscount response) {
                    callback.success(response);
                }

                @Override
                public void failure(Response response) {
                    callback.failure("failure code: " + response.code);
                }
            });
        }
    }

    /**
     * Unlike activate and complete, which POST to the same code path with a command suffix, this
     * sends a GET to the bare code path.
     */
    public static void loadDiscountInfoWithCode(String code, final OnLoadDiscountInfoWithCode callback) {
        Call<ResponseDiscount, Response> call = client().loadDiscountInfoWithCode(code);
        if (callback != null) {
            call.subscribe(new Callback<ResponseDiscount, Response>() {
                @Override
                public void success(ResponseDiscount response) {
                    callback.success(response);
                }

                @Override
                public void failure(Response response) {
                    callback.failure("failure code: " + response.code);
                }
            });
        }
    }

    /**
     * Posts completeReferralCmd for the code; the response names the discount and referrer ids.
     */
    public static void completeDiscountWithCode(String code, final OnCompleteDiscountWithCode callback) {
        Call<ResponseCompletedDiscount, Response> call = client().completeDiscountWithCode(code);
        if (callback != null) {
            call.subscribe(new Callback<ResponseCompletedDiscount, Response>() {
                @Override
                public void success(ResponseCompletedDiscount response) {
                    callback.success(response);
                }

                @Override
                public void failure(Response response) {
                    callback.failure("failure code: " + response.code);
                }
            });
        }
    }

    /**
     * The id fills discountId in setUsedCmd under /referrals, not the /usersession paths that the
     * redeem calls use.
     */
    public static void markReferralDiscountAsUsed(long id, final OnMarkReferralDiscountAsUsed callback) {
        Call<BaseResponse, Response> call = client().markReferralDiscountAsUsed(id);
        if (callback != null) {
            call.subscribe(new Callback<BaseResponse, Response>() {
                @Override
                public void success(BaseResponse response) {
                    callback.success(response);
                }

                @Override
                public void failure(Response response) {
                    callback.failure("failure code: " + response.code);
                }
            });
        }
    }

    private interface ReferralAPI {
        @GET("/referrals/discounts")
        Call<ResponseActivatedDiscountsList, Response> loadReferralDiscountsList();

        @GET("/referrals/referralCodes/{code}")
        Call<ResponseDiscount, Response> loadDiscountInfoWithCode(@Path("code") String code);

        @POST("/referrals/referralCodes/{code}/activateReferralCmd")
        Call<ResponseActivatedDiscount, Response> activateDiscountWithCode(@Path("code") String code);

        @POST("/referrals/referralCodes/{code}/completeReferralCmd")
        Call<ResponseCompletedDiscount, Response> completeDiscountWithCode(@Path("code") String code);

        /**
         * Declared as POST even though all its arguments travel in the query string.
         */
        @POST("/usersession/user/referral/getDiscountCmd?referralCode={code}&activeOnly={activeOnly}&unusedOnly={unusedOnly}")
        Call<ResponseGetReferralDiscountInfo, Response> loadInfo(@Path("code") String referralCode, @Path("activeOnly") boolean activeOnly, @Path("unusedOnly") boolean unusedOnly);

        @GET("/usersession/user/referral/rewards/?activeOnly={activeOnly}&unusedOnly={unusedOnly}")
        Call<ResponseGetReferralRewardList, Response> loadReferralRewardList(@Path("activeOnly") boolean activeOnly, @Path("unusedOnly") boolean unusedOnly);

        @POST("/usersession/user/referral/rewards/{rewardId}/redeemRewardCmd")
        Call<BaseResponse, Response> redeemReferralReward(@Path("rewardId") long rewardId);

        @POST("/usersession/user/referral/discounts/{discountId}/redeemDiscountCmd?issueReward={hasReward}")
        Call<BaseResponse, Response> redeemReferralDiscount(@Path("discountId") long discountId, @Path("hasReward") boolean hasReward);

        @POST("/usersession/user/referral/discounts/{discountId}/issueRewardCmd")
        Call<BaseResponse, Response> issueReferralReward(@Path("discountId") long discountId);

        @POST("/referrals/discounts/{discountId}/setUsedCmd")
        Call<BaseResponse, Response> markReferralDiscountAsUsed(@Path("discountId") long discountId);
    }

    /**
     * These five callbacks receive failures as String messages built in the wrapping methods
     * above.
     */
    public interface OnActivateDiscountWithCode extends Callback<ResponseActivatedDiscount, String> {
    }

    public interface OnLoadDiscountInfoWithCode extends Callback<ResponseDiscount, String> {
    }

    public interface OnLoadReferralDiscountsList extends Callback<ResponseActivatedDiscountsList, String> {
    }

    public interface OnCompleteDiscountWithCode extends Callback<ResponseCompletedDiscount, String> {
    }

    public interface OnMarkReferralDiscountAsUsed extends Callback<BaseResponse, String> {
    }

    /**
     * These five callbacks are typed to receive the failed Response itself.
     */
    public interface OnGetReferralDiscountInfo extends Callback<ResponseGetReferralDiscountInfo, Response> {
    }

    public interface OnGetReferralRewardList extends Callback<ResponseGetReferralRewardList, Response> {
    }

    public interface OnRedeemReferralDiscount extends Callback<BaseResponse, Response> {
    }

    public interface OnRedeemReferralReward extends Callback<BaseResponse, Response> {
    }

    public interface OnIssueReferralReward extends Callback<BaseResponse, Response> {
    }
}
