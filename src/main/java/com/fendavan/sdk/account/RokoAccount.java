/*
 * Manages the user session against the Roko API. Each public action builds a JSON body, sends it
 * through RokoHttp under Settings.apiUrl and reports the outcome through an optional
 * ResponseCallback. Login state lives in three places that saveLoginData keeps in step: the static
 * mLoginData, the authSession and expiration fields of Settings, and the "loginData" entry of the
 * "_ROKO_ACCOUNT" preferences. getLoginUser prefers the in-memory copy and falls back to
 * preferences. After login or setUser succeeds, the session is stored first and then
 * bindApplicationSession sends the application session id, which is renewed when the user name
 * changed. Several methods call RokoMobi.getInstance(), so RokoMobi.start must have run.
 */
package com.fendavan.sdk.account;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.model.LoginData;
import com.fendavan.sdk.account.model.User;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Roko account provide tools for manage user data
 */

public class RokoAccount {
    private static final String TAG = "RokoAccount";

    /**
     * In-memory login data. It is null after clearLoginData or before any login in this process,
     * and then readers go to preferences.
     */
    static LoginData mLoginData;

    /**
     * User logged?
     * This mean that authSession present or not.
     * @return true, if authSession is absent
     */
    public static Boolean anonymous(){
        // Only the presence of authSession counts here; its expiration date is not checked.
        return RokoMobi.getSettings() == null
                || RokoMobi.getSettings().authSession == null;
    }

