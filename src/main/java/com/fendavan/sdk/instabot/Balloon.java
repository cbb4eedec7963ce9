package com.fendavan.sdk.instabot;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * One chat message, from the bot or from the user.
 */
public class Balloon {

    /**
     * The ordinal is the adapter's view type: BOT 0, USER 1.
     */
    public enum Type { BOT, USER }

    public Type type;
    public String message;
    public Drawable icon;
    public Typeface font;
    /**
     * True once the typing animation has played.
     */
    public boolean animated;

    public Balloon(Type type, String message, Drawable icon, Typeface font) {
        this.type = type;
        this.message = message;
        this.icon = icon;
        this.font = font;
    }
}
