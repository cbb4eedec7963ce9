/*
 * Opens InstabotActivity for a conversation id, loading the conversation from the API when needed.
 * Loaded data is cached in a static map shared by all instances. When a cached entry exists and
 * its sent limit is not reached, the activity starts at once. Otherwise the conversation is
 * fetched, stored in the cache, and the activity starts only if the fresh data allows it. A cached
 * entry with the limit reached is therefore fetched again on each call.
 */
package com.fendavan.sdk.instabot;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Instabot {
    private static final String TAG = Instabot.class.getSimpleName();
    /**
     * Concurrent map, since it is written from the HTTP callback and read from callers of show.
     * Entries are replaced on each fetch and never removed here.
     */
    public static Map<Long, InstabotResponse.Data> instabots = new ConcurrentHashMap<>();

    /**
     *
     * @param conversationId id from rokomobi server
     * @param eventActionId id from Event or Action (optional)
     */
    public void show(final long conversationId, final long eventActionId) {
        final Intent i = new Intent(RokoMobi.getInstance().getApplicationContext(), InstabotActivity.class);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("conversationId", conversationId);
        i.putExtra("eventActionId", eventActionId);
        if (instabots.get(conversationId) != null && !instabots.get(conversationId).isSentLimitReached) {
            RokoMobi.getInstance().getApplicationContext().startActivity(i);
            return;
        }

        String url = RokoMobi.getSettings().apiUrl + "/instabot/conversations/" + conversationId + "?resolve=messageStyle,conversationTree&applicationSessionUUID=" + RokoMobi.getSettings().getSessionId();
        RokoHttp.GET(url, new ResponseCallback() {
            @Override
            public void failure(Response res) {
                Log.d(TAG, "failure: " + res.code);
            }

            @Override
            public void success(Response res) {
                Log.d(TAG, "success: " + res.body);
                // The catch also covers JSON parse errors and a null data field, and all of them
                // are logged with the same manifest message.
                try {
                    InstabotResponse instabotResponse = new Gson().fromJson(res.body, InstabotResponse.class);
                    instabots.put(conversationId, instabotResponse.data);
                    if (!instabotResponse.data.isSentLimitReached) {
                        RokoMobi.getInstance().getApplicationContext().startActivity(i);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "show: activity haven't been added to manifest");
                    e.printStackTrace();
                }
            }
        });
    }

    public void show(String conversationId) {
        // Long.valueOf throws NumberFormatException for a non-numeric id. An eventActionId of 0 is
        // passed when none is given.
        show(Long.valueOf(conversationId), 0);
    }

    public void show(String conversationId, long eventActionId) {
        show(Long.valueOf(conversationId), eventActionId);
    }
}
