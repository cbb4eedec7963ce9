package com.fendavan.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.instabot.Instabot;
import com.fendavan.sdk.rokomobi.AppLifecycle;
import com.fendavan.stubs.ApiStandIn;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Starts the API stand-in once per JVM and the SDK once per test, as a host app would: apiUrl and
 * apiToken in the _RokoMobi preferences, then RokoMobi.start. The SDK keeps its state in statics,
 * which outlive Robolectric's per-test application, so they are cleared first.
 */
public final class SdkTestSupport {
    private static ApiStandIn api;

    private SdkTestSupport() {
    }

    public static synchronized ApiStandIn api() {
        if (api == null) {
            api = ApiStandIn.start();
        }
        return api;
    }

    public static Application startSdk() {
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("_RokoMobi", Context.MODE_PRIVATE).edit()
                .putString("apiUrl", api().apiUrl())
                .putString("apiToken", api().apiToken())
                .commit();
        RokoLogger.TRACKING_INTERVAL = 100;
        if (getStatic(RokoLogger.class, "bgThread") == null) {
            // The logger's thread outlives each test; resetStatics may null RokoMobi.instance while it
            // sends, which would kill it for the rest of the JVM. This one restarts the loop instead.
            Runnable task = (Runnable) getStatic(RokoLogger.class, "loggerTask");
            Thread logger = new Thread(() -> {
                for (;;) {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignored) {
                            return;
                        }
                    }
                }
            });
            logger.setDaemon(true);
            setStatic(RokoLogger.class, "bgThread", logger);
            logger.start();
        }
        RokoMobi.start(app);
        return app;
    }

    public static void resetStatics() {
        // Until the new run downloads event actions, the logger's thread sends nothing: no batch to
        // the default apiUrl while there is no instance, none while start builds the settings.
        setStatic(RokoLogger.class, "firstEventsActionsDownloaded", false);
        Timer timer = (Timer) getStatic(RokoMobi.class, "updateEventActionsTimer");
        if (timer != null) {
            timer.cancel();
        }
        setStatic(RokoMobi.class, "updateEventActionsTimer", null);
        setStatic(RokoMobi.class, "instance", null);
        setStatic(AppLifecycle.class, "startedActivities", 0);
        ((List<?>) getStatic(AppLifecycle.class, "listeners")).clear();
        setStatic(RokoAccount.class, "mLoginData", null);
        Instabot.instabots.clear();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    public static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
