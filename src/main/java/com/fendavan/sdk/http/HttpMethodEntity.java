/*
 * Describes how one annotated interface method maps to an HTTP call. It records the verb and path
 * template, which argument indexes fill which path placeholders, which argument is the body, and
 * the types to parse replies into. ProxyHttpClient builds one per method, caches it, and reads it
 * on every invocation.
 */
package com.fendavan.sdk.http;

import android.util.SparseArray;

import com.fendavan.sdk.http.request.RequestMethod;

public class HttpMethodEntity {

    private RequestMethod method;
    private String path;
    private SparseArray<String> pathPartsForReplacing;
    /**
     * -1 is the sentinel for "no body argument"; hasBody tests for it.
     */
    private int bodyArgIndex = -1;
    private Class successResponseClass;
    private Class failureResponseClass;

    public HttpMethodEntity() {
        this.pathPartsForReplacing = new SparseArray<>();
    }

    public void setMethod(RequestMethod method) {
        this.method = method;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void addPathRelation(int argIndex, String pathPart) {
        pathPartsForReplacing.put(argIndex, pathPart);
    }

    public void setBodyArgIndex(int bodyArgIndex) {
        this.bodyArgIndex = bodyArgIndex;
    }

    public boolean hasBody() {
        return bodyArgIndex != -1;
    }

    /**
     * Both types are set only when the method returns a parameterized Call. This check decides
     * whether replies are parsed and a Call is returned.
     */
    public boolean withCallback() {
        return failureResponseClass != null && successResponseClass != null;
    }

    public int getBodyArgIndex() {
        return bodyArgIndex;
    }

    public String getPathPartByIndex(int argIndex) {
        return pathPartsForReplacing.get(argIndex);
    }

    public void setSuccessResponseClass(Class successResponseClass) {
        this.successResponseClass = successResponseClass;
    }

    public void setFailureResponseClass(Class failureResponseClass) {
        this.failureResponseClass = failureResponseClass;
    }

    public Class getSuccessResponseClass() {
        return successResponseClass;
    }

    public Class getFailureResponseClass() {
        return failureResponseClass;
    }

    public String getPath() {
        return path;
    }

    public RequestMethod getMethod() {

        return method;
    }

    /**
     * Without a verb annotation the entity is invalid, and the proxy sends nothing and returns
     * null.
     */
    public boolean isValid() {
        return method != null;
    }
}
