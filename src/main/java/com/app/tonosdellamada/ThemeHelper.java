package com.app.tonosdellamada;

import android.content.Context;

/**
 * Turns a style name into the action bar's theme mode.
 */
final class ThemeHelper {
    // "dark" is the dark bar (1); "classic" and any other name the light one (0).
    int getStyle(Context context, String styleName) {
        // Comparing from the literal makes a null name give 0.
        return "dark".equals(styleName) ? 1 : 0;
    }
}
