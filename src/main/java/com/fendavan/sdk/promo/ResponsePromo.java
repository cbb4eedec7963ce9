package com.fendavan.sdk.promo;

import com.fendavan.sdk.base.BaseResponse;

/**
 * The discount looked up by its promo code.
 */
public class ResponsePromo extends BaseResponse {
    public RokoPromoCode data;
}
