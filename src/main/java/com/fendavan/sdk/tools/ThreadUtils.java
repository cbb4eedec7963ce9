package com.fendavan.sdk.tools;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    public static void runOnBackground(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Posts to the main looper, so it works from any thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
