/*
 * Holds a status code and the details of a referral code: whether its incentive is active, its
 * name and activation date, the recipient and referral discounts, and the referrer's id. toString
 * prints each part on its own line, skipping null nested parts but always printing the active
 * flag, the name and the activation date.
 */
package com.fendavan.sdk.referrals;

public class ResponseDiscount {
    public String apiStatusCode;
    public Data data;

    @Override
    public String toString() {
        String res = "apiStatusCode: " + apiStatusCode;

        if (data != null) {
            res += "\n" + data.toString();
        }
        return res;
    }

    public class Data {
        public boolean isIncentiveActive;
        public String incentiveName;
        public Discount recipientDiscount;
        public Discount referralDiscount;
        public User referrerUser;
        public String incentiveActivateDate;

        @Override
        public String toString() {
            String res = "isIncentiveActive: " + isIncentiveActive;
            res += "\nincentiveName: " + incentiveName;

            if (recipientDiscount != null) {
                res += "\n" + recipientDiscount.toString();
            }

            if (referralDiscount != null) {
                res += "\n" + referralDiscount.toString();
            }

            if (referrerUser != null) {
                res += "\n" + referrerUser.toString();
            }

            res += "\nincentiveActivateDate: " + incentiveActivateDate;
            return res;
        }

        public class User {
            public long objectId;

            @Override
            public String toString() {
                // No space follows the colon here, so id 7 prints as objectId:7.
                return "objectId:" + objectId;
            }
        }
    }
}
