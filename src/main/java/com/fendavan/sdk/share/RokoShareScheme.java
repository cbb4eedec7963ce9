package com.fendavan.sdk.share;

import com.fendavan.sdk.base.Navigation;
import com.fendavan.sdk.base.Preview;
import com.fendavan.sdk.base.RokoShareChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Share sheet settings from the portal.
 */
public class RokoShareScheme {
    public String backgroundColor;
    public Preview preview;
    public Navigation navigation;
    public List<RokoShareChannel> channels;

    /**
     * A new list in the original order, empty when there are none.
     */
    public List<RokoShareChannel> getEnabledChannels() {
        List<RokoShareChannel> enabledChannels = new ArrayList<RokoShareChannel>();
        if (channels != null) {
            for (RokoShareChannel channel : channels) {
                if (channel.enabled) {
                    enabledChannels.add(channel);
                }
            }
        }
        return enabledChannels;
    }

    /**
     * The channel whose name matches, ignoring case like RokoShareChannelType.getByString; null if none.
     */
    public RokoShareChannel getChannel(String name) {
        if (channels != null) {
            for (RokoShareChannel channel : channels) {
                if (name.equalsIgnoreCase(channel.name)) {
                    return channel;
                }
            }
        }
        return null;
    }
}
