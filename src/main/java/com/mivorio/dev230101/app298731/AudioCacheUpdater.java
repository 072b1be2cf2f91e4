/*
 * Marks one downloaded url as cached in a named cache file, which may differ from the one in use.
 * The map is taken from the registry when it is loaded, otherwise read from disk or created empty.
 * The record gets the file's bare name, a pin and the DOWNLOADED status, and then the whole map is
 * rewritten. A map read here is not registered, so it is dropped once written. A foreground
 * notification is raised for every start before the request is queued.
 */
package com.mivorio.dev230101.app298731;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: the map registered
 * under that file name is used, else the map is read from the file (a new map when there is no
 * file). The item is stored as pinned and DOWNLOADED, the file written, and SAVED (with the request
 * extras) or ERROR broadcast. It is started with startForegroundService, so every start puts it in
 * the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.mivorio.dev230101.app298731.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED =
            "com.mivorio.dev230101.app298731.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev230101.app298731.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.mivorio.dev230101.app298731.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev230101.app298731.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev230101.app298731.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForegroundNotification(this, R.id.audio_cache_updater_notification, R.string.audio_cache_updating);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        try {
            // A registered map is changed in place, so every holder of it sees the update, with
            // its synchronized methods guarding each change.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        cacheMap = AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize());
                    }
                } else {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the last path segment is stored, because records hold names relative to the
            // cache folder; for example, a path ending in audio_cache/a.mp3 stores "a.mp3".
            cacheMap.setPath(key, new File(path).getName());
            cacheMap.setPinned(key, true);
            // Status is set last, so a status listener on a registered map sees a record whose
            // name and pin are already in place.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cacheMap.writeTo(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The error broadcast carries only the key, not the file name or path.
            broadcastManager.sendBroadcast(new Intent()
                    .setAction(BROADCAST_ERROR)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_KEY, key));
            return;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, the cache file name included, are copied into SAVED. The key and
        // path are then put again explicitly.
        broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_KEY, key);
        broadcastIntent.putExtra(EXTRA_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
