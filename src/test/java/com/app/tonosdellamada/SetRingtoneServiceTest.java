/*
 * Checks the service that sets a sound as a default tone. The test fills an intent with the item,
 * its asset folder and the tone type, then runs the service's handler directly. The outcome is
 * judged by the action of the last broadcast the application recorded and by the default
 * notification URI afterwards.
 */
package com.app.tonosdellamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String set(AudioItem item, String folder) {
        Intent intent = new Intent(app, SetRingtoneService.class)
            .putExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_ITEM", item)
            .putExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_FOLDER", folder)
            .putExtra("com.app.tonosdellamada.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent is called on the test thread after create, so all the service's work is
        // done when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last recorded broadcast is taken; with none recorded, get(-1) throws, so the service
        // must broadcast on both success and failure.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void aSoundBecomesTheDefaultOfItsType() {
        assertEquals("com.app.tonosdellamada.SetRingtoneService.RINGTONE_SET",
            set(new AudioItem("tone2.wav", "Chime", "", TrackType.ASSET, null, null, null), "Audio39014"));
        assertEquals("content://media/external/audio/media",
            RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString().replaceAll("/\\d+$", ""));
    }

    @Test
    public void aMissingFileIsAnErrorAndChangesNoDefault() {
        assertEquals("com.app.tonosdellamada.SetRingtoneService.ERROR",
            set(new AudioItem("/no/such/file.wav", "Gone", "", TrackType.LOCAL, null, null, null), null));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
