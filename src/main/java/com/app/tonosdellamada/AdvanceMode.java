package com.app.tonosdellamada;

/**
 * Why a playlist moves on: a user's skip, or the end of a track.
 */
public enum AdvanceMode {
    /**
     * MANUAL and AUTOMATIC are the only two values.
     */
    MANUAL, AUTOMATIC
}
