/*
 * Checks RokoStickers against the API. getStickerpacks with "701" and query "limit=10" must answer
 * a pack named Weather with two stickers, and getStickers with "712" and no query must answer a
 * sticker named Rain. succeed from HttpTest runs each call with a CallbackRokoStickers; its result
 * is cast to Response, and data parses the body and returns its "data" object.
 */
package com.fendavan.sdk.stickers;

import static com.fendavan.sdk.SdkTestSupport.startSdk;
import static com.fendavan.sdk.http.HttpTest.succeed;
import static org.junit.Assert.assertEquals;

import com.fendavan.sdk.http.Response;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickersTest {

    private static JsonObject data(Response response) {
        return JsonParser.parseString(response.body).getAsJsonObject().getAsJsonObject("data");
    }

    @Test
    public void getStickerpacksAndStickers() {
        startSdk();
        JsonObject pack = data((Response) succeed(RokoStickers.CallbackRokoStickers.class,
                cb -> RokoStickers.getStickerpacks("701", "limit=10", cb)));
        assertEquals("Weather", pack.get("name").getAsString());
        assertEquals(2, pack.getAsJsonArray("stickers").size());
        JsonObject sticker = data((Response) succeed(RokoStickers.CallbackRokoStickers.class,
                cb -> RokoStickers.getStickers("712", null, cb)));
        assertEquals("Rain", sticker.get("name").getAsString());
    }
}
