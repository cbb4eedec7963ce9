package com.fendavan.sdk;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;

import com.fendavan.sdk.http.RokoWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void inflates() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        int[] ids = {R.layout.instabot_layout, R.layout.instabot_bot_chat_balloon, R.layout.instabot_user_chat_balloon,
            R.layout.referrals_layout, R.layout.invite_friends_layout, R.layout.invite_friends_item_view, R.layout.channel_item,
            R.layout.channel_item_referrals, R.layout.share_layout, R.layout.referrals_share_layout, R.layout.inapp_layout};
        for (int id : ids) assertNotNull(LayoutInflater.from(a).inflate(id, null));
        android.content.Intent i = new android.content.Intent();
        i.putExtra("URL", "http://example.com/x");
        Robolectric.buildActivity(RokoWebViewActivity.class, i).setup();
    }
}
