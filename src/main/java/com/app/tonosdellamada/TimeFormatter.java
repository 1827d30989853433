/*
 * Truncates partial seconds and never rolls minutes into hours; 3600000 gives "60:00".
 */
package com.app.tonosdellamada;

import java.util.Locale;

final class TimeFormatter {
    // Milliseconds as m:ss, e.g. 65000 gives "1:05".
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
