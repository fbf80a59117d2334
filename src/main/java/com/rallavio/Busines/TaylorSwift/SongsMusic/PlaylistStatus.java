package com.rallavio.Busines.TaylorSwift.SongsMusic;

/**
 * The status of the playlist manager's last task, stored by Audio554547_PlaylistManager under its
 * constant name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
