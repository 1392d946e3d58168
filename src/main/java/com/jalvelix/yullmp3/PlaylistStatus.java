package com.jalvelix.yullmp3;

/**
 * What Audio472731_PlaylistManager is doing, or last did, with a playlist. The name is what setStatus stores and
 * what the STATUS extra of its broadcasts carries.
 */
enum PlaylistStatus
{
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