    public static void bindApplicationSession(Context context, final ResponseCallback callback){

        String url = RokoMobi.getSettings().apiUrl + "/usersession/actions/bindApplicationSession";

        HashMap<String, String> headers = new HashMap<>();
        JSONObject jsonObject = new JSONObject();

        // a different user than before gets a new session id
        if(lastName != null && !lastName.equals(getLastUserName())){
            // setUser captures lastName before its request, and saveLoginData has replaced the
            // stored user since then. So userA before and userB now gives a new session id, while
            // a null lastName, as after login alone, keeps the old one.
            RokoMobi.getSettings().setSessionId();
        }

        try {
            jsonObject.put("applicationSessionUUID", RokoMobi.getSettings().getSessionId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RokoHttp.POST(url, headers, jsonObject.toString(), new ResponseCallback() {
            @Override
            public void success(Response response) {

            }

            @Override
            public void failure(Response response) {

            }
        });
    }

    /**
     * Clears memory and settings, and ends the stored session; the stored user stays in
     * preferences, so getLoginUser can still return the previous user afterwards.
     */
    static void clearLoginData(Context context){
        mLoginData = null;
        // With mLoginData gone, later getLoginUser calls read the user back from preferences.
        RokoMobi.getSettings().authSession = null;
        // The record is written back with the same user, so getLoginUser keeps working, and
        // isSessionValid returns false for the blanked key.
        LoginData stored = getStoredLoginData(context);
        if (stored != null && stored.data != null) {
            // A later start must not take the ended session back.
            stored.data.sessionKey = null;
            context.getSharedPreferences("_ROKO_ACCOUNT", Context.MODE_PRIVATE).edit()
                    .putString("loginData", new Gson().toJson(stored)).apply();
        }
    }

    /**
     * User name recorded by setUser just before its request, so bindApplicationSession can compare
     * it against the user stored afterwards.
     */
    private static String lastName = null;
    public static String getLastUserName(){
        // Throws if RokoMobi.start has not run, since getInstance() is then null.
        User user = getLoginUser(RokoMobi.getInstance().getApplicationContext());
        return user == null ? null : user.username;
    }

    public static User getLoginUser(Context context){
        // The in-memory copy wins, so a user object changed here, for example by setUser or
        // setUserCustomProperty, is what callers see until the data is cleared or the process
        // ends.
        if(mLoginData != null) {
            return mLoginData.data.user;
        }

        // A stored value that is missing, parses to null or has no data yields null rather than
        // throwing.
        LoginData ld = getStoredLoginData(context);
        return ld == null || ld.data == null ? null : ld.data.user;
    }

    /**
     * The login data that saveLoginData kept in preferences, or null.
     */
    public static LoginData getStoredLoginData(Context context){
        // When no entry exists, getString hands Gson a null string and Gson returns null.
        return new Gson().fromJson(context.getSharedPreferences("_ROKO_ACCOUNT", Context.MODE_PRIVATE)
                .getString("loginData", null), LoginData.class);
    }
    
    public static void  login(final Context ctx, String username, String password, final ResponseCallback callback){
        String url = RokoMobi.getSettings().apiUrl + "/usersession";

        HashMap<String, String> headers = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("login", username);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RokoHttp.POST(url, headers, jsonObject.toString(), new ResponseCallback() {
            @Override
            public void success(Response response) {
                Log.i(TAG, "Login success: " + response.body);
                RokoLogger.addEvents(new Event("_ROKO.UserLogin"));

                // The whole response body is read as LoginData. Its data must be present, because
                // saveLoginData reads data.sessionKey from it.
                LoginData ld = new Gson().fromJson(response.body, LoginData.class);
                RokoAccount.saveLoginData(ctx, ld);
                
                // Runs after saveLoginData, so the stored user it compares lastName against is
                // already the new one.
                bindApplicationSession(ctx, null);
                RokoLogger.updateEventActions();
                if(callback != null){
                    callback.success(response);
                }
            }

            @Override
            public void failure(Response response) {
                if(callback != null){
                    callback.failure(response);
                }
            }
        });
    }

    /**
     * Logout from server
     * @param ctx
     * @param callback
     */
    public static void logout(final Context ctx, final ResponseCallback callback){
        String url = RokoMobi.getSettings().apiUrl + "/usersession";

        HashMap<String, String> headers = new HashMap<>();
        RokoHttp.DELETE(url, headers, new ResponseCallback() {
            @Override
            public void success(Response response) {
                // A success without a body clears nothing and calls no callback.
                if(response != null && response.body != null){
                    clearLoginData(ctx);
                    RokoLogger.addEvents(new Event("_ROKO.Inactive User"));
                    RokoLogger.updateEventActions();
                    if(callback != null){
                        callback.success(response);
                    }
                }
            }

            @Override
            public void failure(Response response) {
                // Integer division gives the class of the code, e.g. 401/100 = 4. Any 4xx is
                // handled like a completed logout: local data is cleared and the caller sees
                // success. Other codes, such as 500, leave the login in place and report failure.
                if(response.code/100 == 4){
                    // 4xx error response codes
                    clearLoginData(ctx);
                    RokoLogger.addEvents(new Event("_ROKO.Inactive User"));
                    RokoLogger.updateEventActions();
                    if(callback != null){
                        callback.success(response);
                    }
                }else if(callback != null){
                    callback.failure(response);
                }
            }
        });
    }

    /**
     * Register new user on server
     * @param username user login
     * @param password user password
     * @param email user email
     * @param referralCode user referral code
     * @param callback caller for response
     */
    public static void register(
            String username,
            String password,
            String email,
            String referralCode,
            final ResponseCallback callback
    ){
        String url = RokoMobi.getSettings().apiUrl + "/users/actions/register";

        HashMap<String, String> headers = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            jsonObject.put("email", email);
            // JSONObject.put with a null value removes the key, so a null email or referral code
            // is left out of the body.
            jsonObject.put("referralCode", referralCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RokoHttp.POST(url, headers, jsonObject.toString(), new ResponseCallback() {
            @Override
            public void success(Response response) {
                // Only event actions are refreshed here; registering stores no session and does
                // not log the user in.
                RokoLogger.updateEventActions();
                if(callback != null){
                    callback.success(response);
                }
            }

            @Override
            public void failure(Response response) {
                Log.i(TAG, "Register failure: " + response.code);
                if(callback != null){
                    callback.failure(response);
                }
            }
        });
    }

    /**
     * Save login data to shared preferences and current instance
     * If provide loginData == null, when logout
     * @param context context
     * @param loginData login data, session key, user. if null - logout
     */
    public static void saveLoginData(Context context, LoginData loginData){
        mLoginData = loginData;
        // Both fields are reset first, so saving null also leaves Settings without a session.
        RokoMobi.getSettings().authSession = null;
        RokoMobi.getSettings().sessionExpirationDate = null;
        String jsonLoginData = null;
        if(loginData != null){
            jsonLoginData = new Gson().toJson(loginData);
            // A non-null loginData must carry data, or this line throws before preferences are
            // written.
            RokoMobi.getSettings().authSession = loginData.data.sessionKey;
            RokoMobi.getSettings().sessionExpirationDate = loginData.data.sessionExpirationDate;
        }

        // Writing a null string removes the key, so getStoredLoginData then returns null.
        context.getSharedPreferences("_ROKO_ACCOUNT", Context.MODE_PRIVATE)
                .edit()
                .putString("loginData", jsonLoginData)
                .apply();
    }

    /**
     * Sets the user on the server; on success the user session is updated
     * @param ctx
     * @param userName user name
     * @param callback callback
     */
    public static void setUser(final Context ctx, final String userName, String referralCode,  String rokoShareChannel, final ResponseCallback callback){
        // The early branches only log; the callback is not called.
        if(userName == null){
            Log.e(TAG, "userName cannot be null");
        }else if(!anonymous()){
            Log.w(TAG, "you need to make the logout()");
        } else {

            String url = RokoMobi.getSettings().apiUrl + "/usersession/setUserCmd?resolve=referralProgram";

            HashMap<String, String> headers = new HashMap<>();
            JSONObject jsonObject = new JSONObject();
            // Read before the request, while preferences still hold the previous user.
            lastName = getLastUserName();
            try {
                jsonObject.put("UserName", userName);
                if(referralCode != null){
                    jsonObject.put("ReferralCode", referralCode);
                }

                if(rokoShareChannel != null){
                    jsonObject.put("RokoShareChannel", rokoShareChannel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RokoHttp.POST(url, headers, jsonObject.toString(), new ResponseCallback() {
                @Override
                public void success(Response response) {

                    LoginData loginData = null;
                    try {
                        loginData = new Gson().fromJson(response.body, LoginData.class);
                    } catch (JsonParseException ignore) {
                    }
                    // If parsing fails or the result is not a success, nothing is saved and the
                    // failure callback runs.
                    if (loginData != null && loginData.isSuccess()) {

                        RokoAccount.saveLoginData(ctx, loginData);
                        bindApplicationSession(ctx, null);

                        // Right after saveLoginData this returns the user inside mLoginData, so
                        // the referral program goes onto that in-memory object. The copy in
                        // preferences was written before this and does not include it.
                        User user = getLoginUser(ctx);
                        if(user != null && user.referralCode != null){
                            user.referralProgram = loginData.data.referralProgram;
                        }

                        RokoLogger.updateEventActions();
                        if(callback != null){
                            callback.success(response);
                        }
                    } else if(callback != null){
                        callback.failure(response);
                    }
                }

                @Override
                public void failure(Response response) {
                    Log.e(TAG, "setUser error: " + response.toString());
                    if(callback != null){
                        callback.failure(response);
                    }
                }
            }, false);
        }
    }

    /**
     * Sets the user by name, or logs out when the name is null
     * @param userName user login
     */
    public static void setUser(String userName){
        // A null name means logout. Both branches need RokoMobi.start to have run, because they
        // take the application context from the instance.
        if(userName == null){
            logout(RokoMobi.getInstance().getApplicationContext(), null);
        } else {
            setUser(RokoMobi.getInstance().getApplicationContext(), userName, null, null, null);
        }
    }


    public static void setUserCustomProperty(String property, String value){
        setUserCustomProperty(property, value, null);
    }

    /**
     * Set user custom property
     * @param property property name
     * @param value property value
     * @param callback callback for response to server
     */
    public static void setUserCustomProperty(final String property, String value, final ResponseCallback callback){
        final String url = RokoMobi.getSettings().apiUrl + "/usersession/user";

        User user = getLoginUser(RokoMobi.getInstance().getApplicationContext());
        // Properties can only be set once a stored user has a customProperties map. Otherwise
        // nothing is sent and no callback runs.
        if(user == null || user.customProperties == null){
            Log.e(TAG, "Error!!! Set user custom properties for user in portal");
            return;
        }else {
            if(value == null){
                value = "";
            }
            // The user object is changed before the request and is not restored if the server
            // rejects it.
            user.customProperties.put(property, value);
            // The PUT body is the whole user with all its custom properties, not only the changed
            // entry.
            String requestBody = new Gson().toJson(user);
            Log.d(TAG, "setUserCustomProperty\n" + requestBody);
            RokoHttp.PUT(url, new HashMap<String, String>(), requestBody, new ResponseCallback() {
                @Override
                public void success(Response response) {
                    Log.i(TAG, "setUserCustomProperty success: " + response.body);
                    if(callback != null){
                        callback.success(response);
                    }
                }

                @Override
                public void failure(Response response) {
                    Log.e(TAG, "setUserCustomProperty error, maybe user anonymous? or fail server connection? or something else...");
                    if(callback != null){
                        callback.failure(response);
                    }
                }
            });
        }
    }

}
