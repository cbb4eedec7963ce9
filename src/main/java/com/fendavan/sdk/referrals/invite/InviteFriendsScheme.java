/*
 * A plain data holder: backgroundColor plus four nested groups for the action buttons, banner,
 * headline and invite message. The field named navigation holds a Banner, so that key carries the
 * banner text and font. Nested classes are static, so they can be created without an enclosing
 * InviteFriendsScheme instance.
 */
package com.fendavan.sdk.referrals.invite;

import com.fendavan.sdk.base.ImageFileGroup;
import com.fendavan.sdk.base.TextFont;

/**
 * Referral invite screen settings from the portal.
 */
public class InviteFriendsScheme {
    public String backgroundColor;
    public ActionButtons actionButtons;
    /**
     * Typed Banner despite its name; it holds banner text and font, not buttons.
     */
    public Banner navigation;
    public Headline headline;
    public InviteMessage inviteMessage;

    public static class ActionButtons {
        public boolean closeButtonEnabled;
        public boolean useTextForCloseButton;
        public String closeButtonText;
        public TextFont closeButtonTextFont;
        public ImageFileGroup closeButtonImageFileGroup;
        public String inviteButtonText;
        public String inviteButtonColor;
        public TextFont inviteButtonTextFont;
        public boolean shareButtonEnabled;
        public String shareButtonText;
        public String shareButtonColor;
        public TextFont shareButtonTextFont;
    }

    public static class Banner {
        public String bannerText;
        public TextFont bannerTextFont;
    }

    public static class Headline {
        public String headlineText;
        public TextFont headlineTextFont;
    }

    public static class InviteMessage {
        /**
         * The only invite message content here is SMS text.
         */
        public String smsText;
    }
}
