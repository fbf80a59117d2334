package com.rallavio.Busines.TaylorSwift.SongsMusic;

/**
 * One entry of the download cache: where the file of a uri is kept, whether it is stored there,
 * the entry's state and the playback progress.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean isStored;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int progress;

    /**
     * Returns a new entry with no file, no progress and the state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
