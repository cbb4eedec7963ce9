/*
 * isSuccess checks apiStatusCode; data carries the created link's objectId and URL.
 */
package com.fendavan.sdk.links;

import com.fendavan.sdk.base.BasicResult;

/**
 * The generated deep link.
 */
public class ResponseCreateLink extends BasicResult {
    public Data data;

    public static class Data {
        public String objectId;
        public String link;
    }
}
