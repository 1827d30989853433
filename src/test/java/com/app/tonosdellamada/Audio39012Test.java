/*
 * Runs ScreenTest's checks against Audio39012, passing false and five strings from "Phone beeps"
 * to "Busy beep".
 */
package com.app.tonosdellamada;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio39012Test extends ScreenTest {
    public Audio39012Test() {
        super(Audio39012.class, false, "Phone beeps", "Short beep", "Double beep", "Long beep", "Busy beep");
    }
}
