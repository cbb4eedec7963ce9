/*
 * Wraps a status code and a discount whose only printed content is an object id, giving text such
 * as apiStatusCode: 200 and then objectId: 42 on the next line.
 */
package com.fendavan.sdk.referrals;

public class ResponseActivatedDiscount {

    public String apiStatusCode;
    public Discount data;

    @Override
    public String toString() {
        String res = "apiStatusCode: " + apiStatusCode;

        if (data != null) {
           res += "\n" + data.toString();
        }

        return res;
    }

    public class Discount {
        public Data discount;

        @Override
        public String toString() {
            // Unlike the outer toString, this has no null check, so discount must be set before
            // printing.
            return discount.toString();
        }

        public class Data {
            public long objectId;

            @Override
            public String toString() {
                return "objectId: " + objectId;
            }
        }
    }
}
