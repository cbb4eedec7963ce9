/*
 * Every verb helper builds a PostRequest and funnels it into send, which may hand a runnable to
 * the request wrapper. When that runnable runs, headers are applied and the request is queued on a
 * shared thread pool. There execute performs one blocking HttpURLConnection exchange, and deliver
 * posts the result to the main looper. The applier and wrapper are static and shared by all
 * requests, so replacing either one affects every later call. client takes a different path: it
 * returns a dynamic proxy whose calls go through ProxyHttpClient.
 */
package com.fendavan.sdk.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fendavan.sdk.http.request.PostRequest;
import com.fendavan.sdk.http.request.Request;
import com.fendavan.sdk.http.request.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the SDK's HTTP requests off the caller's thread and hands each answer to its callback on
 * the main thread: a 2xx answer to success, any other answer or an I/O error to failure (an I/O
 * error as Response.NO_ANSWER with no body).
 */
public class RokoHttp {

    /**
     * A cached pool reuses an idle thread or creates a new one per request, so requests run
     * concurrently and can finish in any order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Null until setHeadersApplier is called; while null, send adds no headers at all.
     */
    private static RokoHeadersApplier headersApplier;
    /**
     * Setting this to null makes send run every request unwrapped.
     */
    private static DefaultRequestWrapper requestWrapper = new DefaultRequestWrapper();

    public static void setHeadersApplier(RokoHeadersApplier applier) {
        headersApplier = applier;
    }

    public static void setRequestWrapper(DefaultRequestWrapper wrapper) {
        requestWrapper = wrapper;
    }

    /**
     * A proxy whose annotated methods send their request through ProxyHttpClient.
     */
    @SuppressWarnings("unchecked")
    public static <T> T client(String baseUrl, Class<T> api) {
        // Proxies exactly the one interface api, using its class loader; each proxy gets its own
        // ProxyHttpClient bound to baseUrl.
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class[]{api}, new ProxyHttpClient(baseUrl));
    }

    public static void GET(String url, ResponseCallback callback) {
        GET(url, null, callback);
    }

    public static void GET(String url, Map<String, String> headers, ResponseCallback callback) {
        // Even if a body were present, execute never writes one for GET.
        send(new PostRequest(url, RequestMethod.GET, headers), callback);
    }

    public static void POST(String url, Map<String, String> headers, String body) {
        // With a null callback, deliver drops the answer, failures included.
        POST(url, headers, body, null);
    }

    public static void POST(String url, Map<String, String> headers, String body, ResponseCallback callback) {
        POST(url, headers, body, callback, true);
    }

    /**
     * @param wrapped false sends the request without the request wrapper's session check
     */
    public static void POST(String url, Map<String, String> headers, String body, ResponseCallback callback, boolean wrapped) {
        send(new PostRequest(url, RequestMethod.POST, headers, ContentType.APPLICATION_JSON, body), callback, wrapped);
    }

    public static void PUT(String url, Map<String, String> headers, String body, ResponseCallback callback) {
        send(new PostRequest(url, RequestMethod.PUT, headers, ContentType.APPLICATION_JSON, body), callback);
    }

    public static void DELETE(String url, Map<String, String> headers, ResponseCallback callback) {
        send(new PostRequest(url, RequestMethod.DELETE, headers), callback);
    }

    public static void send(PostRequest request, ResponseCallback callback) {
        send(request, callback, true);
    }

    /**
     * The wrapper receives sending and decides when it runs; the default runs it at once on the
     * caller's thread. sending only applies headers and queues work, so no caller blocks on the
     * network.
     */
    private static void send(final PostRequest request, final ResponseCallback callback, boolean wrapped) {
        Runnable sending = new Runnable() {
            @Override
            public void run() {
                // Headers are read when the request goes out, so a session renewed by the
                // wrapper is the one sent.
                if (headersApplier != null) {
                    headersApplier.apply(request);
                }
                // Always handed to the pool, so network I/O never runs on the thread that ran
                // sending.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        deliver(execute(request), callback);
                    }
                });
            }
        };
        // wrapped is false only through the five-argument POST; such a request skips the wrapper
        // but still gets headers.
        if (wrapped && requestWrapper != null) {
            requestWrapper.wrap(request, sending);
        } else {
            sending.run();
        }
    }

    private static Response execute(PostRequest request) {
        HttpURLConnection connection = null;
        try {
            // Any IOException from connecting, writing or reading becomes a NO_ANSWER response
            // below; finally disconnects in both outcomes.
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod(request.method.name());
            // Headers are set in map order; setRequestProperty replaces by key, so the
            // Content-Type set below overrides one set here.
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A body is written only for non-GET methods. A null contentType falls back to JSON,
            // and the declared charset matches the UTF-8 bytes written.
            if (request.body != null && request.method != RequestMethod.GET) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", (request.contentType == null ? ContentType.APPLICATION_JSON : request.contentType).value + "; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(request.body.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode blocks until the status line arrives. For 400 and up, such as 404,
            // the body comes from the error stream, which can be null and then yields a null body.
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Response(code, in == null ? null : read(in));
        } catch (IOException e) {
            Log.w("RokoHttp", "no answer from " + request.url, e);
            // deliver sends code -1 to failure, because -1/100 is 0 in integer division.
            return new Response(Response.NO_ANSWER, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KB chunks until end of stream. The whole body is held in memory and decoded
        // as UTF-8, whatever charset the server declared.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    private static void deliver(final Response response, final ResponseCallback callback) {
        // Without a callback nothing is posted to the main looper.
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Integer division keeps the hundreds digit: 204/100 is 2, so success; 302/100 is
                // 3 and 404/100 is 4, so failure.
                if (response.code / 100 == 2) {
                    callback.success(response);
                } else {
                    callback.failure(response);
                }
            }
        });
    }

    /**
     * Runs each request as it is; RokoRequestWrapper adds the session check.
     */
    public static class DefaultRequestWrapper {
        /**
         * Runs the request synchronously on whichever thread called send.
         */
        public void wrap(Request request, Runnable runnable) {
            runnable.run();
        }
    }
}
