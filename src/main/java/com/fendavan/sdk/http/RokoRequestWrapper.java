/*
 * Wraps outgoing requests so that each one first passes a user-session check before it is handed
 * on to the parent wrapper. A session that is absent or not yet near expiry lets the request
 * through at once. Otherwise the user is logged out and logged in again under the last user name,
 * and only then is the request sent. Two endpoints skip the check entirely.
 */
package com.fendavan.sdk.http;

import android.support.annotation.NonNull;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.http.request.RequestMethod;
import com.fendavan.sdk.tools.RokoTimeTools;

public class RokoRequestWrapper extends RokoHttp.DefaultRequestWrapper{

    @Override
    public void wrap(final com.fendavan.sdk.http.request.Request request, final Runnable runnable) {

        // A DELETE ending in /usersession and the POST to the referral setUserCmd endpoint skip
        // the session check and go straight to the parent wrapper.
        if (    request.method == RequestMethod.DELETE && request.url.endsWith("/usersession")   ||
                request.method == RequestMethod.POST   && request.url.endsWith("/usersession/setUserCmd?resolve=referralProgram")    )
        {
            super.wrap(request, runnable);
            return;
        }

        checkSession(new CheckSessionCallback() {
            @Override
            public void done() {
                RokoRequestWrapper.super.wrap(request, runnable);
            }
        });
    }

    void checkSession(@NonNull final CheckSessionCallback cb) {
        // With no stored session there is nothing to renew, so the request proceeds.
        if (RokoMobi.getSettings().authSession == null) {
            cb.done();
            return;
        }

        // The session counts as expired 5 seconds early. For example, if the expiry parses to
        // 100000 ms, a check at 94000 proceeds, while a check at 96000 triggers re-login.
        long expTimeMillis = RokoTimeTools.parseTZ(RokoMobi.getSettings().sessionExpirationDate) - 5000;

        // Integer division gives whole seconds, and the value is negative once the margin has
        // passed.
        Log.i("RokoRequestWrapper", "### User session expires after " + (expTimeMillis - System.currentTimeMillis()) / 1000 + " seconds");

        if (expTimeMillis > System.currentTimeMillis()) {
            cb.done();
            return;
        }

        // The callback runs only after both logout and setUser succeed. If either fails, the
        // failure is only logged, cb.done is never called, and the wrapped request is not sent.
        RokoAccount.logout(RokoMobi.getInstance().getApplicationContext(), new ResponseCallback() {
            public void failure(Response res) {Log.e("RokoRequestWrapper", "ReLogin User failure, code: " + res.code);}
            public void success(Response res) {
                RokoAccount.setUser(RokoMobi.getInstance().getApplicationContext(), RokoAccount.getLastUserName(), null, null, new ResponseCallback() {
                    public void failure(Response res) {Log.e("RokoRequestWrapper", "setUser failure, code: " + res.code);}
                    public void success(Response res) {
                        cb.done();
                    }
                });
            }
        });
    }

    interface CheckSessionCallback {void done();}
}
