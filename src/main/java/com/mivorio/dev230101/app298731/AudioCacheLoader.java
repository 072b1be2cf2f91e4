/*
 * Turns a load request into a registered in-memory cache map. Requests are handled one at a time
 * off the main thread. The file name from the intent is looked up among the app's private files
 * and parsed with the default cache size as the map's limit, and only a fully parsed map is
 * registered. The merge flag is not acted on here; it is only echoed in the result broadcast for
 * the receiver to use.
 */
package com.mivorio.dev230101.app298731;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files on a worker thread and registers the map with
 * AudioCacheService.putCacheMap under the file's name. The outcome goes out as a local broadcast
 * (LOADED, FILE_NOT_FOUND or ERROR) carrying FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED =
            "com.mivorio.dev230101.app298731.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.mivorio.dev230101.app298731.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev230101.app298731.AudioCacheLoader.broadcast.ERROR";
    /**
     * AudioCacheSaver uses the same extra name, so receivers read the file name the same way from
     * both services.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app298731.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.mivorio.dev230101.app298731.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            sendResult(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
            return;
        }
        AudioCacheMap cacheMap;
        try (InputStream in = new FileInputStream(file)) {
            // A cut-off or malformed file, or an unknown status name, arrives here as an
            // IOException and yields ERROR.
            cacheMap = AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize());
        } catch (IOException e) {
            e.printStackTrace();
            sendResult(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        // Registration happens only after a complete read, so a failed read registers nothing.
        AudioCacheService.putCacheMap(filename, cacheMap);
        sendResult(BROADCAST_LOADED, filename, mergeAndDelete);
    }

    private void sendResult(String action, String filename, boolean mergeAndDelete) {
        // Every result carries this category, so a receiver's filter must list CATEGORY_DEFAULT to
        // match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete));
    }
}
