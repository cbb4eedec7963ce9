/*
 * Holds the server's list of event actions, each tying an event name and type to a conversation,
 * notification or promo campaign, and decides whether an action is active at a given time.
 * RokoLogger keeps only the actions in range when the list arrives, and checks the range again
 * when a matching event is added.
 */
package com.fendavan.sdk.analytics;

import android.text.TextUtils;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;
import com.fendavan.sdk.instabot.InstabotResponse;
import com.fendavan.sdk.tools.RokoTimeTools;

import java.util.ArrayList;
import java.util.List;

public class ResponseEventActions extends BaseResponse {

    private static final long serialVersionUID = 8963400457957748883L;

    public List<EventAction> data = new ArrayList<>();

    public static class PromoCampaign extends BaseObject {
        public String status;
        public String refInfo;
        public String promoCode;
    }

    public static class EventAction extends BaseObject {
        private static final long serialVersionUID = -2185230928253033342L;

        public String type;
        public String eventName;
        public String startDate;
        public String startSendTime;
        public String endDate;
        public String endSendTime;
        public InstabotResponse.Data conversation;
        public BaseObject notification;
        public PromoCampaign promoCampaign;

        /**
         * Current time between startDate and endDate
         */
        public boolean isTimeInRange() {
            return isTimeInRange(System.currentTimeMillis());
        }

        /**
         * A missing start or end date leaves that side open, so an action with neither is always
         * in range; both bounds are inclusive, since only start > time or end < time returns
         * false.
         */
        public boolean isTimeInRange(long time) {
            // start
            if (!TextUtils.isEmpty(startDate)) {
                long start = RokoTimeTools.parseTZ(startDate);
                if (!TextUtils.isEmpty(startSendTime)) {
                    start += RokoTimeTools.parseHMS(startSendTime);
                }
                if (start > time) {
                    return false;
                }
            }

            // end
            if (!TextUtils.isEmpty(endDate)) {
                long end = RokoTimeTools.parseTZ(endDate);
                if (!TextUtils.isEmpty(endSendTime)) {
                    end += RokoTimeTools.parseHMS(endSendTime);
                } else {
                    // With no end time given, the parsed offset of 23:59:59 is added to the end
                    // date, stretching the range toward the close of that day.
                    end += RokoTimeTools.parseHMS("23:59:59");
                }
                if (end < time) {
                    return false;
                }
            }
            return true;
        }

    }
}
