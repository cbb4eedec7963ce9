/*
 * Holds the overlay response that Gson builds from JSON, whose field names match the JSON keys.
 * PushNotificationHelper.pulNotificationSent parses the response body into it and reads
 * data.objectId, data.name, data.campaignId and data.campaignName to fill the Sent event. The
 * nested classes are plain holders for navigation buttons, sharing, preview and overlay data, and
 * each one is Serializable. A few helper methods turn stored strings into Android values: enabled
 * share channels, a Gravity constant and a color int.
 */
package com.fendavan.sdk.push;

import android.text.TextUtils;
import android.view.Gravity;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.base.ImageFileGroup;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.base.TextFont;
import com.fendavan.sdk.tools.RokoColorUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InAppResponse extends BaseResponse {

    private static final long serialVersionUID = -1128397432985320351L;

    /**
     * Gson leaves any field whose key is absent from the JSON at its default value, so objects are
     * null and booleans are false.
     */
    public static class NaviButton implements Serializable {
        private static final long serialVersionUID = -6175796351667279837L;
        public boolean enabled;
        public String action;
        public LinkTarget linkTarget;
        public ImageFileGroup imageFileGroup;
    }

    public static class LinkTarget extends BaseObject {

        private static final long serialVersionUID = 9111907215627734697L;

        public String name;
        public String description;
    }

    public static class InAppNavigation implements Serializable {
        private static final long serialVersionUID = 5542218352709389166L;
        public NaviButton leftButton;
        public NaviButton rightButton;
    }

    public static class InAppShare implements Serializable {

        private static final long serialVersionUID = 5712637113254774544L;
        public boolean enabled;
        public String promptText;
        public TextFont promptTextFont;
        public List<RokoShareChannel> channels;

        /**
         * Builds a new list on each call and keeps the original order. If channels is null the
         * result is an empty list, never null. For example, channels whose enabled flags are true,
         * false, true yield a list holding the first and third channel.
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
    }

    public static class OverlayPreview implements Serializable {
        private static final long serialVersionUID = 3925826047882372539L;
        public String messageText;
        public TextFont messageTextFont;
        public String messageTextAlignment;
        public ImageFileGroup imageFileGroup;
        public boolean showImage;

        /**
         * The string comparison is case-sensitive and exact, so "Center", null or an empty string
         * all give NO_GRAVITY. For example, "justify" maps to FILL_HORIZONTAL and "left" maps to
         * LEFT.
         */
        public int getMessageTextAlignment() {
            if (!TextUtils.isEmpty(messageTextAlignment)) {
                if ("center".equals(messageTextAlignment)) {
                    return Gravity.CENTER_HORIZONTAL;
                } else if ("left".equals(messageTextAlignment)) {
                    return Gravity.LEFT;
                } else if ("right".equals(messageTextAlignment)) {
                    return Gravity.RIGHT;
                } else if ("justify".equals(messageTextAlignment)) {
                    return Gravity.FILL_HORIZONTAL;
                }
            }
            return Gravity.NO_GRAVITY;
        }
    }

    public static class InAppData extends BaseObject {

        private static final long serialVersionUID = -7708392718764663042L;

        public String name;
        public String backgroundColor;
        public OverlayPreview preview;
        public InAppNavigation navigation;
        public InAppShare share;
        public String createDate;
        public String updateDate;

        public String campaignName;
        public String campaignId;

        /**
         * The stored string is passed unchanged to RokoColorUtils, which decides the resulting
         * int.
         */
        public int getBackgroundColor() {
            return RokoColorUtils.getColor(backgroundColor);
        }

    }

    /**
     * This is the only top-level payload field. It stays null when the JSON has no "data" key.
     */
    public InAppData data;


}
