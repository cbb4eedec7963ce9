package com.fendavan.sdk.http;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.http.request.Request;
import com.fendavan.sdk.rokomobi.Settings;

/**
 * Puts the API token and, once a user is logged in, the user session on every request.
 */
public class RokoHeadersApplier {
    public static final String API_TOKEN = "X-Api-Token";
    public static final String SESSION_KEY = "X-Session-Key";

    public void apply(Request request) {
        Settings settings = RokoMobi.getSettings();
        if (settings.apiToken != null) {
            request.addHeader(API_TOKEN, settings.apiToken);
        }
        if (settings.authSession != null) {
            request.addHeader(SESSION_KEY, settings.authSession);
        }
    }
}
