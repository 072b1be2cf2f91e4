/*
 * Keeps one cache entry's state as public mutable fields, whose defaults make a new instance an
 * unpinned record with no file and status NONE. empty() returns such a record, and callers read
 * and change the fields directly.
 */
package com.mivorio.dev230101.app298731;

/**
 * One record of the audio cache: the local file name of a remote item, whether that file is kept
 * (pinned), the item's download or playback status, its size and the saved playback position.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean pinned;
    public Status status = Status.NONE;
    public int size;
    /**
     * Milliseconds.
     */
    public int playbackPosition;

    /**
     * A new record with no file, unpinned and NONE. A fresh instance each time, so a caller that
     * changes it changes no other record.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
