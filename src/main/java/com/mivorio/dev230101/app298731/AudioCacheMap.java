/*
 * Keeps the per-url records of the audio cache in memory and converts them to and from a compact
 * binary stream. Every change goes through obtainItem, which creates a missing record, and then
 * through trimToSize, which evicts from the least recently used end and deletes the evicted files.
 * Reads through get also count as use and move a record to the most recent end. Files live in one
 * folder on external storage, and allocatePath picks names that collide neither with an existing
 * file nor with another record, while mergeFrom, writeTo and readFrom copy, save and load whole
 * maps.
 */
package com.mivorio.dev230101.app298731;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of the audio cache, keyed by item url, in access order (least recently used
 * first). Past maxItems the least recently used unpinned record is dropped and its file deleted.
 * Every setter creates the record when it is absent. The methods are synchronized, because the
 * loader, saver and updater use maps on their worker threads.
 */
public class AudioCacheMap {

    /**
     * Receives each eviction while the map's lock is held, during the setter or merge that caused
     * it; result is false only when the file still exists after the delete attempt.
     */
    public interface RemoveCallback {
        void onRemove(String itemKey, String localPath, boolean result);
    }

    /**
     * A shared map that holds nothing: with room for no records, an unpinned record added to it is
     * dropped at once.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    private static final String DIRECTORY =
            "Android/data/com.mivorio.dev230101.app298731/files/audio_cache";

    /**
     * Limit on the number of records. Pinned records are never evicted, so the map can hold more
     * than this when enough records are pinned.
     */
    private final int maxItems;
    /**
     * The third argument true selects access order: get and put move a key to the end, so
     * iteration starts at the least recently used record, while containsKey leaves the order
     * alone.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    /**
     * Told of each record dropped past maxItems, with the record's local path and whether its file
     * is gone.
     */
    RemoveCallback removeCallback;
    /**
     * Told of every setStatus and setSizeAndStatus.
     */
    StatusListener statusListener;

