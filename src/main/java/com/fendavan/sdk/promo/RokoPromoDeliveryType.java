package com.fendavan.sdk.promo;

/**
 * How the used promo code reached the user. Logged by ordinal, so new values go last.
 */
public enum RokoPromoDeliveryType {
    UNKNOWN,
    PUSH,
    DEEP_LINK,
    IN_APP
}
