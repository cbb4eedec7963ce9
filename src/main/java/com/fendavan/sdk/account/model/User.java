package com.fendavan.sdk.account.model;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.referrals.ReferralProgram;

import java.util.Map;

/**
 * The logged-in user; sent whole when a custom property changes.
 */
public class User extends BaseObject {
    public String username;
    public String referralCode;
    public ReferralProgram referralProgram;
    public Map<String, String> customProperties;
}
