package com.fendavan.sdk.analytics;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;

/**
 * A notification of an event action; overlay names the overlay it shows.
 */
public class ResponseNotification extends BaseResponse {
    public Data data;

    public static class Data {
        public BaseObject overlay;
    }
}
