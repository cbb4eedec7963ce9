/*
 * Holds a status code and a completion result that names a discount id and a referrer user id,
 * printed as plain text with the result on the line after the status.
 */
package com.fendavan.sdk.referrals;

public class ResponseCompletedDiscount {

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
        public Discount discount;
        public User referrerUser;

        @Override
        public String toString() {
            String res = "";

            if (discount != null) {
                res += discount.toString();
            }
            // No separator is added here, so ids 5 and 9 print as objectId: 5objectId: 9, and with
            // both parts null the result is empty.
            if (referrerUser != null) {
                res += referrerUser.toString();
            }
            return res;
        }

        public class User {
            public long objectId;

            @Override
            public String toString() {
                return "objectId: " + objectId;
            }
        }

        public class Discount {
            public long objectId;

            @Override
            public String toString() {
                return "objectId: " + objectId;
            }
        }
    }
}
