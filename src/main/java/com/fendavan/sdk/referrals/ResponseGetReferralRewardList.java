package com.fendavan.sdk.referrals;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;

import java.util.List;

/**
 * The user's referral rewards; each objectId can be redeemed.
 */
public class ResponseGetReferralRewardList extends BaseResponse {
    public List<BaseObject> data;
}
