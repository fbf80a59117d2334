package com.rallavio.Busines.TaylorSwift.SongsMusic;

/**
 * Receives a track's info once it is known; null when it could not be found.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
