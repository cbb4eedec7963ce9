/*
 * Holds a referral program as two optional parts, a description and a discount, and renders them
 * as newline-separated text. Info in turn holds a name plus two DiscountDescription entries, and
 * each of those prints its enabled flag, value and type on separate lines.
 */
package com.fendavan.sdk.referrals;

public class ReferralProgram {
    public Info info;
    public Discount discount;

    @Override
    public String toString() {
        String res = "";

        // With info null and discount set, the result starts with a newline; with both null it is
        // the empty string.
        if (info != null) {
            res += info.toString();
        }

        if (discount != null) {
            res += "\n" + discount.toString();
        }

        return res;
    }

    public class Info {
        public String name;
        public DiscountDescription discount;
        public DiscountDescription reward;

        @Override
        public String toString() {
            String res = "name: " + name;

            if (discount != null) {
                res += "\n" + discount.toString();
            }

            if (reward != null) {
                res += "\n" + reward.toString();
            }
            return res;
        }


        public class DiscountDescription {
            public boolean enabled;
            public double value;
            public String type;

            @Override
            public String toString() {
                String res = "enabled: " + enabled;
                res += "\nvalue: " + value;
                res += "\ntype: " + type;
                return res;
            }
        }
    }
}
