/*
 * Declares the operations other components use on the audio cache: asking for a download, reading
 * an item's record, cache state and file location, and updating its size, status, pin and playback
 * position. AudioService gets it from the cache service's binder and keys every call on a track's
 * uri.
 */
package com.mivorio.dev230101.app298731;

import android.app.PendingIntent;

/**
 * The item and download operations of the audio cache, as AudioCacheService offers them.
 */
public interface AudioCacheControl {

    boolean requestDownload(String url);

    boolean startDownload(String url, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    void setItemSize(String itemKey, int size);

    void setItemSizeAndStatus(String itemKey, int size, CacheItem.Status status);

    void setItemStatus(String itemKey, CacheItem.Status status);

    void setItemPinned(String itemKey, boolean pinned);

    void setPlaybackPosition(String key, int ms);
}
