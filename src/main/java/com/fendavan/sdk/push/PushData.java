package com.fendavan.sdk.push;

import java.util.Map;

/**
 * The push fields of an Intent that opened a notification.
 */
public class PushData {
    public String rkMsgId;
    public String message;
    public String from;
    public String collapseKey;
    public String promoCode;
    public String overlayId;
    public String promoCampaignId;
    public String conversationId;
    public Map payload;
}
