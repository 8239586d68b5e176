/*
 * Checks three ToolUtil helpers under Robolectric: formatting milliseconds as clock text, treating
 * null or padded "null" text as empty, and converting dp to px with the screen density.
 */
package com.example.bletohud.bleDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ToolUtilTest {

    @Test
    public void formatTime() {
        // 3725000 ms is 1 h 2 min 5 s, so all three fields appear, while 600000 ms is ten minutes
        // and is expected without an hour field.
        assertEquals("01:02:05", ToolUtil.formatTime(3725000));
        assertEquals("10:00", ToolUtil.formatTime(600000));
    }

    @Test
    public void isEmpty() {
        assertTrue(ToolUtil.isEmpty(null));
        assertTrue(ToolUtil.isEmpty(" null "));
        assertFalse(ToolUtil.isEmpty("a"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dp2pxUsesTheDensity() {
        // The xhdpi qualifier gives a density of 2.0, so 10 dp is expected to become 20 px.
        assertEquals(20, ToolUtil.dp2px(RuntimeEnvironment.getApplication(), 10));
    }
}
