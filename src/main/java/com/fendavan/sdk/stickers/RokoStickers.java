/*
 * Fetches sticker packs and stickers with plain GET requests against the configured API base URL
 * and hands the raw Response straight to the caller's callback. Both methods build the URL the
 * same way and differ only in the path segment.
 */
package com.fendavan.sdk.stickers;

import android.support.annotation.NonNull;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;

public class RokoStickers {

    private static final String TAG = "RokoStickers";

    private static final String STICKERPACK_PATH = "/stickers/stickerpacks/";
    private static final String STICKERS_PATH = "/stickers/";

    /**
     * Receives the unparsed response from the matching RokoHttp callback.
     */
    public interface CallbackRokoStickers {
        void success(Response response);
        void failure(Response response);
    }

    /**
     * A null id requests the collection path, and params is appended as given after a question
     * mark, so id 7 and params page=2 give apiUrl plus /stickers/stickerpacks/7?page=2.
     */
    public static void getStickerpacks(String id, String params, @NonNull final CallbackRokoStickers callback) {

        String url = RokoMobi.getSettings().apiUrl + STICKERPACK_PATH + ((id == null) ? "" : id) + ((params != null) ? "?" + params : "");
        Log.d(TAG, "getStickerpacks url=" + url);
        RokoHttp.GET(url ,null, new ResponseCallback() {
            @Override
            public void failure(Response response) {
                callback.failure(response);
            }

            @Override
            public void success(Response response) {
                callback.success(response);
            }
        });
    }

    /**
     * Same URL rules as getStickerpacks under /stickers/, so a null id and null params give apiUrl
     * plus /stickers/.
     */
    public static void getStickers(String id, String params, @NonNull final CallbackRokoStickers callback) {

        String url = RokoMobi.getSettings().apiUrl + STICKERS_PATH + ((id == null) ? "" : id) + ((params != null) ? "?" + params : "");
        Log.d(TAG, "getStickers url=" + url);
        RokoHttp.GET(url, null, new ResponseCallback() {
            @Override
            public void failure(Response response) {
                callback.failure(response);
            }

            @Override
            public void success(Response response) {
                callback.success(response);
            }
        });
    }


}
