package com.fendavan.sdk.referrals;

/**
 * The discount of a referral program.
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
