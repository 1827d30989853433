package com.app.tonosdellamada;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up shared by the soundboards. Theme mode 0 is the light bar, 1 the dark one.
 */
final class ActionBarHelper {

    // The app-wide theme mode, from preferences; light when none is saved.
    static int getThemeMode(Context context) {
        return context.getSharedPreferences("com.app.tonosdellamada.Theme", Context.MODE_PRIVATE).getInt("THEME_MODE", 0);
    }

    /**
     * Sets the up arrow and then the bar colour. Unlike applyTheme, it leaves the title as it is.
     */
    static void configure(ActionBar actionBar, boolean homeAsUp, int styleMode) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        applyThemeMode(actionBar, styleMode);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeMode) {
        applyThemeMode(actionBar, themeMode);
        actionBar.setTitle(getTitleText(activity, themeMode));
    }

    // A null bar is left alone.
    static void applyThemeMode(ActionBar actionBar, int themeMode) {
        // Only mode 1 picks the dark colour. Any other value, including an unknown one, gives the
        // light bar.
        if (actionBar != null)
            actionBar.setBackgroundDrawable(new ColorDrawable(themeMode == 1 ? 0xFF212121 : 0xFF1565C0));
    }

    // The title the action bar shows: the activity's label, else the app name.
    static String getTitleText(Context context, int themeMode) {
        // An activity's title can be null, and a plain Context has none, so both fall back to the
        // app name.
        if (context instanceof Activity && ((Activity) context).getTitle() != null)
            return ((Activity) context).getTitle().toString();
        return context.getString(R.string.app_name);
    }

    /**
     * Shows the About dialog for the About item; other items are left to the caller.
     */
    @SuppressWarnings("deprecation")
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        // Returning true tells the caller the item is consumed.
        if (item.getItemId() == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}
