package com.fendavan.sdk.base;

/**
 * An API answer whose apiStatusCode tells whether the request succeeded.
 */
public class BasicResult extends BaseResponse {

    public boolean isSuccess() {
        return "Success".equals(apiStatusCode);
    }
}
