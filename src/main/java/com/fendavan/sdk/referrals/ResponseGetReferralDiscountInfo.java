/*
 * Extends BaseResponse with a payload made of a referral program and an error message, and prints
 * the base text first, then the payload on the next line.
 */
package com.fendavan.sdk.referrals;

import com.fendavan.sdk.base.BaseResponse;

public class ResponseGetReferralDiscountInfo extends BaseResponse {

    public Data data;

    @Override
    public String toString() {
        String res = "";
        if (data != null) {
            res += data.toString();
        }

        res = super.toString() + "\n" + res;
        return res;
    }

    public class Data {
        public ReferralProgram referralProgram;
        public String errorMessage;

        @Override
        public String toString() {
            String res = "";
            if (referralProgram != null) {
                res += referralProgram.toString();
            }
            // The error line is always added, and reads errorMessage: null when unset.
            res += "\nerrorMessage: " + errorMessage;
            return res;
        }
    }
}
