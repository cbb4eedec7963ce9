/*
 * One promo code: discount type and value, plus a canBeUsed flag.
 */
package com.fendavan.sdk.promo;

import com.fendavan.sdk.base.BaseObject;

public class RokoPromoCode extends BaseObject {
    public String promoCode;
    public String discountType;
    public double discountValue;
    public boolean canBeUsed;
}
