/*
 * Checks the GameCase activity after start: the launch flag, the showing loading dialog, an init
 * call with false, and a resize call carrying two whole numbers.
 */
package com.brirario.tabbycat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameCase
{
    @Test
    public void startShowsSplashAndInitialisesTheEngine()
    {
        assertTrue(activity.appLaunched);
        assertTrue(activity.loadingDialog.isShowing());
        assertEquals("haxeOnInit(false)", await("haxeOnInit"));
        assertTrue(await("haxeOnResize").matches("haxeOnResize\\(\\d+, \\d+\\)"));
        assertNotNull(ConcurrencyUtils.class);
    }
}
