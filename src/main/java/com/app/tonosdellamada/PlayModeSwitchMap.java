package com.app.tonosdellamada;

/**
 * Maps enum ordinals to switch case numbers so switches over these enums stay valid if constants
 * are added or removed.
 */
final class PlayModeSwitchMap {
	static final int[] $SwitchMap$com$app$tonosdellamada$PlaylistError = new int[ErrorType.values().length];
	static final int[] $SwitchMap$com$app$tonosdellamada$RepeatMode;

	static {
		try {
			// NoSuchFieldError is swallowed so a missing constant leaves 0, matching no case,
			// instead of failing class loading.
			$SwitchMap$com$app$tonosdellamada$PlaylistError[ErrorType.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$app$tonosdellamada$PlaylistError[ErrorType.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$app$tonosdellamada$PlaylistError[ErrorType.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		// Sized from values() at load time, so each ordinal fits in the array.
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
