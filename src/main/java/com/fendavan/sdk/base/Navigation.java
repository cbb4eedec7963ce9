package com.fendavan.sdk.base;

import android.graphics.drawable.Drawable;

/**
 * Close and done buttons of a share sheet, each shown as text or as an image.
 */
public class Navigation {
    public boolean closeButtonEnabled;
    public boolean useTextForCloseButton;
    public String closeButtonText;
    public TextFont closeButtonTextFont;
    /**
     * Set by the app, not parsed; it takes precedence over closeButtonImageFileGroup.
     */
    public transient Drawable closeButtonDrawable;
    public ImageFileGroup closeButtonImageFileGroup;
    public boolean doneButtonEnabled;
    public boolean useTextForDoneButton;
    public String doneButtonText;
    public TextFont doneButtonTextFont;
    public ImageFileGroup doneButtonImageFileGroup;
}
