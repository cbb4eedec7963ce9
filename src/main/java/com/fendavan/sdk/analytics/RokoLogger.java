package com.fendavan.sdk.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.instabot.Instabot;
import com.fendavan.sdk.push.inapp.InAppActivity;
import com.fendavan.sdk.push.inapp.InAppType;
import com.fendavan.sdk.tools.RokoTools;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Events queue in pendingEvents and a background thread posts them as one batch. This happens
 * every TRACKING_INTERVAL, or sooner once more than MAX_EVENTS_COUNT are queued. Nothing is sent
 * until the first event-actions download has succeeded.
 */
public class RokoLogger {

    private static final String TAG = "RokoLogger";

    private static final String APP_OPEN = "appOpen";

    private static final Object mMutex = new Object();

    private static Context mContext;

    private static Thread bgThread;

    private static EventsStore eventsStore;

    private static final List<Event> pendingEvents = new ArrayList<>();

    /**
     * 5 * 1000 = 5000 ms between send attempts.
     */
    public static long TRACKING_INTERVAL = 5 * 1000;

    public static int MAX_EVENTS_COUNT = 50;

    /**
     * 15 * 60 * 1000 = 900000 ms, i.e. 15 minutes.
     */
    public static int UPDATE_EVENT_ACTIONS_INTERVAL = 15 * 60 * 1000;

    private static boolean firstEventsActionsDownloaded = false;

    private static final String KEY_PENDING_EVENTS = "_pending_events";

