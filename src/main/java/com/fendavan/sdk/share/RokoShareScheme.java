package com.fendavan.sdk.share;

import com.fendavan.sdk.base.Navigation;
import com.fendavan.sdk.base.Preview;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.push.InAppResponse;

/**
 * Share sheet settings from the portal; its channels are those of an overlay's share section.
 */
public class RokoShareScheme extends InAppResponse.InAppShare {
    public String backgroundColor;
    public Preview preview;
    public Navigation navigation;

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
