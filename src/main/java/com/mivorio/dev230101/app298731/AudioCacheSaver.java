/*
 * Persists one registered cache map to the app's private storage on a worker thread and reports
 * the result by local broadcast. Each start first raises a foreground notification, and then the
 * request is queued. The handler looks the map up by file name, writes it over any existing file
 * and broadcasts SAVED, or ERROR when no map is registered or the write fails. The notification
 * helper is shared with the updater, so both run under the same low-importance channel.
 */
package com.mivorio.dev230101.app298731;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file name (AudioCacheService.getCacheMap) to that file in
 * the app's private files, then broadcasts SAVED or ERROR with FILENAME. It is started with
 * startForegroundService, so every start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED =
            "com.mivorio.dev230101.app298731.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev230101.app298731.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app298731.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after it
        // starts or the system stops it, so this runs before the request is queued.
        startForegroundNotification(this, R.id.audio_cache_saver_notification, R.string.audio_cache_saving);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Stays ERROR unless a write completes.
        String action = BROADCAST_ERROR;
        if (cacheMap != null) {
            // MODE_PRIVATE replaces an existing file. writeTo only flushes, so the try block is
            // what closes the stream.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cacheMap.writeTo(out);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename));
    }

    /**
     * Puts the service in the foreground with a small notification on the "audio_cache" channel,
     * creating the channel when AudioCacheService has not done so yet. Also used by
     * AudioCacheUpdater.
     */
    static void startForegroundNotification(Service service, int notificationId, int titleId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O; on older versions the channel id given to the
            // builder is ignored.
            if (notificationManager.getNotificationChannel("audio_cache") == null) {
                notificationManager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        // The notification is ongoing, so it cannot be swiped away while the work runs, and it
        // shows no timestamp.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(titleId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Each caller passes its own id resource, so the saver's and the updater's notifications
        // do not replace each other.
        service.startForeground(notificationId, notification);
    }
}
