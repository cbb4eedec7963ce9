/*
 * Extends the plain request with a content type and a body string. The two shorter constructors
 * leave both fields null, so only the full constructor, or direct field assignment, supplies them.
 */
package com.fendavan.sdk.http.request;

import com.fendavan.sdk.http.ContentType;

import java.util.Map;

public class PostRequest extends Request {
    public ContentType contentType;
    public String body;

    public PostRequest(String url, RequestMethod method) {
        super(url, method);
    }

    public PostRequest(String url, RequestMethod method, Map<String, String> headers) {
        super(url, method, headers);
    }

    public PostRequest(String url, RequestMethod method, Map<String, String> headers, ContentType contentType, String body) {
        super(url, method, headers);
        this.contentType = contentType;
        this.body = body;
    }
}
