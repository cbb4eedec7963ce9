/*
 * Backs a dynamic proxy over an annotated interface, turning each interface method call into an
 * HTTP request sent through RokoHttp. On the first call to a method, its annotations and generic
 * return type are read into an HttpMethodEntity, which is cached per Method. Each call then builds
 * the URL and JSON body from the arguments, wraps them in a Call and sends at once. Replies are
 * parsed into the declared success or failure type and pushed to the Call's subscribers.
 */
package com.fendavan.sdk.http;

import android.net.Uri;

import com.google.gson.Gson;
import com.fendavan.sdk.http.annotations.Body;
import com.fendavan.sdk.http.annotations.DELETE;
import com.fendavan.sdk.http.annotations.GET;
import com.fendavan.sdk.http.annotations.POST;
import com.fendavan.sdk.http.annotations.PUT;
import com.fendavan.sdk.http.annotations.Path;
import com.fendavan.sdk.http.request.PostRequest;
import com.fendavan.sdk.http.request.RequestMethod;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ProxyHttpClient implements InvocationHandler {

    private String baseUrl;
    /**
     * Filled lazily by invoke so each Method's annotations are parsed once and reused on later
     * calls.
     */
    private Map<Method, HttpMethodEntity> methodEntityCache;

    ProxyHttpClient(String baseUrl) {
        methodEntityCache = new ConcurrentHashMap<>();
        this.baseUrl = baseUrl;
    }


    private HttpMethodEntity createMethodEntity(Method method) {

        HttpMethodEntity result = new HttpMethodEntity();
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        // The outer index is the parameter position, which is what path relations and the body
        // index refer to. If several parameters carry @Body, the last one wins.
        for (int index = 0; index < parameterAnnotations.length; index++) {
            for (int j = 0; j < parameterAnnotations[index].length; j++) {
                if (parameterAnnotations[index][j] instanceof Path) {
                    // remember which placeholder in the http method path this argument replaces
                    result.addPathRelation(index, ((Path) parameterAnnotations[index][j]).value());
                } else if (parameterAnnotations[index][j] instanceof Body) {
                    result.setBodyArgIndex(index);
                }
            }
        }

        // Only the first verb annotation found is used; without one, method stays null and the
        // entity is invalid.
        for (Annotation annotation : method.getAnnotations()) {
            if (annotation instanceof POST) {
                result.setMethod(RequestMethod.POST);
                result.setPath(((POST) annotation).value());
                break;
            } else if (annotation instanceof GET) {
                result.setMethod(RequestMethod.GET);
                result.setPath(((GET) annotation).value());
                break;
            } else if (annotation instanceof DELETE) {
                result.setMethod(RequestMethod.DELETE);
                result.setPath(((DELETE) annotation).value());
                break;
            } else if (annotation instanceof PUT) {
                result.setMethod(RequestMethod.PUT);
                result.setPath(((PUT) annotation).value());
                break;
            }
        }
        Type returnType = method.getGenericReturnType();
        // Only a return type of Call<S, F> yields response types. A raw Call or any other type
        // leaves both null, so no callback is made and invoke returns null.
        if (returnType instanceof ParameterizedType && ((ParameterizedType) returnType).getRawType() == Call.class) {
            Type[] actualTypes = ((ParameterizedType) returnType).getActualTypeArguments();
            result.setSuccessResponseClass((Class) actualTypes[0]);
            result.setFailureResponseClass((Class) actualTypes[1]);
        }

        return result;
    }

    // create request for call execution
    private PostRequest createRequest(HttpMethodEntity entity, Object[] args) {

        String path = prepareUrl(entity, args);
        // Without a body argument the request carries an empty string, still marked as JSON.
        String body = "";
        if (entity.hasBody()) {
            body = prepareBody(args[entity.getBodyArgIndex()]);
        }

        return new PostRequest(path, entity.getMethod(), null, ContentType.APPLICATION_JSON, body);
    }

    /**
     * Returns null when no response types were declared, so RokoHttp gets no callback and the Call
     * never receives a result.
     */
    private ResponseCallback createCallback(final HttpMethodEntity methodEntity, final Call call) {
        ResponseCallback result = null;
        if (methodEntity.withCallback()) {
            result = new ResponseCallback() {
                @Override
                public void failure(Response fail) {
                    call.failure(parseResponse(fail, methodEntity.getFailureResponseClass()));
                }

                @Override
                public void success(Response successResponse) {
                    call.success(parseResponse(successResponse, methodEntity.getSuccessResponseClass()));
                }
            };
        }
        return result;
    }

    /**
     * String and Response targets bypass Gson: String receives the raw body and Response the whole
     * reply, while any other class is built from the body by Gson.
     */
    private Object parseResponse(Response response, Class aClass) {
        String responseBody = response.body;
        Object result;
        if (aClass == String.class) {
            result = responseBody;
        } else if (aClass == Response.class) {
            result = response;
        } else {
            result = new Gson().fromJson(responseBody, aClass);
        }
        return result;
    }

    /**
     * A String argument is sent verbatim rather than being serialized as a quoted JSON string.
     */
    private String prepareBody(Object body) {
        String result;
        if (body instanceof String) {
            result = (String) body;
        } else {
            result = new Gson().toJson(body);
        }
        return result;
    }

    private String prepareUrl(HttpMethodEntity entity, Object[] args) {
        String path = baseUrl + entity.getPath();
        if (args != null) {
            for (int index = 0; index < args.length; index++) {
                // Argument i is applied only if parameter i had a @Path annotation; placeholders
                // with no matching argument stay in the URL unchanged.
                String partByIndex = entity.getPathPartByIndex(index);
                if (partByIndex != null) {
                    // Every occurrence is replaced; for example, "/users/{id}" with 42 becomes
                    // "/users/42". The argument is URL-encoded, so no character of it is taken as
                    // regex replacement syntax or as part of the URL's structure.
                    path = path.replaceAll("\\{" + partByIndex + "\\}",
                            Uri.encode(String.valueOf(args[index])));
                }

            }
        }
        return path;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {

        Object result;
        // Methods declared on Object, such as toString, equals and hashCode, run on this handler
        // instead of being sent over HTTP.
        if (method.getDeclaringClass() == Object.class) {
            result = method.invoke(this, args);
        } else {
            HttpMethodEntity methodEntity;
            if (methodEntityCache.containsKey(method)) {
                methodEntity = methodEntityCache.get(method);
            } else {
                methodEntity = createMethodEntity(method);
                methodEntityCache.put(method, methodEntity);
            }
            if (methodEntity.isValid()) {
                PostRequest postRequest = createRequest(methodEntity, args);
                // The anonymous Call captures methodEntity so the callback created at send time
                // parses replies into this method's types.
                Call call = new Call(postRequest) {
                    @Override
                    void execute() {
                        RokoHttp.send(request, createCallback(methodEntity, this));
                    }
                };
                // The request is sent before the Call is returned, so a reply may arrive before
                // the caller subscribes. Call stores the result, so a late subscriber is still
                // answered.
                call.execute();
                if (methodEntity.withCallback()) {
                    result = call;
                } else {
                    result = null;
                }

            } else {
                result = null;
            }
        }
        return result;
    }
}
