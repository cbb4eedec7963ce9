package com.fendavan.sdk.http;

/**
 * One HTTP answer: its status code (NO_ANSWER when none came) and its body.
 */
public class Response {
    public static final int NO_ANSWER = -1;

    public int code;
    public String body;

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", body=" + body + "}";
    }
}
