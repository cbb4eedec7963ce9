/*
 * RokoHttp calls success for 2xx codes and failure for everything else.
 */
package com.fendavan.sdk.http;

public interface ResponseCallback {
    void success(Response response);

    void failure(Response response);
}
