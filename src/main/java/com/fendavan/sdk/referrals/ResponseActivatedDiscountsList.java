/*
 * Holds a status code and an array of discount entries. Each entry has amounts, flags, a type, an
 * id, a creation date and two user references that carry only an id. The outer toString renders
 * the whole array through each entry's own toString.
 */
package com.fendavan.sdk.referrals;

public class ResponseActivatedDiscountsList {

    public String apiStatusCode;
    public Data[] data;

    @Override
    public String toString() {
        String res = "apiStatusCode: " + apiStatusCode;
        if (data != null) {
           // No separator comes before the array, so two entries print as apiStatusCode: 200[...,
           // ...]; an empty array adds [] and null elements print as null.
           res += java.util.Arrays.deepToString(data);
        }
        return res;
    }

    public class Data {
        public double value;
        public double limit;
        public boolean canBeUsed;
        public boolean isRegistrationUser;
        public String type;
        public long objectId;
        public String createDate;
        public User user;
        public User ambassadorUser;

        @Override
        public String toString() {
            String res = "";
            // With user null, the text starts with a newline, coming from ambassadorUser or from
            // the value line.
            if (user != null) {
                res += user.toString();
            }

            if (ambassadorUser != null) {
                res += "\n" + ambassadorUser.toString();
            }

            res += "\nvalue: " + value;
            res += "\ntype: " + type;
            res += "\nlimit: " + limit;
            res += "\nisRegistrationUser: " + isRegistrationUser;
            res += "\ncanBeUsed: " + canBeUsed;
            res += "\ncreateDate: " + createDate;
            res += "\nobjectId: " + objectId;
            return res;
        }

        public class User {
            public long objectId;

            @Override
            public String toString() {
                return "objectId: " + objectId;
            }
        }
    }
}
