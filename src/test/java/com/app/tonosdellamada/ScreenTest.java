/*
 * Shared checks for a soundboard screen: each concrete subclass passes the activity class, whether
 * its playlist is expandable, the expected title and the expected row titles in adapter order.
 * Before every test, Host.start runs, the activity is built and set up through Robolectric, and
 * Host.runServices runs once more before the test body starts. The helpers act on the screen by
 * tapping a row, clicking a view, or choosing a context or options menu item. Each helper calls
 * Host.runServices before returning, so the assertions that follow come after it. Playback state
 * is always read through Host.player and Host.cache.
 */
package com.app.tonosdellamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * What a soundboard screen does, run on each of the five through its subclass.
 */
public abstract class ScreenTest {
    private final Class<? extends Activity> screenClass;
    private final String title;
    /**
     * Tests index rows 0, 1 and 2 directly, so every subclass must list at least three titles.
     */
    private final String[] rowTitles;
    /**
     * The menu test expects the refresh item to exist exactly when this is true, and it only runs
     * the refresh steps in that case.
     */
    private final boolean expandable;
    /**
     * Kept so a test can recreate the activity; after recreation the screen field must be
     * reassigned to the new instance.
     */
    ActivityController<? extends Activity> controller;
    Activity screen;

    ScreenTest(Class<? extends Activity> screenClass, boolean expandable, String title, String... rowTitles) {
        this.screenClass = screenClass;
        this.expandable = expandable;
        this.title = title;
        this.rowTitles = rowTitles;
    }

    @Before
    public void startScreen() throws Exception {
        Host.start();
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        Host.runServices();
    }

