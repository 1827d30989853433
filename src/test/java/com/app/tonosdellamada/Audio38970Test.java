/*
 * Runs ScreenTest's checks against Audio38970, passing true and five strings from "Classic rings"
 * to "Trill".
 */
package com.app.tonosdellamada;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio38970Test extends ScreenTest {
    public Audio38970Test() {
        super(Audio38970.class, true, "Classic rings", "Old phone", "Desk bell", "Rotary dial", "Trill");
    }
}
