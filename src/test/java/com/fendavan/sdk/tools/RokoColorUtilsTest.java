/*
 * Checks that getColor gives six hex digits full alpha (#1E88E5 is 0xFF1E88E5), keeps the alpha of
 * eight digits (#801E88E5 is 0x801E88E5), and answers FALLBACK_COLOR for null, empty or five-digit
 * input.
 */
package com.fendavan.sdk.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RokoColorUtilsTest {
    @Test
    public void getColorParsesHexAndFallsBackOnBadValues() {
        assertEquals(0xFF1E88E5, RokoColorUtils.getColor("#1E88E5"));
        assertEquals(0x801E88E5, RokoColorUtils.getColor("#801E88E5"));
        assertEquals(RokoColorUtils.FALLBACK_COLOR, RokoColorUtils.getColor(null));
        assertEquals(RokoColorUtils.FALLBACK_COLOR, RokoColorUtils.getColor(""));
        assertEquals(RokoColorUtils.FALLBACK_COLOR, RokoColorUtils.getColor("#12345"));
    }
}
