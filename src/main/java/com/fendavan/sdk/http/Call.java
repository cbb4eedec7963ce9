/*
 * Holds the outcome of one HTTP request and passes it to listeners. A subclass's execute sends the
 * request. The success or failure method then stores the parsed result and notifies every callback
 * registered so far. A callback subscribed after a result is stored is answered at once instead of
 * being queued.
 */
package com.fendavan.sdk.http;

import com.fendavan.sdk.http.request.PostRequest;

import java.util.ArrayList;
import java.util.List;

public abstract class Call<SUCCESS, FAILURE> {

    /**
     * holds reference for listeners, notified once a success or failure response arrives
     */
    private List<Callback<SUCCESS, FAILURE>> callbacks;
    private FAILURE failureResponse;
    protected final PostRequest request;
    private SUCCESS successResponse;


    Call(PostRequest postRequest) {
        callbacks = new ArrayList<>();
        this.request = postRequest;
    }


    abstract void execute();

    void failure(FAILURE failureData) {
        this.failureResponse = failureData;
        for (Callback<SUCCESS, FAILURE> callback : callbacks) {
            callback.failure(failureData);
        }
    }

    public void subscribe(Callback<SUCCESS, FAILURE> callback) {
        if (callback != null) {
            // A stored success is checked first. A null result counts as no result, so the
            // callback is queued instead.
            if (successResponse != null) {
                callback.success(successResponse);
            } else if (failureResponse != null) {
                callback.failure(failureResponse);
            } else {
                callbacks.add(callback);
            }
        }
    }

    void success(SUCCESS successData) {
        this.successResponse = successData;
        for (Callback<SUCCESS, FAILURE> callback : callbacks) {
            callback.success(successData);
        }
    }
}
