/*
 * Lists the states of loading, expanding and saving a playlist: an in-progress value for each
 * stage, with success, error and cancelled outcomes, and UNKNOWN before any request.
 */
package com.mivorio.dev230101.app298731;

/**
 * The state of the playlist manager's last request. The names are stored in preferences and sent
 * in broadcasts, so renaming a constant breaks stored and received values.
 */
public enum LoadStatus {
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
