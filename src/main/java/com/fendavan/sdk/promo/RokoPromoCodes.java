/*
 * A response wrapper whose data field holds a list of RokoPromoCode.
 */
package com.fendavan.sdk.promo;

import com.fendavan.sdk.base.BaseResponse;

import java.util.List;

/**
 * The user's promo codes.
 */
public class RokoPromoCodes extends BaseResponse {
    public List<RokoPromoCode> data;
}
