package com.fendavan.sdk.push.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the platform's push service for a registration id; the answer comes back to
 * GCMBaseIntentService as a registration intent.
 */
public class GCMRegistrar {

    private static final String PREFERENCES = "_RokoMobi";
    private static final String REGISTERED_ON_SERVER = "registeredOnServer";

    public static void register(Context context, String senderId) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(REGISTERED_ON_SERVER, flag).apply();
    }
}
