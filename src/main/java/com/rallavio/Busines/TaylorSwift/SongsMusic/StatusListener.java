package com.rallavio.Busines.TaylorSwift.SongsMusic;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
