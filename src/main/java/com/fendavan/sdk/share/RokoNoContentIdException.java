/*
 * Unchecked exception that the share code throws when contentId is null or empty.
 */
package com.fendavan.sdk.share;

public class RokoNoContentIdException extends RuntimeException {

    public RokoNoContentIdException() {
        super();
    }

    public RokoNoContentIdException(String detailMessage) {
        super(detailMessage);
    }
}
