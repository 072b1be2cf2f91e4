/*
 * A single callback that takes the item key and the status it now has.
 */
package com.mivorio.dev230101.app298731;

/**
 * Told each time an item's status is set in an AudioCacheMap.
 */
public interface StatusListener {

    void onStatusChange(String itemKey, CacheItem.Status status);
}
