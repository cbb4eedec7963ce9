/*
 * Share channel kinds, each carrying the lowercase string used to look up a channel in the share
 * scheme and to name it in share events.
 */
package com.fendavan.sdk.referrals.invite;

public enum  InviteFriendsShareChannelType {
    EMAIL("email"),
    SMS("sms"),
    TWITTER("twitter"),
    FACEBOOK("facebook"),
    COPY("copy");

    private String typeAsString = null;

    InviteFriendsShareChannelType(String typeAsString){
        this.typeAsString = typeAsString;
    }

    /**
     * Exact, case-sensitive match on those strings; any other value, including null, gives null.
     */
    public static InviteFriendsShareChannelType getByString(String typeAsString) {
        if ("email".equals(typeAsString)) {
            return EMAIL;
        } else if ("sms".equals(typeAsString)) {
            return SMS;
        } else if ("twitter".equals(typeAsString)) {
            return TWITTER;
        } else if ("facebook".equals(typeAsString)) {
            return FACEBOOK;
        } else if ("copy".equals(typeAsString)) {
            return COPY;
        } else {
            return null;
        }
    }

    public String getTypeAsString(){
        return typeAsString;
    }
}
