/*
 * Starts the SDK once per process and keeps it as a static singleton that wraps the application
 * context. The first start call does all of the setup: it builds Settings, restores a still-valid
 * stored login into them, installs the HTTP header applier and request wrapper, registers a saved
 * push token again, starts the event logger and hooks app lifecycle callbacks. On each foreground
 * a new timer pulls event actions at once and then at a fixed rate. On background that timer is
 * stopped. Other classes read the shared state through getInstance, getSettings and
 * getSharedPreferences, so start must run first.
 */
package com.fendavan.sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.account.model.LoginData;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.RokoHeadersApplier;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.RokoRequestWrapper;
import com.fendavan.sdk.push.RokoPush;
import com.fendavan.sdk.rokomobi.AppLifecycle;
import com.fendavan.sdk.rokomobi.RokoLifecycle;
import com.fendavan.sdk.rokomobi.Settings;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Basic entry point to Roko API. Initializes base parts of API. Contains basic configuration.
 */

public class RokoMobi extends ContextWrapper{
    /**
     * Preferences file "_RokoMobi", opened from the context passed to the first start call; it is
     * null until then.
     */
    private static SharedPreferences sharedPreferences;
    private static RokoMobi instance = null;
    private static Timer updateEventActionsTimer = null;

    public static boolean appActive = false;

    public Settings settings = null;

    private RokoMobi(Context context){
        super(context);
    }

    public static RokoMobi getInstance(){
        return instance;
    }

    /**
     * Before start there is no instance, so this returns Settings.EMPTY_SETTINGS instead of
     * reading the field.
     */
    public static Settings getSettings(){
        return getInstance() == null ? Settings.EMPTY_SETTINGS : getInstance().settings;
    }

    public static void start(Context context){
        start(context, null);
    }

    public static void start(Context context, CallbackStart callbackStart){
        // Only the first call does the setup. Later calls go straight to the callback, so a
        // different context or callback does not run setup again.
        if(instance == null) {
            Log.d("RokoMobi", "RokoMobi starting");
            sharedPreferences = context.getSharedPreferences("_RokoMobi", MODE_PRIVATE);
            // Keeps the application context rather than the given one, so a short-lived Activity
            // passed in is not held by the static instance.
            instance = new RokoMobi(context.getApplicationContext());
            instance.settings = new Settings(instance);
            // A login kept by an earlier run stays in force while its session is valid.
            LoginData loginData = RokoAccount.getStoredLoginData(context);
            if (loginData != null && loginData.isSessionValid()) {
                instance.settings.authSession = loginData.data.sessionKey;
                instance.settings.sessionExpirationDate = loginData.data.sessionExpirationDate;
            }

            RokoHttp.setHeadersApplier(new RokoHeadersApplier());
            RokoHttp.setRequestWrapper(new RokoRequestWrapper());

            String deviceToken = sharedPreferences.getString("deviceToken", null);
            if (deviceToken != null) {
                RokoPush.register(context, deviceToken);
            }

            RokoLogger.start(context);
            RokoLogger.addEvents(new Event("_ROKO.SDK.Init"));

            appActive = true;
            AppLifecycle.init();
            AppLifecycle.addListener(new RokoLifecycle.Callback() {
                @Override
                public void appBackground() {
                    if (updateEventActionsTimer != null) {
                        updateEventActionsTimer.cancel();
                        updateEventActionsTimer = null;
                    }
                }

                @Override
                public void appForeground() {
                    // A cancelled Timer cannot schedule again, so a new one is made each time.
                    // Cancelling the old one first stops a repeated foreground from leaving two
                    // timers running.
                    if (updateEventActionsTimer != null) {
                        updateEventActionsTimer.cancel();
                    }
                    updateEventActionsTimer = new Timer();
                    // Delay 0 makes the first update run at once on the timer's own thread. It
                    // then repeats every UPDATE_EVENT_ACTIONS_INTERVAL milliseconds until a
                    // background callback cancels it.
                    updateEventActionsTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            RokoLogger.updateEventActions();
                        }
                    }, 0, RokoLogger.UPDATE_EVENT_ACTIONS_INTERVAL);
                }
            });
            Log.i("RokoMobi", "ROKO Mobi SDK version " + Settings.sdkVersion);
        }

        // Runs on the caller's thread once setup, if any, has returned.
        if(callbackStart != null){
            callbackStart.start();
        }
    }

    public SharedPreferences getSharedPreferences(){
        return sharedPreferences;
    }

    public boolean isAppActive(){
        return appActive;
    }

    public interface CallbackStart{
        void start();
    }
}
