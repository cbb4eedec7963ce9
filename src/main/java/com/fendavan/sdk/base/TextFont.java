package com.fendavan.sdk.base;

import java.io.Serializable;

public class TextFont implements Serializable {
    /**
     * Text size in sp.
     */
    public float size;
    /**
     * "#RRGGBB" or "#AARRGGBB", see RokoColorUtils.
     */
    public String color;
}
