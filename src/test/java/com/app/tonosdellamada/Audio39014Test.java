/*
 * Runs ScreenTest's checks against Audio39014, passing false and five strings from "Notification
 * chimes" to "Drop".
 */
package com.app.tonosdellamada;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio39014Test extends ScreenTest {
    public Audio39014Test() {
        super(Audio39014.class, false, "Notification chimes", "Ding", "Chime", "Pop", "Drop");
    }
}
