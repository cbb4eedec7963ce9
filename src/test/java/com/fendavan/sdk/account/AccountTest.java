/*
 * Tests registration, login, logout, stored logins and session renewal against the API server from
 * SdkTestSupport.api(). JUnit builds a new instance for each test, so each field initializer
 * resets the SDK statics and starts the SDK again. Each instance also picks a user name no earlier
 * test used on the same server. call() turns an asynchronous ResponseCallback into a plain return
 * value by running the main looper until one side of the callback answers.
 */
package com.fendavan.sdk.account;

import static com.fendavan.sdk.SdkTestSupport.api;
import static com.fendavan.sdk.SdkTestSupport.await;
import static com.fendavan.sdk.SdkTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.model.LoginData;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Clears the SDK statics and starts it, with apiUrl and apiToken in its preferences.
     */
    private final Application app = startSdk();
    /**
     * The server lives for the whole JVM, so a name that includes nanoTime keeps this test's user
     * apart from users registered by earlier tests.
     */
    private final String name = "user" + System.nanoTime();

    /** Runs an SDK call and waits for its callback; returns the answer, failing on a failure. */
    private static Response call(String what, Consumer<ResponseCallback> call) {
        // Slot 0 holds a success answer and slot 1 a failure; await stops as soon as either is
        // set.
        Response[] answer = new Response[2];
        call.accept(new ResponseCallback() {
            public void success(Response response) { answer[0] = response; }
            public void failure(Response response) { answer[1] = response; }
        });
        await(what, () -> answer[0] != null || answer[1] != null);
        // Any failure answer fails the test with the step's name.
        assertNull(what + " failed", answer[1]);
        return answer[0];
    }

    private void logIn() {
        call("register", cb -> RokoAccount.register(name, "pw", name + "@example.com", null, cb));
        call("login", cb -> RokoAccount.login(app, name, "pw", cb));
    }

    @Test
    public void registerCreatesTheUserWithoutLoggingIn() {
        call("register", cb -> RokoAccount.register(name, "pw", name + "@example.com", null, cb));
        assertEquals(name + "@example.com", api().user(name).get("email").getAsString());
        // A successful registration still leaves the SDK anonymous.
        assertTrue(RokoAccount.anonymous());
    }

    @Test
    public void loginSavesTheUserAndBindsTheAppSession() {
        logIn();
        assertFalse(RokoAccount.anonymous());
        assertEquals(name, RokoAccount.getLoginUser(app).username);
        assertTrue(api().sessionValid(RokoMobi.getSettings().authSession));
        // The application session is bound by a request after the login callback, so the test
        // waits for it rather than asserting at once.
        await("app session bound", () -> name.equals(api().userOfApplicationSession(RokoMobi.getSettings().getSessionId())));
    }

    @Test
    public void validStoredLoginSurvivesARestart() {
        logIn();
        String session = RokoMobi.getSettings().authSession;
        // A second start with the same application's preferences stands for an app restart;
        // resetStatics has cleared mLoginData, so the user below can only come from what the login
        // stored.
        startSdk();
        assertFalse(RokoAccount.anonymous());
        assertEquals(session, RokoMobi.getSettings().authSession);
        assertEquals(name, RokoAccount.getLoginUser(app).username);
    }

    @Test
    public void setUserNullLogsOut() {
        logIn();
        String session = RokoMobi.getSettings().authSession;
        RokoAccount.setUser(null);
        // setUser(null) returns before its work is done, so the test waits until the client is
        // anonymous and the server no longer accepts the old session.
        await("logged out", () -> RokoAccount.anonymous() && !api().sessionValid(session));
        startSdk();
        assertTrue(RokoAccount.anonymous());
    }

    @Test
    public void logoutRefusedByTheServerCountsAsLoggedOut() {
        logIn();
        RokoMobi.getSettings().authSession = "unknown-session";
        // The server answers 401 to the unknown session; call() fails on any failure answer, so
        // the 401 reaches the success callback, and the login is still cleared.
        assertEquals(401, call("logout", cb -> RokoAccount.logout(app, cb)).code);
        assertTrue(RokoAccount.anonymous());
    }

    @Test
    public void setUserByNameLogsInAnAnonymousUser() {
        // No registration comes first: setUser with a name alone must create the login.
        call("setUser", cb -> RokoAccount.setUser(app, name, null, null, cb));
        assertFalse(RokoAccount.anonymous());
        assertEquals(name, RokoAccount.getLoginUser(app).username);
        assertTrue(api().sessionValid(RokoMobi.getSettings().authSession));
    }

    @Test
    public void customPropertyIsSavedOnTheServer() {
        logIn();
        call("property", cb -> RokoAccount.setUserCustomProperty("favoriteColor", "green", cb));
        assertEquals("green", api().user(name).getAsJsonObject("customProperties").get("favoriteColor").getAsString());
    }

    @Test
    public void expiredSessionIsRenewedBeforeTheRequest() {
        call("register", cb -> RokoAccount.register(name, "pw", name + "@example.com", null, cb));
        // Only the login's session is short: a renewal's lasts an hour, however late it comes.
        api().setNextSessionLifetime(1000);
        // The session key is read from the login answer's own body, parsed as LoginData.
        String expired = new Gson().fromJson(call("login", cb -> RokoAccount.login(app, name, "pw", cb)).body, LoginData.class).data.sessionKey;
        // The login's own follow-up requests find the session expired and renew it first.
        await("session renewed", () -> !expired.equals(RokoMobi.getSettings().authSession)
                && api().sessionValid(RokoMobi.getSettings().authSession));
        assertEquals(name, RokoAccount.getLoginUser(app).username);
        await("app session bound", () -> name.equals(api().userOfApplicationSession(RokoMobi.getSettings().getSessionId())));
        // Every request that found the session expired renews it; let the last renewal end here.
        int[] seen = {-1};
        // The assignment inside the comparison saves the current request count after comparing it
        // to the previous poll's, so the wait ends only when two polls in a row see the same count
        // and the user is still logged in; counts -1, 12, 14, 14 end on the last poll.
        await("renewals over", () -> seen[0] == (seen[0] = api().requests().size()) && !RokoAccount.anonymous());
    }
}
