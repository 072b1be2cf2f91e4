/*
 * Keeps one audio cache map in memory for the current cache file, starts downloads into it, and
 * reports every change as a local broadcast. startDownload queues an item, raises the foreground
 * notification and starts the downloader service. FileDownloaderReceiver then updates item status
 * and lowers the active-download count, and when the count reaches zero the map is saved if it
 * changed and the notification is dropped. Loading and saving run in separate loader and saver
 * services that receive only a file name, so the map is put in the static cacheMaps registry under
 * that name before saving. Results come back to the inner receivers, which act only on the file in
 * flight. onCreate must run first, since it sets broadcastManager and registers the receivers that
 * onDestroy removes.
 */
package com.mivorio.dev230101.app298731;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheControl methods act on cacheMap and return empty or false defaults once onDestroy
 * has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Shared by every instance and keyed by cache file name. It stays null until the first
     * putCacheMap, so each reader checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Name of the cache file whose load is in flight, or "" when none is. Loader results for any
     * other name are ignored, except a LOADED result for currentFile.
     */
    private String loadingFile;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. A second save of the
     * same name is refused until the saver reports SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * isChanged compares lastChangeTime with this value. A successful save sets it to the save's
     * start time, not the finish time, so a change made while the saver ran still counts as
     * unsaved.
     */
    private long lastSaveTime = 0l;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * A load that waits for the current save to end. Each saver outcome starts it and then clears
     * it.
     */
    private String pendingLoadFile = "";
    /**
     * URLs whose download this service started or saw reported as downloading. The set is reset to
     * null whenever it empties, so isPending tests for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Raised once per started download by showForegroundNotification and lowered by each finish,
     * cancel or error that counts. It is clamped at zero, and reaching zero saves changes and
     * stops the foreground state.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Cache file that cacheMap belongs to, or "" before any switch. It stands in for a missing
     * FILENAME in SAVE_CACHE and LOAD_CACHE, and it goes with each download so results can be
     * matched to this map.
     */
    String currentFile = "";
    /**
     * Built once and reused, so progress updates change the same notification under the same id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * First constructor argument for every AudioCacheMap created here.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Given to every map this service adopts. A successful removal is broadcast as DELETED, and a
     * failed one as ERROR with a message that names the path.
     */
    private AudioCacheMap.RemoveCallback removeCallback = new AudioCacheMap.RemoveCallback() {
        @Override
        public final void onRemove(String itemKey, String localPath, boolean result) {
            if (result) {
                broadcastDeleted(itemKey, localPath);
            } else {
                broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };
    /**
     * Made with no status listener; onCreate attaches statusCallback, so status changes reach the
     * service only after onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), removeCallback);

    /**
     * Each call raises activeDownloads, so every started download needs exactly one counted end
     * event before the count can reach zero. Reusing one id replaces the visible notification
     * instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Each status change stamps lastChangeTime, which marks the map as unsaved for isChanged. It
     * then broadcasts STATUS_CHANGE with the status enum name and the item key, and forwards the
     * change to statusListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChange(String itemKey, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.mivorio.dev230101.app298731.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev230101.app298731.extra.STATUS", status.name())
                    .putExtra("com.mivorio.dev230101.app298731.extra.FILE", itemKey));
            if (statusListener != null) {
                statusListener.onStatusChange(itemKey, status);
            }
        }
    };
    private StatusListener statusListener;
    LocalBroadcastManager broadcastManager;

    /**
     * A null or empty name is ignored. A null map removes that name's entry, and any other map
     * replaces it. The registry is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences. An
     * empty name gives false, and the name must not be null because its length is read first.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            return (prefs != null) && prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Saves under currentFile only if something changed after the start of the last successful
     * save. With an empty currentFile, startSaving does nothing.
     */
    private void saveIfChanged() {
        if (!isChanged()) {
            return;
        }
        saveCache(currentFile);
    }

    /**
     * Refuses an empty name, a null map, or the file already being saved. The map is registered
     * before the saver starts, because the intent carries only the name. ContextCompat starts the
     * saver as a foreground service on Android O and later.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        if (filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.mivorio.dev230101.app298731.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    private void broadcastAlreadyInCache(String itemKey, String targetPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app298731.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app298731.extra.FROM_URI", itemKey)
                .putExtra("com.mivorio.dev230101.app298731.extra.TO_PATH", targetPath));
    }

    /**
     * Sets the "notfound_" flag for the name. apply writes it asynchronously. A null or empty name
     * is skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps repeated progress updates quiet.
     */
    private NotificationCompat.Builder buildDownloadNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles the four loader outcomes. Each one matters only for the in-flight load, for
     * currentFile, or for a merge request.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app298731.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app298731.extra.MERGE_AND_DELETE", false);
                    // A merge request folds another cache file into the current map and then
                    // deletes that file. It is handled whatever loadingFile holds.
                    if (mergeAndDelete) {
                        boolean merged = false;

                        // Merge the loaded map into the current one, then delete its file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap savedCacheMap = getCacheMap(filename);
                            if (savedCacheMap != null) {
                                // The loaded map takes this service's callbacks before it becomes
                                // current, so later changes on it reach the service.
                                savedCacheMap.removeCallback = removeCallback;
                                savedCacheMap.statusListener = statusCallback;
                                if (savedCacheMap != cacheMap) {
                                    if (cacheMap != null) {
                                        // The current map's entries go into the loaded map. The
                                        // loaded map then becomes current and is registered under
                                        // currentFile, not under its own name.
                                        savedCacheMap.mergeFrom(cacheMap);
                                    }
                                }
                                cacheMap = savedCacheMap;
                                putCacheMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and its result
                                // is ignored.
                                File loadedFromFile = getFileStreamPath(filename);
                                String savedFilename = loadedFromFile.getAbsolutePath();
                                if (loadedFromFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // nothing to do here
                                        }
                                    }).execute(savedFilename);
                                }
                                // Flags the merged file as not found and drops its registry entry,
                                // so its name no longer leads to the merged map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                merged = true;
                            }
                        }

                        // A fresh change stamp makes the next saveIfChanged write the merged map.
                        // LOADED is broadcast only when a merge actually happened.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // A non-merge result counts only for currentFile; one for any other file
                        // only ends the load in flight. Merging from the current map keeps entries that were
                        // added while the load ran.
                        switchCache(filename, true);
                        // The load this result completes is no longer waiting.
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }

                        // Marks the map unsaved, because switchCache may have merged entries into
                        // it, and clears loadingFile only after LOADED is sent.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app298731.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev230101.app298731.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app298731.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app298731.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app298731.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * All three outcomes clear savingFile and then start any deferred load. Only SAVED moves
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app298731.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Example: a save starts at 1000, a status change lands at 1500, and SAVED
                    // arrives at 2000. lastSaveTime becomes 1000, which is below 1500, so
                    // isChanged stays true.
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.mivorio.dev230101.app298731.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev230101.app298731.extra.FILENAME", filename));
                    savingFile = "";
                    // savingFile is cleared first, so a deferred load starts with no save in
                    // flight.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app298731.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app298731.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Always saves the current map, whatever the name. A different name registers the current map
     * under that name as well.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The setters below change the current map, which sends status changes through statusCallback.
     * With no map, as after onDestroy, they do nothing.
     */
    @Override
    public final void setItemSize(String itemKey, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(itemKey, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String itemKey, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(itemKey, size, status);
        }
    }

    @Override
    public final void setItemStatus(String itemKey, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(itemKey, status);
        }
    }

    final void broadcastDownloaded(String itemKey, String targetPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app298731.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app298731.extra.FROM_URI", itemKey)
                .putExtra("com.mivorio.dev230101.app298731.extra.TO_PATH", targetPath));
    }

    /**
     * With no map registered under the name, an empty map is created, registered and loaded into,
     * and a later LOADED for that name calls back here. With a map registered, that map takes this
     * service's callbacks and, if it is a different object and merging was asked, the current
     * entries are copied into it. A null or empty name gives a fresh map that is neither
     * registered nor loaded.
     */
    final void switchCache(String filename, boolean mergeFromCurrent) {
        AudioCacheMap savedCacheMap = getCacheMap(filename);
        if (savedCacheMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), removeCallback);
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            savedCacheMap.removeCallback = removeCallback;
            savedCacheMap.statusListener = statusCallback;
            if (mergeFromCurrent) {
                if (cacheMap != null) {
                    if (savedCacheMap != cacheMap) {
                        savedCacheMap.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = savedCacheMap;
        }
        // Set after the map swap, so a LOADED result for this name now matches currentFile.
        currentFile = filename;
    }

    /**
     * Returns true when the url is already pending, is cached with its file present, or a download
     * was started. Returns false for a null or empty url, no map, or no network. The foreground
     * notification is raised only for a download that is started.
     */
    @Override
    public final boolean startDownload(String url, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already in flight returns true at once, which keeps duplicate requests from
        // starting a second download or raising the count twice.
        if (isPending(url)) {
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {
            // A cached item whose file still exists is marked READY and reported as
            // ALREADY_IN_CACHE. If the file is gone, the request falls through to a new download.
            if (!overwriteExisting && cacheMap.isCached(url)) {
                String savedFilename = cacheMap.getItemPath(url);
                File file = new File(savedFilename);
                if (file.exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, savedFilename);
                    return true;
                }
            }
            if (NetworkCheck.isAvailable()) {
                // Returns false with no network. Otherwise the status is set to QUEUED, which also
                // stamps the map as changed through statusCallback.
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // The allocated path is stored on the item, and TO_PATH reads it back through
                // getItemPath.
                String filename = cacheMap.allocatePath(url);
                cacheMap.setPath(url, filename);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.mivorio.dev230101.app298731.extra.FROM_URI", url);
                downloaderIntent.putExtra("com.mivorio.dev230101.app298731.extra.TO_PATH", cacheMap.getItemPath(url));
                downloaderIntent.putExtra("com.mivorio.dev230101.app298731.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.mivorio.dev230101.app298731.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this name with currentFile to decide whether a
                // result belongs to the live map.
                downloaderIntent.putExtra("com.mivorio.dev230101.app298731.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloaderIntent.putExtra("com.mivorio.dev230101.app298731.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.mivorio.dev230101.app298731.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("com.mivorio.dev230101.app298731.extra.OVERWRITE", false);
                // The downloader gets a list of MIME types to reject, here only text/html.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.mivorio.dev230101.app298731.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The count goes up before the downloader starts and the URL becomes pending after
                // it, so one counted end event balances the increment.
                showForegroundNotification(buildDownloadNotification().setContentText("").build());
                startService(downloaderIntent);
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when the service holds no map.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * The set is created lazily. Adding a URL that is already pending changes nothing.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * An empty name and a repeat of the in-flight name are ignored. A different name replaces
     * loadingFile, so the earlier load's CANCELLED, ERROR or FILE_NOT_FOUND results are then
     * dropped.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev230101.app298731.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // A load that was waiting for this name is now under way.
        if (filename.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }

    final void broadcastDeleted(String itemKey, String localPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app298731.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app298731.extra.FROM_URI", itemKey)
                .putExtra("com.mivorio.dev230101.app298731.extra.TO_PATH", localPath));
    }

    @Override
    public final void setItemPinned(String itemKey, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(itemKey, pinned);
        }
    }

    @Override
    public final void setPlaybackPosition(String itemKey, int position) {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(itemKey, position);
        }
    }

    /**
     * Generic error with an empty FILE, used when no message or item applies.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app298731.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app298731.extra.FILE", ""));
    }

    /**
     * The first argument goes into FILE. Callers pass an item key or URL there, not only a cache
     * file name.
     */
    final void broadcastErrorMessage(String filename, String message) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app298731.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app298731.extra.ERROR_MESSAGE", message)
                .putExtra("com.mivorio.dev230101.app298731.extra.FILE", filename));
    }

    /**
     * A null URL or an empty pending set gives false.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
    }

    /**
     * haveCacheMap is true when the result names currentFile. Without it, a result still acts on
     * the current map if that map has the URL. Results for other cache files are forwarded to the
     * updater on DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.AUDIO_CACHE_FILENAME");
            boolean haveCacheMap = (filename != null) && filename.equals(currentFile);
            // Marking the URL pending here also covers downloads that were not started through
            // startDownload.
            if ("com.mivorio.dev230101.app298731.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (haveCacheMap || cacheMap.hasItem(fromUrl)) {
                        String toFilename = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.TO_PATH");
                        cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(fromUrl);
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.mivorio.dev230101.app298731.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.mivorio.dev230101.app298731.extra.FROM_URI", fromUrl)
                                .putExtra("com.mivorio.dev230101.app298731.extra.TO_PATH", toFilename));
                    }
                }
            }
            if ("com.mivorio.dev230101.app298731.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (haveCacheMap || cacheMap.hasItem(fromUrl)) {
                        String toFilename = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.TO_PATH");
                        // A finished download is pinned and then set to DOWNLOADED, and both calls
                        // go through the map's listener.
                        cacheMap.setPinned(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app298731.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The autoplay intent is sent before the pending and count
                            // bookkeeping. A cancelled PendingIntent is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app298731.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing to do here
                                }
                            }
                        }
                        // wasPending must be read before the URL is removed. Read afterwards,
                        // isPending would be false and the count would never come down.
                        boolean wasPending = haveCacheMap || isPending(fromUrl);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toFilename);

                        // Clamping covers results this instance never counted. For example, if
                        // haveCacheMap is true while the count is 0, it falls to -1 and is reset
                        // to 0, which then saves and stops the foreground state.
                        if (wasPending) {
                            // Remove from download count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The save is started before stopForeground removes the
                                // notification.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!haveCacheMap) {
                        // The download belongs to another cache file; let the updater record it there
                        String localPath = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.TO_PATH");
                        // All three values must be non-empty before the updater is started.
                        if (filename != null && !filename.isEmpty()
                                && fromUrl != null && !fromUrl.isEmpty()
                                && localPath != null && !localPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.mivorio.dev230101.app298731.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra from the downloader result is copied, including the
                                // autoplay ones, and then KEY, PATH and the cache name are set on
                                // top.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.mivorio.dev230101.app298731.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.mivorio.dev230101.app298731.extra.KEY", fromUrl);
                            serviceIntent.putExtra("com.mivorio.dev230101.app298731.extra.PATH", localPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app298731.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (haveCacheMap || cacheMap.hasItem(fromUrl)) {
                        long progress = intent.getLongExtra("com.mivorio.dev230101.app298731.extra.PROGRESS_BYTES", 0l);
                        long total = intent.getLongExtra("com.mivorio.dev230101.app298731.extra.TOTAL_BYTES", 0l);
                        String filePath = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.TO_PATH");
                        String fileTitle = "";
                        // The title is the last path segment, split at '/' or else at '\\'. For
                        // example, "/music/a/b.mp3" gives "b.mp3", and a path with neither
                        // separator is shown whole.
                        if (filePath != null) {
                            fileTitle = filePath;
                            int pos = fileTitle.lastIndexOf('/');
                            if (pos < 0) {
                                pos = fileTitle.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileTitle = fileTitle.substring(pos + 1);
                            }
                        }
                        Notification notification = buildDownloadNotification().setContentText(fileTitle).setProgress((int) total, (int) progress, false).build();
                        // Same id as the foreground notification, so the shown download progress
                        // replaces the foreground content.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev230101.app298731.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (haveCacheMap || cacheMap.hasItem(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                        boolean wasPending = haveCacheMap || isPending(fromUrl);
                        if (wasPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUrl);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            // Remove from download count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app298731.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (haveCacheMap || cacheMap.hasItem(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUrl, errorMessage);
                        } else {
                            broadcastError();
                        }
                        // The count logic here matches the cancel branch, so an error also
                        // releases its slot in the count.
                        boolean wasPending = haveCacheMap || isPending(fromUrl);
                        if (wasPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUrl);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            // Remove from download count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater for downloads recorded in another cache file. The count and
     * the pending set change only for URLs still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app298731.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app298731.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app298731.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do here
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Pending status decides only
                    // whether the count drops.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // Remove from download count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.mivorio.dev230101.app298731.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A cancel or error from the updater sends no broadcast; it only releases a
                    // pending URL and its count slot.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Remove from download count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app298731.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Remove from download count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a download with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean requestDownload(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns false with no map, an empty key or no network. It returns true for any cached key,
     * even when the path is empty and nothing is done. An existing file is deleted asynchronously;
     * success unpins the item and sets it READY, and failure broadcasts an error. A missing file
     * is unpinned and set READY at once, with no DELETED broadcast.
     */
    public final boolean deleteItem(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0 || !NetworkCheck.isAvailable()) {
            return false;
        }
        if (cacheMap.isCached(key)) {
            final String path = cacheMap.getItemPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cacheMap.setPinned(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setPinned(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no map.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap == null) {
            return CacheItem.empty();
        } else {
            return cacheMap.getItem(key);
        }
    }

    /**
     * The lookups below give false or "" when no map is held.
     */
    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getItemFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemFileName(key);
        } else {
            return "";
        }
    }

    /**
     * Sends LOADED with the cache file name, after a switch or a merge.
     */
    final void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app298731.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app298731.extra.FILENAME", filename));
    }

    /**
     * Sends CANCELLED with the cache file name, for both load and save cancels.
     */
    final void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app298731.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app298731.extra.FILENAME", filename));
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // broadcastManager is set first, because the receivers and callbacks below send through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkCheck.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is silent, hidden on the
        // lock screen and shows no badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // A missing map, or the shared EMPTY_MAP, is replaced with a fresh one so that status
        // changes can be attached and recorded.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), removeCallback);
        }
        cacheMap.statusListener = statusCallback;
        // Each receiver is registered only once. Registering the saver and loader receivers also
        // resets their in-flight names, since no earlier result is expected.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298731.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev230101.app298731.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev230101.app298731.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev230101.app298731.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app298731.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.mivorio.dev230101.app298731.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.mivorio.dev230101.app298731.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.mivorio.dev230101.app298731.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, savedFilter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.mivorio.dev230101.app298731.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.mivorio.dev230101.app298731.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.mivorio.dev230101.app298731.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.mivorio.dev230101.app298731.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.mivorio.dev230101.app298731.AudioCacheUpdater.broadcast.SAVED");
            savedFilter.addAction("com.mivorio.dev230101.app298731.AudioCacheUpdater.broadcast.CANCELLED");
            savedFilter.addAction("com.mivorio.dev230101.app298731.AudioCacheUpdater.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, savedFilter);
        }
    }

    /**
     * Receivers are removed first, so no result changes state during teardown. saveIfChanged runs
     * before cacheMap is cleared, and startSaving has put the map in the static registry where the
     * saver can still reach it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may remain in the static registry, so its callbacks are detached from the
        // destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removeCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
     * FILENAME is empty, and ONLY_IF_CHANGED skips a save when nothing changed. START_NOT_STICKY
     * keeps the system from restarting the service with no pending intents after a kill.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev230101.app298731.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev230101.app298731.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            if (!intent.getBooleanExtra("com.mivorio.dev230101.app298731.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev230101.app298731.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev230101.app298731.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev230101.app298731.AudioCache.action.DOWNLOAD")) {
            startDownload(
                    intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev230101.app298731.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev230101.app298731.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev230101.app298731.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.mivorio.dev230101.app298731.AudioCache.action.DELETE")) {
            deleteItem(
                    intent.getStringExtra("com.mivorio.dev230101.app298731.extra.FROM_URI")
            );
        }
        return START_NOT_STICKY;
    }

}
