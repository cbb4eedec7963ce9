/*
 * Body content types; RokoHttp appends "; charset=utf-8" to value.
 */
package com.fendavan.sdk.http;

public enum ContentType {
    APPLICATION_JSON("application/json");

    public final String value;

    ContentType(String value) {
        this.value = value;
    }
}