    public AudioCacheMap(int maxItems, RemoveCallback removeCallback) {
        this.maxItems = maxItems;
        this.removeCallback = removeCallback;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        obtainItem(key).status = status;
        trimToSize();
        // The listener runs after trimming and still inside this map's lock.
        if (statusListener != null) {
            statusListener.onStatusChange(key, status);
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtainItem(key).pinned = pinned;
        trimToSize();
    }

    public synchronized void setSize(String key, int size) {
        obtainItem(key).size = size;
        trimToSize();
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        CacheItem item = obtainItem(key);
        item.size = size;
        item.status = status;
        trimToSize();
        if (statusListener != null) {
            statusListener.onStatusChange(key, status);
        }
    }

    /**
     * Sets the record's file name, which is relative to getDirectory().
     */
    public synchronized void setPath(String key, String fileName) {
        obtainItem(key).fileName = fileName;
        trimToSize();
    }

    public synchronized void setPlaybackPosition(String key, int ms) {
        obtainItem(key).playbackPosition = ms;
        trimToSize();
    }

    /**
     * NONE when there is no record.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        // The get here also refreshes the record's place in the access order, so a status check
        // counts as use and delays eviction.
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The record itself, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the record has a file name and is pinned or DOWNLOADED. Whether the file exists is
     * not checked.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null
                && item.fileName != null && item.fileName.length() > 0
                && (item.pinned || item.status == CacheItem.Status.DOWNLOADED);
    }

    /**
     * getDirectory() + "/" + the record's file name; "" when there is no record or no file name.
     */
    public synchronized String getItemPath(String key) {
        return pathOf(items.get(key));
    }

    /**
     * "" when there is no record.
     */
    public synchronized String getItemFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.fileName != null) ? item.fileName : "";
    }

    /**
     * The cache folder on external storage, under the app's package.
     */
    public String getDirectory() {
        // The path is rebuilt from the current external storage root on each call; the folder
        // itself is not created here.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * A file name for the url, taken from its last path segment (for example "a.mp3" for
     * "http://host/x/a.mp3"). When a file of that name exists in getDirectory(), or another record
     * uses it, a number is added: "a-1.mp3", "a-2.mp3", and so on.
     */
    public synchronized String allocatePath(String url) {
        // With no content disposition and no mime type, the name comes from the url alone.
        String guessedName = URLUtil.guessFileName(url, null, null);
        String baseName = guessedName;
        String extension = "";
        // Requiring dot > 0 keeps a leading dot in the base name: ".mp3" gets no extension, and
        // its variants are ".mp3-1", ".mp3-2".
        int dot = guessedName.lastIndexOf('.');
        if (dot > 0) {
            baseName = guessedName.substring(0, dot);
            extension = guessedName.substring(dot);
        }
        File directory = new File(getDirectory());
        String fileName = guessedName;
        // The plain name is tried first and numbering starts at 1 only when it is taken. Each try
        // checks both the disk and the records; for example, with a.mp3 and a-1.mp3 present the
        // result is a-2.mp3.
        for (int number = 1; isTaken(directory, fileName, url); number++) {
            fileName = baseName + "-" + number + extension;
        }
        return fileName;
    }

    /**
     * Copies the other map's records into this one. Where both hold a key, the other map's record
     * wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are gathered under the other map's lock and applied under this one's, so the two
        // locks are never held together and two maps merging into each other at once cannot
        // deadlock. Copying also keeps the maps from sharing record objects.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            // putAll moves every merged key to the most recent end in the other map's order, so
            // merged records are the last to be evicted by the trim that follows.
            items.putAll(copies);
            trimToSize();
        }
    }

    /**
     * Writes every record, least recently used first. The stream is flushed, not closed.
     */
    public synchronized void writeTo(OutputStream outputStream) throws IOException {
        // The buffering wrapper must be flushed before returning or the bytes stay in its buffer;
        // closing is left to the caller.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(outputStream));
        // Layout: the record count, then for each record the key, the file name (empty for none),
        // the pinned flag, the status name, the size and the playback position. readFrom reads the
        // fields in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException, an IOException, for a string whose encoding
            // exceeds 65535 bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.pinned);
            // The status is stored by enum name, so renaming a Status constant makes files that
            // hold the old name fail to load.
            out.writeUTF(item.status.name());
            out.writeInt(item.size);
            out.writeInt(item.playbackPosition);
        }
        out.flush();
    }

    /**
     * Reads a map written by writeTo, in the same order. The new map has no callback and no
     * listener. The stream is not closed.
     */
    public static AudioCacheMap readFrom(InputStream inputStream, int maxItems) throws IOException {
        // The buffered wrapper may pull bytes past the last record out of the underlying stream.
        DataInputStream in = new DataInputStream(new BufferedInputStream(inputStream));
        AudioCacheMap cacheMap = new AudioCacheMap(maxItems, null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            // A missing file name was written as an empty string and comes back as one, not as
            // null; pathOf and isCached treat both alike.
            item.fileName = in.readUTF();
            item.pinned = in.readBoolean();
            String statusName = in.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(statusName);
            } catch (IllegalArgumentException e) {
                // An unknown name becomes an IOException, so callers handle it like any other
                // unreadable file.
                throw new IOException("Unknown cache item status: " + statusName);
            }
            item.size = in.readInt();
            item.playbackPosition = in.readInt();
            // Records go in directly without trimming, so a loaded map can hold more than maxItems
            // until a setter or a merge trims it.
            cacheMap.items.put(key, item);
        }
        return cacheMap;
    }

    /**
     * Looking the key up first keeps an existing record and its fields. A new record starts with
     * CacheItem's defaults at the most recent end, so older unpinned records are evicted before
     * it.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        if (item == null || item.fileName == null || item.fileName.length() <= 0) {
            return "";
        }
        return getDirectory() + "/" + item.fileName;
    }

    /**
     * A name is taken when its file exists or a record other than the url's own uses it.
     */
    private boolean isTaken(File directory, String fileName, String url) {
        if (new File(directory, fileName).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Skipping the url's own record lets a url get the name its record already holds
            // again, as long as no file of that name exists yet.
            if (!url.equals(entry.getKey()) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the least recently used unpinned records until there are no more than maxItems,
     * deleting their files. A record without a file counts as deleted.
     */
    private void trimToSize() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The loop ends either at the limit or when the iterator runs out. When only pinned
        // records are left, it stops above maxItems.
        while (items.size() > maxItems && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            // A pinned record is passed over while the iterator moves on, so an old pinned record
            // does not shield newer unpinned ones from eviction.
            if (!item.pinned) {
                // Removing through the iterator is what allows dropping entries during iteration
                // without a ConcurrentModificationException.
                iterator.remove();
                String localPath = pathOf(item);
                File file = new File(localPath);
                // The result is also true when the file was already gone before the delete
                // attempt.
                boolean deleted = file.delete() || !file.exists();
                if (removeCallback != null) {
                    removeCallback.onRemove(entry.getKey(), localPath, deleted);
                }
            }
        }
    }

    /**
     * Copied field by field, so later changes to either map's record do not show in the other map.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.fileName = item.fileName;
        copy.pinned = item.pinned;
        copy.status = item.status;
        copy.size = item.size;
        copy.playbackPosition = item.playbackPosition;
        return copy;
    }
}