    private static Runnable loggerTask = new Runnable() {
        @Override
        public void run() {
            // This loop never exits. An interrupt is only printed, and sending continues.
            for (;;) {
                sendEvents();

                synchronized (mMutex) {
                    try {
                        // waiting message
                        mMutex.wait(TRACKING_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Initialize database and make default request to download actual event actions.
     * <p/>
     */
    public static void start(Context context) {
        mContext = context;

        // Init and start background thread
        if (bgThread == null) {
            bgThread = new Thread(loggerTask);
            bgThread.start();
        }

        eventsStore = new EventsStore(mContext);
        // Events that an earlier run cached unsent go back in the queue.
        for (String cached : eventsStore.getValue(KEY_PENDING_EVENTS)) {
            synchronized (pendingEvents) {
                pendingEvents.addAll(new Gson().fromJson(cached, Analytics.class).events);
            }
        }
        eventsStore.clearKey(KEY_PENDING_EVENTS);

        // call immediately
        updateEventActions();
    }

    /**
     * Send a request to get all the event actions
     */
    public static void updateEventActions() {
        String url = String.format("%s/eventactions/?applicationSessionUUID=%s&resolve=conversation,conversation.conversationTree,conversation.MessageStyle", RokoMobi.getSettings().apiUrl, RokoMobi.getSettings().getSessionId());

        RokoHttp.GET(url, null, new ResponseCallback() {
            @Override
            public void success(Response response) {
                ResponseEventActions responseEvents = new Gson().fromJson(response.body, ResponseEventActions.class);
                Log.d(TAG, "updateEventActions: " + responseEvents.data.size() + " events received");

                // A new list is filled and then replaces the settings list, so a check iterating
                // the old one is not disturbed. Instabots is emptied so it holds only
                // conversations of actions currently in range.
                List<ResponseEventActions.EventAction> eventActions = new ArrayList<>();
                Instabot.instabots.clear();

                for (ResponseEventActions.EventAction action : responseEvents.data) {
                    // Actions out of range at download time are dropped. checkEventActions checks
                    // the range again because an action can expire later.
                    if (action.isTimeInRange()) { // check time before add to list
                        eventActions.add(action);

                        // check conversations and add it to Instabot.instabot (conversations)
                        if (action.conversation != null) {

                            synchronized (RokoLogger.class) {
                                Instabot.instabots.put(action.conversation.objectId, action.conversation);

                                // show conversations on appOpen
                                if (APP_OPEN.equals(action.type)) {
                                    // appOpen conversations are shown automatically only on the
                                    // first successful download. The app must be in the foreground
                                    // and the sent limit not reached.
                                    if (!firstEventsActionsDownloaded) {
                                        if (!action.conversation.isSentLimitReached) {
                                            if (RokoTools.isAppOnForeground(RokoMobi.getInstance().getApplicationContext())) {
                                                new Instabot().show(action.conversation.objectId, action.objectId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // store the new event action list in settings, under checkEventActions' lock
                synchronized (pendingEvents) {
                    RokoMobi.getSettings().eventActionList = eventActions;
                }

                // Set only on success. While every download fails, sendEvents keeps returning
                // early and events stay queued.
                firstEventsActionsDownloaded = true;

            }

            @Override
            public void failure(Response response) {
                Log.w(TAG, "Failure [code: " + response.code + "] " + response.body);
            }
        });
    }

    /**
     * Add one event to send
     * <p/>
     * See {@link Event#Event(String)}, {@link Event#Event(String, Map)}
     */
    public static void addEvents(Event... events) {
        if (events != null) {
            addEvents(Arrays.asList(events));
        }
    }

    /**
     * Add many messages to send
     * <p/>
     * See {@link Event#Event(String)}, {@link Event#Event(String, Map)}
     */
    public static void addEvents(Collection<Event> newEvents) {
        if (newEvents != null) {
            synchronized (pendingEvents) {
                pendingEvents.addAll(newEvents);

                // Runs under the pendingEvents lock on the caller's thread. Matching happens
                // before filterInvalidEvents, so events are checked even if later dropped.
                checkEventActions(newEvents);

                // Strictly greater: the 51st queued event wakes the sender early.
                if (pendingEvents.size() > MAX_EVENTS_COUNT) {
                    // notify background thread about events
                    synchronized (mMutex) {
                        mMutex.notify();
                    }
                }
            }
        }
    }

    /**
     * Check event actions to show conversations
     * <p/>
     * See {@link ResponseEventActions.EventAction#conversation}
     */
    private static void checkEventActions(Collection<Event> newEvents) {
        if (newEvents != null) {

            List<ResponseEventActions.EventAction> eventActions = RokoMobi.getSettings().eventActionList;
            for (Event event : newEvents) {
                for (ResponseEventActions.EventAction action : eventActions) {
                    // action.eventName must be non-null here. Each matching action fires once per
                    // incoming event.
                    if (action.eventName.equals(event.name) && action.isTimeInRange()) {
                        if (action.conversation == null) {
                            // show notification or inapp
                            showEventAction(action);
                        } else {
                            // show conversation
                            if (!action.conversation.isSentLimitReached) {
                                new Instabot().show(action.conversation.objectId, action.objectId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Filter events and leave only valid events
     */
    private static void filterInvalidEvents(Collection<Event> events) {
        for (Iterator<Event> eventIterator = events.iterator(); eventIterator.hasNext(); ) {
            Event ev = eventIterator.next();
            // Events with an empty name are removed entirely. Property keys that are empty or
            // longer than 256 characters are removed from the event's own map.
            if (TextUtils.isEmpty(ev.name)) {
                eventIterator.remove();
                continue;
            }
            if (ev.properties != null) {
                for (Iterator<Map.Entry<String, Object>> propIterator = ev.properties.entrySet().iterator(); propIterator.hasNext(); ) {
                    Map.Entry<String, Object> entry = propIterator.next();
                    if (TextUtils.isEmpty(entry.getKey()) || entry.getKey().length() > 256) propIterator.remove();
                }
            }
        }
    }

    /**
     * Execute HTTP request to send all unsent events
     * <p/>
     * Called from background thread
     */
    private static void sendEvents() {
        // We have to wait while default get request will finish.
        if (!firstEventsActionsDownloaded) {
            // Events keep accumulating until the first event-actions download succeeds.
            return;
        }

        synchronized (pendingEvents) {
            filterInvalidEvents(pendingEvents);
        }

        if (pendingEvents.size() != 0) {
            // move pending events into this batch's own analytics instance
            final Analytics analytics = new Analytics();
            synchronized (pendingEvents) {
                // copy and clear pending events
                List<Event> tempEvents = new ArrayList<>(pendingEvents);
                pendingEvents.clear();

                // The callbacks below read this batch, even when a later one is sent before they run.
                analytics.events = tempEvents;
            }

            // update session id
            analytics.applicationSessionUUID = RokoMobi.getSettings().getSessionId();


            String url = RokoMobi.getSettings().apiUrl + "/events";
            RokoHttp.POST(url, new HashMap<>(), new Gson().toJson(analytics), new ResponseCallback() {
                @Override
                public void success(Response response) {
                    // Only code 200 clears the batch.
                    if (response.code == HttpURLConnection.HTTP_OK) {
                        Log.i(TAG, "Sent events" + "\n" + new Gson().toJson(analytics));
                        // clear copy of events, and the cached copy of any earlier failure
                        analytics.events.clear();
                        eventsStore.clearKey(KEY_PENDING_EVENTS);
                    }
                }

                @Override
                public void failure(Response response) {
                    Log.e(TAG, "Error " + response.code + " " + response.body);
                    // A 4xx answer means the server rejected the batch, so it is discarded rather
                    // than retried. Other failures keep it for re-sending.
                    if (response.code >= 400 && response.code < 500) {
                        // Remove wrong events from analytics object
                        analytics.events.clear();
                    }
                    synchronized (pendingEvents) {
                        // re-add removed events to pending events
                        pendingEvents.addAll(0, analytics.events);
                    }

                    // Cache events
                    cache(analytics);
                }
            });
        }

    }

    /**
     * Cache unsent events
     */
    private static void cache(Analytics analytics) {
        // Keeps exactly one cached snapshot: the old row is removed before the new one is written.
        // After a 4xx the snapshot holds an empty event list.
        eventsStore.clearKey(KEY_PENDING_EVENTS);
        String json = new Gson().toJson(analytics);
        eventsStore.addEntry(KEY_PENDING_EVENTS, json);
    }

    private static void showEventAction(final ResponseEventActions.EventAction action) {
        // When notification is null, promoCampaign is used instead, so one of the two must be set.
        long objectId = action.notification == null ? action.promoCampaign.objectId : action.notification.objectId;
        String url = String.format(Locale.getDefault(), "%s/notifications/%d", RokoMobi.getSettings().apiUrl, objectId);

        RokoHttp.GET(url, new ResponseCallback() {
            @Override
            public void success(Response response) {
                ResponseNotification notification = new Gson().fromJson(response.body, ResponseNotification.class);
                Log.d(TAG, "showEventAction" + "\n" + response.body);
                try {
                    // The action's own type picks the display: overlay if it came from a
                    // notification, promo otherwise. Errors here are only logged.
                    if (notification.data.overlay != null) {
                        if (action.notification != null) {
                            InAppActivity.show(mContext, String.valueOf(notification.data.overlay.objectId), InAppType.TYPE_OVERLAY);
                        } else {
                            InAppActivity.show(mContext, String.valueOf(notification.data.overlay.objectId), InAppType.TYPE_PROMO);
                        }
                    }
                } catch (Exception e) {
                    Log.e("showEventAction", "Exception: " + e.getMessage());
                }
            }

            @Override
            public void failure(Response response) {
                Log.w(TAG, "Failure [code: " + response.code + "] " + response.body);
            }
        });
    }
}
