/*
 * HTTP verbs; RokoHttp sends name() as the method, so names must match exactly.
 */
package com.fendavan.sdk.http.request;

public enum RequestMethod {
    GET, POST, PUT, DELETE
}
