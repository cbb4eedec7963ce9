/*
 * Login response model: a BasicResult plus a data block holding the session key, its expiration
 * date, the user and a referral program, with a check of whether the session can still be used.
 */
package com.fendavan.sdk.account.model;

import android.text.TextUtils;

import com.fendavan.sdk.base.BasicResult;
import com.fendavan.sdk.referrals.ReferralProgram;
import com.fendavan.sdk.tools.RokoTimeTools;

/**
 * Save login data model
 */

public class LoginData extends BasicResult {
    /**
     * Auth session key validation
     * @return true, if auth session key valid
     */
    public boolean isSessionValid(){
        // An empty or null session key is never valid. A key with no expiration date counts as
        // valid with no time limit.
        if(!TextUtils.isEmpty(data.sessionKey)) {

            if(!TextUtils.isEmpty(data.sessionExpirationDate)){
                long sessionExp = RokoTimeTools.parseTZ(data.sessionExpirationDate);
                long current = System.currentTimeMillis();
                // Equality already counts as expired, so a session ending exactly now is rejected.
                if(sessionExp <= current){
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    public Data data;

    public class Data{
        public String sessionKey;
        public String sessionExpirationDate;
        public User user;
        public ReferralProgram referralProgram;
    }
}
