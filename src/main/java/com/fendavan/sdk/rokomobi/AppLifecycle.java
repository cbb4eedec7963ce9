/*
 * Counts the app's started activities with lifecycle callbacks that init registers on the
 * Application, which it gets from RokoMobi's context. The count going from 0 to 1 sets
 * RokoMobi.appActive and calls appForeground on each listener. The count going from 1 to 0 clears
 * it, fires the Instabot session end event and calls appBackground. The count and the listener
 * list are static and shared by every registration.
 */
package com.fendavan.sdk.rokomobi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.instabot.InstabotActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app's first activity starts (foreground) and when its last one
 * stops (background). A background always follows a foreground.
 */
public class AppLifecycle {
    /**
     * Iteration runs over a snapshot, so a listener may add or remove listeners from inside
     * appForeground or appBackground.
     */
    private static final List<RokoLifecycle.Callback> listeners = new CopyOnWriteArrayList<>();
    /**
     * Activities between onActivityStarted and onActivityStopped; going from activity A to B
     * starts B before A stops, so the count goes 1, 2, 1 and no background is reported.
     */
    private static int startedActivities = 0;

    public static void init() {
        Application application = (Application) RokoMobi.getInstance().getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment compares the old value, so only the start that finds the
                // count at 0 reports the foreground.
                if (startedActivities++ == 0) {
                    RokoMobi.appActive = true;
                    for (RokoLifecycle.Callback listener : listeners) {
                        listener.appForeground();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The guard keeps a stop without a counted start, such as one for an activity
                // started before init, from driving the count below zero.
                if (startedActivities > 0 && --startedActivities == 0) {
                    RokoMobi.appActive = false;
                    // The session end event fires before any listener hears of the background.
                    InstabotActivity.fireSessionEndEvent();
                    for (RokoLifecycle.Callback listener : listeners) {
                        listener.appBackground();
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void addListener(RokoLifecycle.Callback listener) {
        listeners.add(listener);
    }

    public static void removeListener(RokoLifecycle.Callback listener) {
        listeners.remove(listener);
    }
}
