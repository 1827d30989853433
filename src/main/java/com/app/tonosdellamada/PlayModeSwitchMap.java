/*
 * Holds two tables indexed by enum ordinal that give each listed ErrorType and RepeatMode constant
 * a case number from 1 to 3, so code can switch on an int. Unlisted constants stay 0.
 */
package com.app.tonosdellamada;

final class PlayModeSwitchMap {
	static final int[] ERROR_TYPE_CASES = new int[ErrorType.values().length];
	static final int[] REPEAT_MODE_CASES;

	static {
		try {
			// Each entry has its own try block, so a constant absent at runtime throws
			// NoSuchFieldError and leaves only its own slot at 0.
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
