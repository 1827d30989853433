/*
 * Each array is indexed by ordinal and holds 1, 2 or 3 for the listed constants; any other
 * constant keeps 0, which matches no case. For example RepeatMode.ONE_TRACK maps to 2 wherever it
 * sits in its enum. Each NoSuchFieldError catch lets a constant absent at runtime leave its slot
 * at 0 instead of failing class initialization.
 */
package com.app.tonosdellamada;

// Maps enum constants to the case numbers used in switch statements.
final class EnumSwitchMaps {
    static final int[] ERROR_TYPE_CASES = new int[ErrorType.values().length];
    static final int[] REPEAT_MODE_CASES;

    static {
        try {
            ERROR_TYPE_CASES[ErrorType.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ERROR_TYPE_CASES[ErrorType.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ERROR_TYPE_CASES[ErrorType.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        REPEAT_MODE_CASES = new int[RepeatMode.values().length];
        try {
            REPEAT_MODE_CASES[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            REPEAT_MODE_CASES[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            REPEAT_MODE_CASES[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
