/*
 * Tests RokoHttp requests, clients built from annotated interfaces, failure on an unreachable
 * server, and ImageDownloadManager. answer() builds a java.lang.reflect.Proxy for any SDK callback
 * interface. It records the first call's method name and first argument, and runs the main looper
 * until that call comes. succeed() and failure() check which method that was. sent() lists the
 * server's recorded requests for one method and path.
 */
package com.fendavan.sdk.http;

import static com.fendavan.sdk.SdkTestSupport.api;
import static com.fendavan.sdk.SdkTestSupport.await;
import static com.fendavan.sdk.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.http.annotations.Body;
import com.fendavan.sdk.http.annotations.GET;
import com.fendavan.sdk.http.annotations.POST;
import com.fendavan.sdk.http.annotations.Path;
import com.fendavan.sdk.promo.RokoPromo;
import com.fendavan.sdk.referrals.ResponseDiscount;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    /** Runs call with a callback of the given SDK interface; returns {"success" or "failure", value}. */
    public static <T> Object[] answer(Class<T> type, Consumer<T> call) {
        Object[] got = new Object[2];
        // Methods declared by Object, such as equals, hashCode and toString, are sent to the got
        // array, so the proxy behaves like an ordinary object in the SDK's collections and logs.
        call.accept(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.invoke(got, a);
            }
            // The value is stored before the method name because await's condition looks only at
            // the name.
            got[1] = a[0];
            got[0] = m.getName();
            return null;
        })));
        await(type.getSimpleName(), () -> got[0] != null);
        return got;
    }

    public static <T> Object succeed(Class<T> type, Consumer<T> call) {
        Object[] got = answer(type, call);
        // Any callback method other than one named success fails the test and shows the argument
        // it received.
        if (!"success".equals(got[0])) {
            fail(type.getSimpleName() + " failed: " + got[1]);
        }
        return got[1];
    }

    public static <T> Object failure(Class<T> type, Consumer<T> call) {
        Object[] got = answer(type, call);
        assertEquals("failure", got[0]);
        return got[1];
    }

    public static void registerAndLogin(Context ctx, String name, String referralCode) {
        succeed(ResponseCallback.class, cb -> RokoAccount.register(name, "pw", null, referralCode, cb));
        login(ctx, name, "pw");
    }

    public static void login(Context ctx, String name, String password) {
        succeed(ResponseCallback.class, cb -> RokoAccount.login(ctx, name, password, cb));
    }

    /** The stand-in's record of the requests to path since the from-th one. */
    public static List<JsonObject> sent(int from, String method, String path) {
        List<JsonObject> all = api().requests();
        // Math.min keeps a from beyond the list's end from throwing; it yields an empty list
        // instead.
        return all.subList(Math.min(from, all.size()), all.size()).stream()
                .filter(r -> r.get("method").getAsString().equals(method) && r.get("path").getAsString().equals("/v1" + path))
                .collect(Collectors.toList());
    }

    @Test
    public void loginSendsTheTokenThenTheSessionOnTheNextRequest() {
        Application app = startSdk();
        int from = api().requests().size();
        registerAndLogin(app, "http" + System.nanoTime(), null);
        String session = RokoMobi.getSettings().authSession;
        assertTrue(api().sessionValid(session));
        JsonObject login = sent(from, "POST", "/usersession").get(0);
        assertEquals(api().apiToken(), login.get("apiToken").getAsString());
        // The login request carries the app's apiToken with a JSON null session key, and the bind
        // request after it carries the new session.
        assertTrue(login.get("sessionKey").isJsonNull());
        // The bind request follows the login's callback, so the test waits for it to be recorded.
        await("bind", () -> !sent(from, "POST", "/usersession/actions/bindApplicationSession").isEmpty());
        JsonObject bind = sent(from, "POST", "/usersession/actions/bindApplicationSession").get(0);
        assertEquals(session, bind.get("sessionKey").getAsString());
        assertEquals(api().apiToken(), bind.get("apiToken").getAsString());
    }

    interface Api {
        @GET("/referrals/referralCodes/{code}")
        Call<ResponseDiscount, Response> discount(@Path("code") String code);

        @POST("/deeplinking/links/generateLinkCmd")
        Call<Map, Response> link(@Body Map<String, String> body);
    }

    @Test
    public void proxyClientParsesReplaysLateSubscribersFailsOn404AndSendsBodyAsJson() {
        startSdk();
        Api client = RokoHttp.client(api().apiUrl(), Api.class);
        Call<ResponseDiscount, Response> call = client.discount("AMB1001");
        ResponseDiscount discount = (ResponseDiscount) succeed(Callback.class, call::subscribe);
        // The server's data for code AMB1001 names referrer user 1001.
        assertEquals(1001, discount.data.referrerUser.objectId);
        // subscribed after the answer arrived: handed the same answer at once
        Object[] late = new Object[1];
        call.subscribe(new Callback<ResponseDiscount, Response>() {
            public void success(ResponseDiscount d) { late[0] = d; }
            public void failure(Response r) { late[0] = r; }
        });
        // No await: a subscriber added after the answer arrived gets the very same parsed object
        // during subscribe.
        assertSame(discount, late[0]);
        // An unknown code is answered 404, which reaches failure as a Response.
        assertEquals(404, ((Response) failure(Callback.class, client.discount("NOPE")::subscribe)).code);

        int from = api().requests().size();
        Map<?, ?> link = (Map<?, ?>) succeed(Callback.class, client.link(Collections.singletonMap("linkType", "share"))::subscribe);
        assertEquals("share", ((Map<?, ?>) link.get("data")).get("linkType"));
        String body = sent(from, "POST", "/deeplinking/links/generateLinkCmd").get(0).get("body").getAsString();
        assertEquals("share", JsonParser.parseString(body).getAsJsonObject().get("linkType").getAsString());
    }

    @Test
    public void unreachableServerEndsInFailure() throws Exception {
        startSdk();
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 gets a free port, and closing the socket right away leaves nothing listening
            // on it, so the connection is refused.
            port = closed.getLocalPort();
        }
        RokoMobi.getSettings().apiUrl = "http://127.0.0.1:" + port + "/v1";
        Response response = (Response) failure(ResponseCallback.class,
                cb -> RokoHttp.GET(RokoMobi.getSettings().apiUrl + "/promo/campaigns/501", cb));
        // A request that got no answer fails with the NO_ANSWER code and a null body.
        assertEquals(Response.NO_ANSWER, response.code);
        assertNull(response.body);
        // A failure branch that parses the body gets null, and its callback is called.
        assertNull(failure(RokoPromo.CallbackDiscountLoaded.class, cb -> RokoPromo.loadPromoDiscountWithPromoCode("SPRING10", cb)));
    }

    @Test
    public void loadImageShowsTwoBitmapsLoadedAtOnceAndClosesItsConnections() throws Exception {
        Application app = startSdk();
        // The image file is read from a path relative to the test's working directory.
        byte[] png = Files.readAllBytes(Paths.get("stubs/img/sticker-sun.png"));
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            ImageView first = new ImageView(app), second = new ImageView(app);
            // The first download waits for this server, so the second is queued behind it.
            new ImageDownloadManager().loadImage("http://127.0.0.1:" + server.getLocalPort() + "/a.png", first);
            // The second image comes from the API server, with the /v1 path swapped for the image
            // path.
            new ImageDownloadManager().loadImage(api().apiUrl().replace("/v1", "/img/sticker-sun.png"), second);
            for (int i = 0; i < 2; i++) { // the size read, then the pixel read
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(5000);
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads request header lines until the blank line that ends them.
                    while (!request.readLine().isEmpty()) {
                    }
                    // Connection: close and the exact Content-Length let the client read the whole
                    // image and then close.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: "
                            + png.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    socket.getOutputStream().write(png);
                    // read returns -1 only once the client has closed its end; the five-second
                    // socket timeout ends the wait with an exception if it never does.
                    assertEquals("connection closed by the client", -1, request.read());
                }
            }
            // Both views must end up showing a bitmap, including the one whose download was queued
            // behind the slow server.
            await("bitmaps", () -> first.getDrawable() != null && second.getDrawable() != null);
            assertTrue(((BitmapDrawable) second.getDrawable()).getBitmap().getWidth() > 0);
        }
    }
}
