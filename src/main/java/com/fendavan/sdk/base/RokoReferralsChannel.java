package com.fendavan.sdk.base;

import android.graphics.drawable.Drawable;

import com.fendavan.sdk.referrals.invite.InviteFriendsShareChannelType;

/**
 * One channel of a referral share scheme; name is its type string, such as "email".
 */
public class RokoReferralsChannel {
    public String name;
    public boolean enabled;
    public String subjectText;
    public String headerText;
    public String bodyText;
    public String footerText;
    /**
     * Set by the app, not parsed; it takes precedence over imageFileGroup.
     */
    public transient Drawable imageDrawable;
    public ImageFileGroup imageFileGroup;

    public InviteFriendsShareChannelType getChannelType() {
        return InviteFriendsShareChannelType.getByString(name);
    }
}
