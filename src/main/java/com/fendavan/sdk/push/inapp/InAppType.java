/*
 * Overlay kinds; InAppActivity.show passes one as a Serializable intent extra.
 */
package com.fendavan.sdk.push.inapp;

public enum InAppType {
    TYPE_OVERLAY, TYPE_PROMO
}
