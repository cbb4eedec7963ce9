/*
 * Holds a request's URL, method and header map. The no-argument constructor defaults to GET with
 * an empty map, and the other constructors chain through it.
 */
package com.fendavan.sdk.http.request;

import java.util.HashMap;
import java.util.Map;

public class Request {
    public String url;
    public RequestMethod method;
    public Map<String, String> headers;

    public Request() {
        method = RequestMethod.GET;
        headers = new HashMap<>();
    }

    public Request(String url, RequestMethod method) {
        this();
        this.url = url;
        this.method = method;
    }

    public Request(String url, RequestMethod method, Map<String, String> headers) {
        this(url, method);
        // A null map is replaced with an empty one. A non-null map is stored as given, so
        // addHeader later writes into the caller's map.
        this.headers = headers == null ? new HashMap<String, String>() : headers;
    }

    public void addHeader(String name, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        // The first value stored for a name wins, and later calls with the same name are ignored.
        if (!headers.containsKey(name)) {
            headers.put(name, value);
        }
    }
}
