package com.app.tonosdellamada;

/**
 * Holds one static query; it has no state.
 */
final class Analytics {
    // The app collects no analytics.
    static boolean isEnabled() {
        return false;
    }
}
