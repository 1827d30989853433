/*
 * Runs ScreenTest's checks against Audio39013, passing true and five strings from "Alarm tones" to
 * "Siren".
 */
package com.app.tonosdellamada;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio39013Test extends ScreenTest {
    public Audio39013Test() {
        super(Audio39013.class, true, "Alarm tones", "Morning", "Wake up", "Rooster", "Siren");
    }
}
