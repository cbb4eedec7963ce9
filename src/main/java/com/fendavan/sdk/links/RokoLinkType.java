package com.fendavan.sdk.links;

/** Link types available on the platform */
public enum RokoLinkType {
    /**
     * For links created when users refer other users
     */
    REFERRAL("referral"),
    /**
     * Share links, the default type for links created with @RokoLinks.createLinkWithName
     */
    SHARE("share"),
    /**
     * Promo links carry a promo code, specify it in @RokoLinks.createLinkWithName.
     */
    PROMO("promo");

    /**
     * The lowercase value sent to the platform as the link's linkType.
     */
    private String typeAsString;

    RokoLinkType(String typeAsString) {
        this.typeAsString = typeAsString;
    }

    /**
     * Matches the wire strings without regard to case, so "Promo" gives PROMO. Returns null for a
     * null or unknown string rather than a default type.
     */
    public static RokoLinkType getByString(String type) {
        if (REFERRAL.getTypeAsString().equalsIgnoreCase(type)) {
            return REFERRAL;
        }

        if (SHARE.getTypeAsString().equalsIgnoreCase(type)) {
            return SHARE;
        }

        if (PROMO.getTypeAsString().equalsIgnoreCase(type)) {
            return PROMO;
        }

        return null;
    }

    public String getTypeAsString() {
        return typeAsString;
    }
}
