/*
 * Checks that the launcher lists five soundboards and that tapping row 3 starts the Audio39014
 * activity.
 */
package com.app.tonosdellamada;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundboardLauncherTest {

    @Test
    public void listsTheFiveSoundboardsAndOpensTheOneTapped() {
        SoundboardLauncher launcher = Robolectric.buildActivity(SoundboardLauncher.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Notification chimes", list.getAdapter().getItem(3));

        // The tap goes through the list's click listener, and the activity it starts is read back
        // from the shadow.
        shadowOf(list).performItemClick(3);

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.app.tonosdellamada.Audio39014", started.getComponent().getClassName());
    }
}
