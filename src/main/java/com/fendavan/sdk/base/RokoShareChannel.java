package com.fendavan.sdk.base;

import android.graphics.drawable.Drawable;

import com.fendavan.sdk.share.RokoShareChannelType;

import java.io.Serializable;

/**
 * One channel of a share scheme; name is its type string, such as "email".
 */
public class RokoShareChannel implements Serializable {
    public String name;
    public boolean enabled;
    public boolean isSubjectFromSource;
    public String subjectText;
    public String headerText;
    public String bodyText;
    public String footerText;
    /**
     * Set by the app, not parsed; it takes precedence over imageFileGroup.
     */
    public transient Drawable imageDrawable;
    public ImageFileGroup imageFileGroup;

    public RokoShareChannelType getChannelType() {
        return RokoShareChannelType.getByString(name);
    }
}