    ListView list() {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    String rowTitle(int position) {
        // The cast fails with ClassCastException if the adapter ever holds something other than an
        // AudioItem.
        return ((AudioItem) list().getAdapter().getItem(position)).getTitle();
    }

    void tapRow(int position) throws Exception {
        shadowOf(list()).performItemClick(position);
        Host.runServices();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.runServices();
    }

    boolean pickContextItem(int group, int position) throws Exception {
        // The row travels as the menu item's id and the action as its group id, because the item
        // carries no context menu info; the return value is whatever onContextItemSelected
        // reports.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        boolean handled = screen.onContextItemSelected(item);
        Host.runServices();
        return handled;
    }

    void pickOption(int id) throws Exception {
        // Fails the test at once if no menu item with this id was handled, instead of asserting on
        // a screen that did nothing.
        assertTrue(shadowOf(screen).clickMenuItem(id));
        Host.runServices();
    }

    @Test
    public void showsItsSoundsOverItsBackground() {
        assertEquals(title, screen.getTitle().toString());
        assertEquals(rowTitles.length, list().getAdapter().getCount());
        for (int i = 0; i < rowTitles.length; i++)
            assertEquals(rowTitles[i], rowTitle(i));
        // Until the list is measured and laid out it has no child views, so getChildAt(0) would be
        // null; 480x800 gives room for the first row.
        list().measure(0, 0);
        list().layout(0, 0, 480, 800);
        TextView text1 = (TextView) list().getChildAt(0).findViewById(android.R.id.text1);
        assertEquals(rowTitles[0], text1.getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
    }

    @Test
    public void aTapPlaysTheSoundAndTheControlsActOnIt() throws Exception {
        // Starting on row 1 lets next move to row 2 and prev come back: 1, then 2, then 1; stop
        // goes idle and play resumes row 1.
        tapRow(1);
        assertEquals(rowTitles[1], Host.player.getCurrentItem().getTitle());
        assertTrue(Host.player.isPlaying());
        click(R.id.pause);
        assertTrue(Host.player.isPaused());
        click(R.id.next);
        assertEquals(rowTitles[2], Host.player.getCurrentItem().getTitle());
        click(R.id.prev);
        assertEquals(rowTitles[1], Host.player.getCurrentItem().getTitle());
        click(R.id.stop);
        assertTrue(Host.player.isIdle());
        click(R.id.play);
        assertEquals(rowTitles[1], Host.player.getCurrentItem().getTitle());

        // The service's error broadcast reaches the screen, which shows it in place of the title.
        screen.sendBroadcast(new Intent("com.app.tonosdellamada.broadcast.ERROR")
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.app.tonosdellamada.extra.ERROR_MESSAGE", "Broken"));
        // A broadcast is delivered through the main looper, so the looper is idled before the
        // title view is read.
        Host.idle();
        assertEquals("Broken", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void theLongPressMenuSetsTheSoundAsNotificationSound() throws Exception {
        assertTrue(pickContextItem(2, 0));
        // The test resolves the default notification URI and queries its title to show it points
        // at the media entry made for row 0.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        Cursor row = screen.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(rowTitles[0], row.getString(0));

    }

    @Test
    public void theLongPressMenuSharesTheSound() throws Exception {
        pickContextItem(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // startsWith leaves room for text after the title; the options-menu share test checks the
        // exact text instead.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + rowTitles[0]));
    }

    @Test
    public void theLongPressMenuRefusesWhatCannotBeSet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pickContextItem(3, 0);
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        // The mounted state is restored so that the later steps in this test are not refused for
        // lack of storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf((android.telephony.TelephonyManager) screen.getSystemService(Activity.TELEPHONY_SERVICE))
            .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        pickContextItem(1, 0);
        assertEquals("This device has no telephony: unable to set a ringtone", ShadowToast.getTextOfLatestToast());

        // getDeclaredField only sees fields declared on the concrete screen class, so each screen
        // must declare playlist itself rather than inherit it.
        Field field = screen.getClass().getDeclaredField("playlist");
        List<AudioItem> items = new ArrayList<AudioItem>();
        items.add(new AudioItem("http://radio.invalid/", "Radio", "", TrackType.STREAM, null, null, null));
        field.set(screen, new Playlist("Radio/live", "live", null, null, null, items));
        pickContextItem(2, 0);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOptionsMenuSavesTheRepeatModeAndShowsAbout() throws Exception {
        pickOption(R.id.repeat_mode_all);
        // Every screen reads and writes the same preferences file, named after SoundBoardActivity,
        // under the key REPEAT_MODE.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.app.tonosdellamada.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        pickOption(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("About Tonos de llamada", shadowOf(about).getTitle().toString());

        pickOption(R.id.goto_current_track);
        // With nothing played yet, going to the current sound only shows a toast.
        assertEquals("No current sound", ShadowToast.getTextOfLatestToast());
        tapRow(2);
        int toasts = ShadowToast.shownToastCount();
        pickOption(R.id.goto_current_track);
        assertEquals(2, list().getSelectedItemPosition());
        // After row 2 is played, the selection moves to it and no further toast appears, which an
        // unchanged toast count proves.
        assertEquals(toasts, ShadowToast.shownToastCount());
        tapRow(0);
        pickOption(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + rowTitles[0], share.getStringExtra(Intent.EXTRA_TEXT));
        pickOption(R.id.stop);
        assertTrue(Host.player.isIdle());
    }

    @Test
    public void theMenuShowsTheRepeatModeAndRefreshesOnlyAnExpandablePlaylist() throws Exception {
        pickOption(R.id.repeat_mode_single);
        // A newly built menu goes through create and prepare, so the checked repeat item shows
        // what the screen sets up after the saved choice.
        com.actionbarsherlock.view.Menu menu = new MenuBuilder(screen);
        ((SherlockListActivity) screen).onCreateOptionsMenu(menu);
        ((SherlockListActivity) screen).onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(expandable, menu.findItem(R.id.refresh) != null);
        if (expandable) {
            pickOption(R.id.refresh);
            // The file name comes from the screen's simple name: for Audio39014 it is
            // com.app.tonosdellamada.Audio39014.PlaylistManager.
            String manager = "com.app.tonosdellamada." + screenClass.getSimpleName() + ".PlaylistManager";
            assertEquals("SAVED", screen.getSharedPreferences(manager, 0).getString("STATUS", null));
            assertEquals(rowTitles[rowTitles.length - 1], rowTitle(rowTitles.length - 1));
            // Once the refresh has finished, the refresh item no longer carries an action view.
            assertEquals(null, menu.findItem(R.id.refresh).getActionView());
        }
    }

    @Test
    public void trackInfoShowsTheSoundsDetails() throws Exception {
        pickContextItem(6, 1);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(rowTitles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        // Turned while the info is still being read, before an expandable playlist has loaded again.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pickContextItem(6, 2);
        // The executor is set back to inline before the recreate, so tasks that the new activity
        // starts run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // recreate hands back a new activity; the dialog later shows row 2's title, so the chosen
        // row survives the recreation.
        screen = controller.recreate().get();
        // The platform restores the open progress dialog here; Robolectric's shadow keeps no
        // managed dialogs, so the test shows it again.
        screen.showDialog(3);
        Host.runServices();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(rowTitles[2], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void theCacheMenuResetsTheCurrentSound() throws Exception {
        tapRow(0);
        assertTrue(pickContextItem(18, 0));
        assertTrue(Host.player.isIdle());
        assertEquals(null, Host.player.getCurrentItem());
        // The screen's cache service is read by reflection and must be the very same object as
        // Host.cache.
        assertTrue(Host.cache == ((AudioCacheService) screen.getClass().getDeclaredField("audioCacheService").get(screen)));
    }
}
