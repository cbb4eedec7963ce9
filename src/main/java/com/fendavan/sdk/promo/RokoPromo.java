/*
 * Wraps the platform's promo endpoints as static asynchronous calls: each fills a URL template
 * with the configured API base, sends it through RokoHttp, and passes the outcome to a callback
 * that may be null. Success bodies are parsed with Gson before the callback sees them. Failures
 * arrive as a raw response, a parsed ResponsePromo or a short message, depending on the call.
 * Marking a code as used also queues an analytics event.
 */
package com.fendavan.sdk.promo;

import android.util.Log;

import com.google.gson.Gson;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RokoPromo {

    /**
     * Success receives the body parsed as ResponseCampaignInfo; failure receives the raw HTTP
     * response unparsed.
     */
    public interface CallbackLoadPromoCampaignInfo {
        void success(ResponseCampaignInfo response);

        void failure(Response response);
    }

    /**
     * The API base fills the first slot; the campaign template takes a number via %d, so a base of
     * X and id 42 give X/promo/campaigns/42, while the other templates insert their text as given.
     */
    private final static String API_LOAD_PROMO_CAMPAIGN_INFO = "%s/promo/campaigns/%d";
    private final static String API_PROMO_DISCOUNT = "%s/promo/discounts/%s";
    private final static String API_PROMO_PROMO_CODES = "%s/promo/promoCodes%s";
    private final static String API_PROMO_SET_USED = "%s/promo/discounts/%s/setUsedCmd";

    /**
     * Both outcomes deliver the body parsed as ResponsePromo, so a failure can carry the server's
     * error details.
     */
    public interface CallbackDiscountLoaded {
        void success(ResponsePromo response);

        void failure(ResponsePromo response);
    }

    public static void loadPromoCampaignInfo(long campaignId, final CallbackLoadPromoCampaignInfo callback) {
        // The API base is read from the settings at each call, so the request uses whatever base
        // is configured at that moment.
        String endpoint = String.format(API_LOAD_PROMO_CAMPAIGN_INFO, RokoMobi.getSettings().apiUrl, campaignId);

        RokoHttp.GET(endpoint, new ResponseCallback() {
            @Override
            public void success(Response response) {
                if (callback != null) {
                    Gson gson = new Gson();
                    ResponseCampaignInfo responseInfo = gson.fromJson(response.body, ResponseCampaignInfo.class);
                    callback.success(responseInfo);
                }
            }

            @Override
            public void failure(Response response) {
                if (callback != null) {
                    callback.failure(response);
                }
            }
        });
    }

    public static void loadPromoDiscountWithPromoCode(String promoCode, final CallbackDiscountLoaded callback) {
        String endpoint = String.format(API_PROMO_DISCOUNT, RokoMobi.getSettings().apiUrl, promoCode);

        RokoHttp.GET(endpoint, new HashMap<String, String>(), new ResponseCallback() {

            @Override
            public void failure(Response response) {
                Log.i("loadPromoDiscount", "failure code: " + response.code + "\nresponse: " + response.body);

                // The failure body is parsed just like a success, giving the caller ResponsePromo
                // on both paths; the log line above runs even with no callback.
                if (callback != null) {
                    Gson gson = new Gson();
                    ResponsePromo responsePromo = gson.fromJson(response.body, ResponsePromo.class);
                    callback.failure(responsePromo);
                }

            }

            @Override
            public void success(Response response) {
                Log.i("loadPromoDiscount", "success: " + response.body);

                if (callback != null) {
                    Gson gson = new Gson();
                    ResponsePromo responsePromo = gson.fromJson(response.body, ResponsePromo.class);
                    callback.success(responsePromo);
                }
            }
        });
    }

    /**
     * Failure gets only a message built from the HTTP status code, not the body.
     */
    public interface CallbackPromoCodes {
        void success(List<RokoPromoCode> list);

        void failure(String error);
    }

    public static void loadUserPromoCodes(final CallbackPromoCodes callbackPromoCodes) {
        // Formatting with an empty suffix yields the bare collection path, base/promo/promoCodes.
        String endpoint = String.format(API_PROMO_PROMO_CODES, RokoMobi.getSettings().apiUrl, "");

        RokoHttp.GET(endpoint, new ResponseCallback() {
            @Override
            public void success(Response response) {
                if (callbackPromoCodes != null) {
                    Gson gson = new Gson();
                    RokoPromoCodes codes = gson.fromJson(response.body, RokoPromoCodes.class);
                    // Only the data list of the parsed wrapper is passed on.
                    callbackPromoCodes.success(codes.data);
                }
            }

            @Override
            public void failure(Response response) {
                if (callbackPromoCodes != null) {
                    callbackPromoCodes.failure("failure code: " + String.valueOf(response.code));
                }
            }
        });
    }

    /**
     * Posts an empty body with no headers to the set-used command; purchase and discount values
     * are not sent in the request and are recorded only in the analytics event after success.
     */
    public static void markPromoCodeAsUsed(String promoCode,
                                           double valueOfPurchase,
                                           double valueOfDiscount,
                                           RokoPromoDeliveryType deliveryType,
                                           final CallbackPromoMarkedAsUsed callback) {
        // Final locals let the anonymous callback below capture these values.
        final String code = promoCode;
        final double valueP = valueOfPurchase;
        final double valueD = valueOfDiscount;
        final RokoPromoDeliveryType delType = deliveryType;

        String url = String.format(API_PROMO_SET_USED, RokoMobi.getSettings().apiUrl, promoCode);
        Log.i("markPromoCodeAsUsed", "url: " + url);

        Map<String, String> headers = new HashMap<>();
        String body = "";

        RokoHttp.POST(url, headers, body, new ResponseCallback() {
            @Override
            public void success(Response response) {
                Log.i("markPromoCodeAsUsed", "success: " + response.body);

                // Delivery type is logged by its ordinal, so reordering RokoPromoDeliveryType
                // constants changes the numbers recorded in later events.
                Event promoUsed = new Event("_ROKO.Promo.Used")
                        .set("promoCode", code)
                        .set("valueOfPurchase", valueP)
                        .set("valueOfDiscount", valueD)
                        .set("deliveryType", delType.ordinal());
                // The event is queued whether or not a callback was given.
                RokoLogger.addEvents(promoUsed);
                if (callback != null) {
                    Gson gson = new Gson();
                    BaseResponse baseResponse = gson.fromJson(response.body, BaseResponse.class);
                    // Only apiStatusCode from the parsed base response reaches the caller.
                    callback.success(baseResponse.apiStatusCode);
                }
            }

            @Override
            public void failure(Response response) {
                Log.i("markPromoCodeAsUsed", "failure code: " + response.code + "\nresponse: " + response.body);
                if (callback != null) {
                    callback.failure("failure code: " + response.code);
                }
            }
        });
    }

    /**
     * Success receives the server's apiStatusCode as text; failure receives a message with the
     * HTTP status code.
     */
    public interface CallbackPromoMarkedAsUsed {
        void success(String responseCode);

        void failure(String errorMessage);
    }
}
