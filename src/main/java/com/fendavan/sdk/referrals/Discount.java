package com.fendavan.sdk.referrals;

/**
 * A referral discount: of a referral program, and the recipient's and referrer's of a code.
 */
public class Discount {
    public boolean isDiscountEnabled;
    public double discountValue;
    public String discountType;
    public double limit;

    @Override
    public String toString() {
        String res = "isDiscountEnabled: " + isDiscountEnabled;
        res += "\ndiscountValue: " + discountValue;
        res += "\ndiscountType: " + discountType;
        res += "\nlimit: " + limit;
        return res;
    }
}
