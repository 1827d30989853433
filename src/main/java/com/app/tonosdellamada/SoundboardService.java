package com.app.tonosdellamada;

/**
 * The soundboard player (player type 1): its sounds stop when the soundboard screen leaves.
 */
public class SoundboardService extends AudioService {
    public SoundboardService() {
        // This player's intent actions are this prefix plus the action name, as START.
        super("com.app.tonosdellamada.soundboard.action.", 1);
    }

    @Override
    boolean stopsWithActivity() {
        return true;
    }
}
