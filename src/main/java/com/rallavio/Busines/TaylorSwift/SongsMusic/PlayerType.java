package com.rallavio.Busines.TaylorSwift.SongsMusic;

/**
 * How the player gets a track's sound.
 */
public enum PlayerType {
    STREAM                                                                              // plays the file or stream as it arrives
}
