/*
 * Runs ScreenTest's checks against Audio39015, passing true and five strings from "Melodies" to
 * "Fa".
 */
package com.app.tonosdellamada;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio39015Test extends ScreenTest {
    public Audio39015Test() {
        super(Audio39015.class, true, "Melodies", "Do", "Re", "Mi", "Fa");
    }
}
