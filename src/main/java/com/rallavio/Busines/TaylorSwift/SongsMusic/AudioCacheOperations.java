package com.rallavio.Busines.TaylorSwift.SongsMusic;

/**
 * Marks a class that manages the download cache, as AudioCacheService does.
 */
public interface AudioCacheOperations {
}
