package com.fendavan.sdk.base;

import android.net.Uri;

/**
 * Top part of a share sheet: prompt, static text and image. The Uris are set by the app, not parsed.
 */
public class Preview {
    public String promptText;
    public TextFont promptTextFont;
    public String staticText;
    public TextFont staticTextFont;
    public boolean useStaticMode;
    public ImageFileGroup staticImageFileGroup;
    public transient Uri previewUri;
    public transient Uri fileUri;
}
