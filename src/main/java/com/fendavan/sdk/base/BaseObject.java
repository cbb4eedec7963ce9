package com.fendavan.sdk.base;

import java.io.Serializable;

/**
 * Any object the API identifies by its objectId.
 */
public class BaseObject implements Serializable {
    public long objectId;

    @Override
    public String toString() {
        return "objectId: " + objectId;
    }
}
