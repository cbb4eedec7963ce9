package com.fendavan.sdk.links;

import com.fendavan.sdk.base.BaseResponse;

/**
 * A deep link resolved from its vanity path, with its channel.
 */
public class ResponseVanityLink extends BaseResponse {
    public Data data;

    public static class Data {
        public String objectId;
        public String name;
        public String linkType;
        public String referralCode;
        public String promoCode;
        public String contentUrl;
        public Channel channel;
    }

    public static class Channel {
        public String name;
    }
}
