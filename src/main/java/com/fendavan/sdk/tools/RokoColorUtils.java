package com.fendavan.sdk.tools;

import android.graphics.Color;

public class RokoColorUtils {
    /**
     * Used for a missing or unreadable colour.
     */
    public static final int FALLBACK_COLOR = Color.GRAY;

    /**
     * Parses "#RRGGBB" or "#AARRGGBB"; null or a bad value gives FALLBACK_COLOR.
     */
    public static int getColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return FALLBACK_COLOR;
        }
    }
}
