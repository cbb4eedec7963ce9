package com.fendavan.sdk.referrals.invite;

import com.fendavan.sdk.base.Navigation;
import com.fendavan.sdk.base.Preview;
import com.fendavan.sdk.base.RokoReferralsChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Referral share sheet settings from the portal.
 */
public class InviteFriendsShareScheme {
    public String backgroundColor;
    public Preview preview;
    public Navigation navigation;
    public List<RokoReferralsChannel> channels;

    /**
     * A new list in the original order, empty when there are none.
     */
    public List<RokoReferralsChannel> getEnabledChannels() {
        List<RokoReferralsChannel> enabledChannels = new ArrayList<RokoReferralsChannel>();
        if (channels != null) {
            for (RokoReferralsChannel channel : channels) {
                if (channel.enabled) {
                    enabledChannels.add(channel);
                }
            }
        }
        return enabledChannels;
    }

    /**
     * The channel with exactly this name, like InviteFriendsShareChannelType.getByString; null if none.
     */
    public RokoReferralsChannel getChannel(String name) {
        if (channels != null) {
            for (RokoReferralsChannel channel : channels) {
                if (name.equals(channel.name)) {
                    return channel;
                }
            }
        }
        return null;
    }
}
