package com.app.tonosdellamada;

/**
 * What follows a track that ends; saved by name in preferences.
 */
public enum RepeatMode {
    /**
     * Preferences hold the constant's name, so renaming one loses the saved choice.
     */
    OFF, ONE_TRACK, ALL_TRACKS
}
