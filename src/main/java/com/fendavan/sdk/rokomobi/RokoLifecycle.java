/*
 * Registers a foreground and background callback with AppLifecycle on add, and delCallback removes
 * that same callback again.
 */
package com.fendavan.sdk.rokomobi;

@SuppressWarnings("WeakerAccess,unused")
public class RokoLifecycle {
    private static final String TAG = "RokoLifecycle";
    private Callback cb;

    public static RokoLifecycle add(Callback cb) {
        return new RokoLifecycle(cb);
    }

    private RokoLifecycle(Callback cb) {
        this.cb = cb;
        AppLifecycle.addListener(this.cb);
    }

    public void delCallback() {
        AppLifecycle.removeListener(cb);
    }

    public interface Callback {
        void appForeground();
        void appBackground();
    }
}
