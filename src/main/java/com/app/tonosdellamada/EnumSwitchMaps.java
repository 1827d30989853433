package com.app.tonosdellamada;

// Maps enum constants to the case numbers used in switch statements.
final class EnumSwitchMaps {
    /**
     * Arrays are sized by the enum so a changed enum still loads; missing constants are skipped by
     * the catches.
     */
    static final int[] $SwitchMap$com$app$tonosdellamada$PlaylistErrorType = new int[ErrorType.values().length];
    static final int[] $SwitchMap$com$app$tonosdellamada$RepeatMode;

    static {
        try {
            // Case numbers start at 1, so 0 in the array means a constant with no case.
            $SwitchMap$com$app$tonosdellamada$PlaylistErrorType[ErrorType.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$app$tonosdellamada$PlaylistErrorType[ErrorType.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$app$tonosdellamada$PlaylistErrorType[ErrorType.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$app$tonosdellamada$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$app$tonosdellamada$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$app$tonosdellamada$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$app$tonosdellamada$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
