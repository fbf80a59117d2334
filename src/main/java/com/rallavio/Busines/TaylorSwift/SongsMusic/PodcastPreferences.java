package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * @return the player type stored under "player_type", STREAM when none is stored
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
