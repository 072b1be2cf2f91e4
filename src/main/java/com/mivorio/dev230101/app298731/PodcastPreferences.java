/*
 * Gives the player settings through static methods only; getPlayerType ignores its context.
 */
package com.mivorio.dev230101.app298731;

import android.content.Context;

/**
 * Player settings.
 */
public final class PodcastPreferences {

    /**
     * Private, so the class is never instantiated.
     */
    private PodcastPreferences() {
    }

    /**
     * There is no setting for the player type, so it is always STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
