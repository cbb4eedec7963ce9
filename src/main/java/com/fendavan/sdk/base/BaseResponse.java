package com.fendavan.sdk.base;

import java.io.Serializable;

/**
 * Every API answer carries apiStatusCode; subclasses add their own data field.
 */
public class BaseResponse implements Serializable {
    public String apiStatusCode;

    @Override
    public String toString() {
        return "apiStatusCode: " + apiStatusCode;
    }
}
