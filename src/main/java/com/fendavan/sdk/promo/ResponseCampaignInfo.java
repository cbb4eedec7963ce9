/*
 * Wraps a campaign-info reply that Gson parses into the base response plus a data object with
 * promoCode and status.
 */
package com.fendavan.sdk.promo;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;

public class ResponseCampaignInfo extends BaseResponse {

  public Data data;

  class Data extends BaseObject {

    public String promoCode;

    public String status;

    @Override
    public String toString() {
      String superStr = super.toString();

      superStr = superStr + "\npromoCode: " + promoCode + "\nstatus: " + status;

      return superStr;
    }
  }

  @Override
  public String toString() {
    String superStr = super.toString();

    // Data is null when the body has no data member, so only the base text is returned then.
    if (data != null) {
      superStr = superStr + "\n" + data.toString();
    }

    return superStr;
  }
}
