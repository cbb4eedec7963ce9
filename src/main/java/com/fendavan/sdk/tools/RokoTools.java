package com.fendavan.sdk.tools;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;

import com.fendavan.sdk.RokoMobi;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

public class RokoTools {

    /**
     * True when this app's process is running in the foreground.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && context.getPackageName().equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The device id that Settings creates once and keeps.
     */
    public static String getDeviceId(Context context) {
        return RokoMobi.getSettings().getDeviceId();
    }

    /**
     * Now, in the API's date format (UTC).
     */
    public static String currentTimeISO() {
        return RokoTimeTools.utcFormat(RokoTimeTools.ISO_FORMAT).format(new Date());
    }

    public static boolean hasReadContactsPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The image at uri cropped and scaled to width x height; null when it cannot be read.
     */
    public static Bitmap createImageThumb(Uri uri, int width, int height, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeStream(in), width, height);
        } catch (Exception e) {
            return null;
        }
    }
}
