package com.fendavan.sdk.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Completes a share intent for its channel and starts it through a chooser with the given title.
 * The chooser gets FLAG_ACTIVITY_NEW_TASK, so any context can start it.
 */
public class RokoIntentUtil {

    public static void shareViaEmail(Context context, String title, Intent intent) {
        start(context, title, intent.setAction(Intent.ACTION_SEND).setType("message/rfc822"));
    }

    /**
     * SMS apps read the text from "sms_body".
     */
    public static void shareViaSms(Context context, String title, Intent intent) {
        start(context, title, intent.setAction(Intent.ACTION_SENDTO).setData(Uri.parse("smsto:")));
    }

    public static void shareViaFaceBook(Context context, String title, Intent intent, String mimeType) {
        start(context, title, intent.setAction(Intent.ACTION_SEND).setType(mimeType));
    }

    /**
     * An attached stream makes it an image share, as for Facebook.
     */
    public static void shareViaTwitter(Context context, String title, Intent intent) {
        start(context, title, intent.setAction(Intent.ACTION_SEND)
                .setType(intent.hasExtra(Intent.EXTRA_STREAM) ? "image/*" : "text/plain"));
    }

    private static void start(Context context, String title, Intent intent) {
        context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
