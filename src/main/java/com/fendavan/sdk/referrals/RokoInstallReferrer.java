/*
 * Receives a broadcast and starts the SDK. Only once started does it read an optional manifest
 * meta-data entry to set the install referrer activity, and then it passes the intent to the
 * deep-link handler.
 */
package com.fendavan.sdk.referrals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.links.RokoLinks;

public class RokoInstallReferrer extends BroadcastReceiver {

    public static final String ROKO_INSTALL_REFERRER_ACTION = "ROKO_INSTALL_REFERRER_ACTION";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        RokoMobi.start(context, new RokoMobi.CallbackStart() {
            @Override
            public void start() {
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    String action = bundle.getString(ROKO_INSTALL_REFERRER_ACTION);
                    if (action != null) {
                        RokoMobi.getSettings().setInstallReferrerActivity(action);
                    }
                } catch (Exception e) {
                }
                RokoLinks.handleDeepLink(intent);
            }
        });
    }
}
