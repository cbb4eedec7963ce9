/*
 * Holds the SDK's runtime configuration: API base URL and token, device and session identifiers,
 * device and app details, and activity names. The public constructor reads persisted values from
 * the RokoMobi shared preferences. On first run it generates a random UUID device id and session
 * id and stores them. It reads the API token from manifest metadata and lets a stored URL and
 * token pair override both. The push and instabot activity setters write through to preferences,
 * while the install referrer activity is kept in memory only.
 */
package com.fendavan.sdk.rokomobi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.ResponseEventActions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings({"UnusedPrivateField", "SpellCheckingInspection", "unused"})
public class Settings {
    public static final String name = "RokoMobi";
    public static final String sdkVersion = "1.2.54.2";
    public String apiUrl = "https://api.roko.mobi/v1";
    public String apiToken;
    public String authSession = null;
    public String sessionExpirationDate = null;
    // Persisted under "deviceId" and created only when absent, so it stays the same across
    // launches.
    private String deviceId;
    // Persisted under "sessionId" and replaced only by setSessionId.
    private String sessionId;
    public String gcm_sender_id = null;
    private String pushActivity = null;
    private String instabotActivity;
    private String installReferrerActivity = "com.rokomobi.ROKO_INSTALL_REFERRER";
    public String deviceModel;
    public String operatingSystem;
    public String applicationVersion = "";
    public List<ResponseEventActions.EventAction> eventActionList = new ArrayList<>();
    // Supplies shared preferences and the package manager; it is null in EMPTY_SETTINGS, so the
    // setters that write preferences need an instance built with it.
    private RokoMobi rm;

    public static boolean cacheImageInMemory = false;

    private Settings() {
    }

    public Settings(RokoMobi rm) {
        this.rm = rm;
        deviceId = this.rm.getSharedPreferences().getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            this.rm.getSharedPreferences().edit().putString("deviceId", deviceId).apply();
            Log.i("Settings", "new deviceId " + deviceId);
        }

        sessionId = this.rm.getSharedPreferences().getString("sessionId", null);
        if (sessionId == null) {
            setSessionId();
        }

        try {
            // metaData is null when the manifest has no meta-data, and that is caught as a
            // NullPointerException, leaving apiToken null unless the stored pair below overrides
            // it.
            apiToken = this.rm.getPackageManager().getApplicationInfo(this.rm.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("ROKOMobiAPIToken");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        operatingSystem = Build.VERSION.RELEASE;

        try {
            PackageInfo pInfo = this.rm.getPackageManager().getPackageInfo(this.rm.getPackageName(), 0);
            // If the package lookup fails, applicationVersion keeps its empty default.
            applicationVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        pushActivity = this.rm.getSharedPreferences().getString("PUSH_ACTIVITY", "com.rokomobi.PUSH_ACTIVITY");
        instabotActivity = this.rm.getSharedPreferences().getString("INSTABOT_ACTIVITY", null);

        // Stored values override the API url and token only when both are present
        String storedApiUrl = this.rm.getSharedPreferences().getString("apiUrl", null);
        String storedApiToken = this.rm.getSharedPreferences().getString("apiToken", null);
        // A stored URL without a token, or a token without a URL, is ignored, and both keep their
        // manifest or default values.
        if (storedApiToken != null & storedApiUrl != null) {
            apiUrl = storedApiUrl;
            apiToken = storedApiToken;
        }

    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getInstabotActivity() {
        return instabotActivity;
    }

    public String getInstallReferrerActivity() {
        return installReferrerActivity;
    }

    public String getPushActivity() {
        return pushActivity;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setInstabotActivity(String instabotActivity) {
        this.instabotActivity = instabotActivity;
        rm.getSharedPreferences().edit().putString("INSTABOT_ACTIVITY", instabotActivity).apply();
    }


    public void setInstallReferrerActivity(String installReferrerActivity) {
        this.installReferrerActivity = installReferrerActivity;
    }

    public void setPushActivity(String pushActivity) {
        this.pushActivity = pushActivity;
        rm.getSharedPreferences().edit().putString("PUSH_ACTIVITY", pushActivity).apply();
    }

    // Also called by the constructor when no session is stored; each call replaces the id and
    // persists the new one.
    public void setSessionId() {
        sessionId = UUID.randomUUID().toString();
        rm.getSharedPreferences().edit().putString("sessionId", sessionId).apply();
        Log.i("Settings", "New sessionId = " + sessionId);
    }

    // Built through the private constructor, so rm, deviceId, sessionId and apiToken are all null.
    public static final Settings EMPTY_SETTINGS = new Settings();
}
