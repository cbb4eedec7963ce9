/*
 * A two-outcome callback, typed separately for success and failure values.
 */
package com.fendavan.sdk.http;

public interface Callback<SUCCESS, FAILURE> {
    void success(SUCCESS success);

    void failure(FAILURE failure);
}
