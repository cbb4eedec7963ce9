/*
 * Share channels, each with the lowercase name used to look up its scheme settings and to report
 * it in events. getByString maps a name back ignoring case and returns null for an unknown or null
 * name.
 */
package com.fendavan.sdk.share;

public enum RokoShareChannelType {

    EMAIL("email"),
    SMS("sms"),
    TWITTER("twitter"),
    FACEBOOK("facebook"),
    COPY("copy");

    private String typeAsString;

    RokoShareChannelType(String typeAsString) {
        this.typeAsString = typeAsString;
    }

    public static RokoShareChannelType getByString(final String string) {
        if ("email".equalsIgnoreCase(string)) return EMAIL;
        if ("sms".equalsIgnoreCase(string)) return SMS;
        if ("twitter".equalsIgnoreCase(string)) return TWITTER;
        if ("facebook".equalsIgnoreCase(string)) return FACEBOOK;
        if ("copy".equalsIgnoreCase(string)) return COPY;
        return null;
    }

    public String getTypeAsString() {
        return typeAsString;
    }
}
