/*
 * Prints the launcher and draws it to a PNG, and can do the same for one soundboard. It asks the
 * package manager for MAIN/LAUNCHER activities in the app's own package and builds the first match
 * through Robolectric. If a row is chosen, it taps that row, builds the activity named by the
 * started intent with that intent, runs Host.runServices, and passes it to the same routine. That
 * routine prints the title and every row, then lays out and draws the whole window.
 */
package com.app.tonosdellamada;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a user would: the activity that the manifest names as
 * MAIN/LAUNCHER, its title and rows printed and its screen pictured in target/start.png. With
 * -Dopen=N it taps row N and does the same for the screen that opens (target/open.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first matching activity is used; with no match, get(0) throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        show(activity, "target/start.png");
        String open = System.getProperty("open");
        if (open != null) {
            // The property must be a whole number within the row range, or parseInt or the click
            // fails.
            shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(Integer.parseInt(open));
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The started intent is passed to the new activity so its extras reach it, as they
            // would on a device.
            Activity opened = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
            Host.runServices();
            show(opened, "target/open.png");
        }
    }

    private static void show(Activity activity, String picture) throws Exception {
        System.out.println("== " + activity.getTitle());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so each row is printed
            // whether or not it is on screen.
            View row = list.getAdapter().getView(i, null, list);
            TextView text2 = (TextView) row.findViewById(android.R.id.text2);
            // Rows without a second text view print only their first line.
            System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                + (text2 != null ? " - " + text2.getText() : ""));
        }
        View root = activity.getWindow().getDecorView();
        // Exact specs make the window fill the 480x800 bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output directory must already exist; the stream is closed even if compress throws.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + picture);
    }
}
