/*
 * Runs one soundboard screen that lists a playlist of tracks and drives playback through a bound
 * player service and a bound cache service. The playlist either comes from resource arrays or is
 * loaded and expanded by a background playlist manager, which reports back through local
 * broadcasts. onStart binds the services and registers three receivers, and onStop saves, cancels
 * and undoes all of it, so everything that touches playerService or cacheService must tolerate
 * them being null. Player broadcasts keep the seek bar and list rows current. Long-press menus
 * show track details or set a track as ringtone, notification or alarm sound after the storage and
 * system-settings permission round trips.
 */
package com.mivorio.dev230101.app298731;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity receives list taps and context-menu creation from PlaylistAdapter and button clicks
 * through onClick. The playlist field is its local copy of the tracks. playerService and
 * cacheService are only set inside the two ServiceConnection callbacks, so every use before
 * binding completes falls into a null branch.
 */
public class Audio33105 extends MivorioActivity
        implements PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener,
        View.OnClickListener {

    /**
     * Shared helper whose only use here is in isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private static boolean initialized = true;

    /**
     * Background pass over the playlist that brings each cache record in line with the files on
     * storage and, when the player is bound, with the live player state. It returns true when it
     * changed any record, and onPostExecute then redraws the list. cacheConnection creates and
     * starts it after binding, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Must be assigned before execute(), because doInBackground dereferences it with no null
         * check.
         */
        Audio33105 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Set to true by every branch that changes a cache record, so one changed item is
            // enough to trigger a single full list refresh.
            boolean syncNeeded = false;

            // With no playlist or no cache service there is nothing to compare, and the task
            // returns false without touching anything.
            if (activity.playlist != null && activity.cacheService != null) {
                String extStorageState = Environment.getExternalStorageState();
                // A read-only mount is accepted here because the pass only checks whether files
                // exist and never writes them.
                boolean isExtStorageAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                // Read once per run, so a network change during the loop does not affect which
                // queued downloads get resumed.
                boolean networkIsAllowed = NetworkCheck.isDownloadAllowed();

                // Two loops follow. With a player bound, the cache status is also made to mirror
                // playback and queued downloads are resumed. Without one, only pinned and
                // downloaded files are checked.
                if (activity.playerService != null) {
                    // Only when the service is playing this same playlist does its current item
                    // count. Otherwise the comparison is made against AudioItem.empty(), so
                    // isPlaylistActive stays false and no status mirroring happens.
                    boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    AudioItem nowPlayingItem;
                    if (isPlaylistActive) {
                        nowPlayingItem = activity.playerService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }

                    int numItems = activity.playlist.size();
                    for (int i  = 0; i < numItems; i++) {
                        // cancel(true) from onStop sets this flag, so the loop stops at the next
                        // item instead of running over the whole list.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // Cache records are keyed by the raw uri, while the now-playing match
                            // below uses normalized uris compared ignoring case.
                            String cacheKey = item.uri;
                            boolean isNowPlayingItem = false;
                            if (nowPlayingItem != null && item.uri != null && nowPlayingItem.uri != null) {
                                String mediaUrl = AudioItem.normalizeUri(item.uri);
                                String nowPlayingUrl = AudioItem.normalizeUri(nowPlayingItem.uri);
                                // For example, two uris that differ only in letter case after
                                // normalizing count as the same item, so the record is treated as
                                // the now-playing one.
                                isNowPlayingItem = mediaUrl.equalsIgnoreCase(nowPlayingUrl);
                            }

                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cachedItem = activity.cacheService.getItem(cacheKey);
                                // A pinned record is kept pinned only while its file can be found.
                                // If storage is unmounted or the file name is empty, fileExists
                                // stays false and the item is unpinned.
                                if (cachedItem.pinned) {
                                    boolean fileExists = false;
                                    // The repeated cacheService null check is always true here,
                                    // because the outer condition already required it. Only
                                    // storage state and file name decide the check.
                                    if (isExtStorageAvailable
                                            && activity.cacheService != null
                                            && cachedItem.fileName != null
                                            && cachedItem.fileName.length() > 0) {
                                        String filepath = activity.cacheService.getItemPath(cacheKey);
                                        File file = new File(filepath);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        // the pinned file is missing
                                        activity.cacheService.setItemPinned(cacheKey, false);
                                        // Unpinning changes what the list shows, so a refresh is
                                        // requested.
                                        syncNeeded = true;
                                    }
                                } else {
                                    // An unpinned record marked DOWNLOADED is settled either way.
                                    // If its file is found it gets pinned, and if not its status
                                    // drops to NONE. Both outcomes flag a refresh.
                                    if (cachedItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (isExtStorageAvailable
                                                && activity.cacheService != null
                                                && cachedItem.fileName != null
                                                && cachedItem.fileName.length() > 0) {
                                            String filepath = activity.cacheService.getItemPath(cacheKey);
                                            File file = new File(filepath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }

                                        if (fileExists) {
                                            activity.cacheService.setItemPinned(cacheKey, true);
                                        } else {
                                            // file was not found!
                                            activity.cacheService.setItemStatus(cacheKey, CacheItem.Status.NONE);
                                        }
                                        syncNeeded = true;
                                    }
                                }

                                // Status is read from the cachedItem fetched at the top of this
                                // iteration, after the pin and file checks above.
                                CacheItem.Status status = cachedItem.status;
                                // Queued downloads are only resumed when the network allows it,
                                // and only for items that are cacheable and not live streams.
                                if (networkIsAllowed && status == CacheItem.Status.QUEUED) {
                                    // resume a queued download
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else {
                                    // A record left PLAYING or STREAMING for a track that is not
                                    // the current item of the active playlist is reset to STOPPED.
                                    // An example is a track still marked PLAYING after the player
                                    // moved to a different playlist.
                                    if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                            && (!isPlaylistActive || !isNowPlayingItem)) {
                                        activity.cacheService.setItemStatus(cacheKey, CacheItem.Status.STOPPED);
                                        syncNeeded = true;
                                    }
                                }
                            }

                            // The current item of the active playlist gets its status from the
                            // player. This runs even when the cache has no record for it, because
                            // setItemStatus is called with the key directly.
                            if (isPlaylistActive && isNowPlayingItem) {
                                CacheItem.Status playerStatus;

                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        playerStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.Status.PLAYING;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    // we are paused
                                    playerStatus = CacheItem.Status.PAUSED;
                                } else {
                                    // Neither playing nor paused leaves the record's status as it
                                    // was.
                                    playerStatus = null;
                                }

                                if (playerStatus != null) {
                                    activity.cacheService.setItemStatus(cacheKey, playerStatus);
                                    syncNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player bound: the same pinned and downloaded file checks as above, with
                    // no status mirroring and no resumed downloads.
                    int numItems = activity.playlist.size();
                    for (int i  = 0; i < numItems; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;

                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cachedItem = activity.cacheService.getItem(cacheKey);
                                if (cachedItem.pinned) {
                                    // This item is pinned
                                    boolean fileExists = false;
                                    if (isExtStorageAvailable
                                            && activity.cacheService != null
                                            && cachedItem.fileName != null
                                            && cachedItem.fileName.length() > 0) {
                                        String filepath = activity.cacheService.getItemPath(cacheKey);
                                        File file = new File(filepath);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        // the pinned file is missing
                                        activity.cacheService.setItemPinned(cacheKey, false);
                                        syncNeeded = true;
                                    }
                                } else {
                                    if (cachedItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (isExtStorageAvailable
                                                && activity.cacheService != null
                                                && cachedItem.fileName != null
                                                && cachedItem.fileName.length() > 0) {
                                            String filepath = activity.cacheService.getItemPath(cacheKey);
                                            File file = new File(filepath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }

                                        if (fileExists) {
                                            activity.cacheService.setItemPinned(cacheKey, true);
                                        } else {
                                            // file was not found!
                                            activity.cacheService.setItemStatus(cacheKey, CacheItem.Status.NONE);
                                        }
                                        syncNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return syncNeeded;
        }


        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task exits early, and the adapter is only redrawn
         * when doInBackground reported a change.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // exit early if canceled
            if (isCancelled()) return;

            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the player service's local broadcasts. Everything is ignored unless the service is
     * playing this activity's playlist, so a track playing from another screen cannot move this
     * seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) return;

            // A state change redraws every row so the play indicators follow the player, and it
            // resets the seek bar range to the DURATION extra, which is 0 when absent.
            if ("com.mivorio.dev230101.app298731.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.mivorio.dev230101.app298731.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev230101.app298731.extra.PLAYER_TYPE",
                        0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (seekBar != null) {
                    seekBar.setMax(intent.getIntExtra("com.mivorio.dev230101.app298731.extra.DURATION", 0));
                    // Removing queued runs before posting keeps a single progressUpdater chain.
                    // Without it, each state change would add another chain that reschedules
                    // itself every second.
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.post(progressUpdater);
                }
            } else if ("com.mivorio.dev230101.app298731.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates set the bar directly. The time label is looked up lazily,
                // because onStop does not clear currentTimeView but it may not have been found
                // yet.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev230101.app298731.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String formatted = TimeFormatter.format(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(formatted);
                    }
                }
            } else if ("com.mivorio.dev230101.app298731.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev230101.app298731.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev230101.app298731.broadcast.ERROR".equals(action)) {
                // Error text goes to the title view through setStatusText, which also stores it so
                // onSaveInstanceState can keep it.
                String msg = intent.getStringExtra(
                        "com.mivorio.dev230101.app298731.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from the playlist manager service: loaded, not loaded, expanded, saved and
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced. The service is only handed the
                // new copy if it has no playlist or is playing this same one, so a playlist from
                // another screen is not overwritten.
                boolean shouldUpdatePlayerService = false;
                if (playerService != null) {
                    Playlist activePlaylist = playerService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.isSamePlaylist(playlist)) {
                        shouldUpdatePlayerService = true;
                    }
                }

                // Modes are read before the swap and written onto the loaded playlist. The stored
                // repeat preference therefore wins over whatever mode was saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio33105_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first lets the new playlist take over the service's current track
                    // index before the list draws it.
                    syncPlaylistWithService(playlist);

                    refreshList();

                    // The loaded copy, now carrying the current modes and index, is written back
                    // through the manager.
                    savePlaylist();

                    if (shouldUpdatePlayerService) {
                        playerService.setPlaylist(playlist);
                        playerService.updateMode = 1;
                    }
                }
            } else if ("com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand
                expandPlaylist();
            } else if ("com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without savePlaylist. The expand request
                // already asks the manager to save after expanding.
                boolean shouldUpdatePlayerService = false;
                if (playerService != null) {
                    Playlist activePlaylist = playerService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.isSamePlaylist(playlist)) {
                        shouldUpdatePlayerService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio33105_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    if (shouldUpdatePlayerService) {
                        playerService.setPlaylist(playlist);
                        playerService.updateMode = 1;
                    }
                }

                // Runs whether or not a new playlist was obtained, so the refresh spinner always
                // stops after an expand result.
                hideRefreshButton();

            } else if ("com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a LoadStatus name. valueOf throws
                // IllegalArgumentException for a name the enum does not have.
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev230101.app298731.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    LoadStatus status = LoadStatus.valueOf(statusStr);
                    switch (status) {
                        // Only a failed expansion needs a UI change, stopping the spinner that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app298731.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev230101.app298731.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Completes the player binding and reconciles playlists with the service. Auto-play requests
     * that arrived before binding are carried out here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes out of the binder's reference, and the get() result is
            // null-checked before any use just below.
            playerService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && playerService != null) {
                Playlist stillCurrent = playerService.getPlaylist();
                // A service with no tracks takes this activity's playlist, with auto-advance
                // turned off.
                if (stillCurrent == null || stillCurrent.size() == 0) {
                    // we have a playlist, so initialize playerService with it
                    playerService.setPlaylist(playlist);
                    playerService.updateMode = 1;
                    playerService.setAutoAdvance(false);
                } else {
                    // the service already has this playlist, so use its copy
                    if (playlist.isSamePlaylist(stillCurrent)) {
                        playlist = stillCurrent;
                        playerService.updateMode = 1;
                        playerService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(stillCurrent);
                        }
                    }
                }

                // An AutoPlayTrack index from the launching intent takes priority over
                // refreshPending. Both are cleared so each fires at most once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. playerService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Completes the cache binding: it points the cache service at this screen's cache file, merges
     * an older per-activity cache file if one exists, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                // Three cases follow. If a map is loaded under another name, the old file is saved
                // first when it had a name, then the service switches. If no map is loaded, it
                // switches with false.
                if (cacheService.cacheMap != null) {
                    if (!filename.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCache(filename, true);
                        } else {
                            // The current map is put back under its own name and saved before
                            // switching, so records for the previous file are not lost.
                            AudioCacheService.putCacheMap(cacheService.currentFile, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.switchCache(filename, false);
                        }
                    }
                } else {
                    cacheService.switchCache(filename, false);
                }
            }

            // The older file is merged only when the service does not report it as not found and
            // it is not already the active file. The loader is asked to delete it after merging.
            String mergeFilename = "Audio33105_cache.dat";
            if (mergeFilename.length() > 0
                    && !AudioCacheService.isNotFound(cacheService, mergeFilename)
                    && !mergeFilename.equals(cacheService.currentFile)) {

                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app298731.extra.FILENAME", mergeFilename);
                intent.putExtra("com.mivorio.dev230101.app298731.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // A fresh task is made on every connect, because an AsyncTask can only be executed
            // once. onStop cancels and drops it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio33105.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops cacheControl, while cacheService keeps its last reference.
            cacheBound = false;
            cacheControl = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is called. It keeps onStart from binding a second time while the first
     * bind is still waiting for onServiceConnected. onStop clears it.
     */
    private boolean serviceStarted;
    private boolean cacheBound;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog flow: one for the details dialog
     * and one for the progress dialog shown while details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;
    private Playlist playlist;
    private AudioService playerService;
    private AudioCacheControl cacheControl;
    private AudioCacheService cacheService;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Read by refreshList and by playerConnection, which play track 0 when it is set and the
     * player is free. Both clear it after acting.
     */
    private boolean refreshPending;
    /**
     * Track index to play once both the playlist and the player are ready. -1 means no request.
     */
    private int autoPlayTrack = -1;
    private int sentinelX = -536870913;
    private int sentinelY = -536870913;

    /**
     * Permission flow state. The requested action code (1 ringtone, 2 notification, 3 alarm) and
     * the item position survive the dialog, the permission prompt and the settings screen. -1 in
     * either one means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to
     * decide whether a pause is a real leave.
     */
    private int initialRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass presumably sets the content view, since findViewById below relies on the
        // layout already being present.
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers and before any broadcast can arrive.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio33105_activity_title);

        // the recycler view
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the whole view when only item contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // find this activity's position in the activity class array
        if (activityIndex == -1) {
            // Finds this activity's position in a resource array of class names written relative
            // to the package. For example, with package p and entry Audio33105, the name compared
            // is p.Audio33105. If nothing matches, the index stays -1, and it is later passed to
            // ActivityTitles.get for share text.
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String myClassName = getClass().getName();
            String myPackage = getPackageName() + ".";
            int myIndex = -1;
            for (int i = 0; i < activityClassNames.length; ++i) {
                String className = myPackage + activityClassNames[i];
                if (myClassName.equals(className)) {
                    myIndex = i;
                    break;
                }
            }
            activityIndex = myIndex;
        }

        boolean isBecomingVisible = false;
        // Restores the dialog state. isBecomingVisible is true when the details dialog was open or
        // details were being fetched, and it is used below to force a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isBecomingVisible = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isBecomingVisible = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no automatic playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // start loading the playlist from file
        if (!Audio33105_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists come from the manager's saved file, accepted if younger than a
            // day. When a details dialog is open or being fetched, 0 is passed instead of a day.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo) {
                    maxAge = 0;
                }
                if (isBecomingVisible) {
                    // track info is shown or being fetched
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // build the playlist directly from the track resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built right away from four parallel resource arrays
                // (files, titles, descriptions, types), marked LOCAL, and shown right away without
                // the manager.
                playlistExpander.id = "Audio33105/playlist_0";
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.LOCAL;
                Resources res = getResources();
                String[] fileLinks = res.getStringArray(R.array.Audio33105_track_files);
                String[] titles = res.getStringArray(R.array.Audio33105_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio33105_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio33105_track_types);
                playlistExpander.setTracks(fileLinks, titles, descriptions, trackTypes);

                playlistExpander.orderType = Playlist.OrderType.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                refreshList();
            }
        } else {

            // The manager is busy, so its broadcast will deliver the playlist. On a fresh start,
            // the expandable flags are reset to their defaults for this screen.
            if (savedInstanceState == null && !isBecomingVisible) {
                // no saved state while the playlist is busy: reset these values to default
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // If the busy state is an expansion, the spinner is requested now. If the menu does
            // not exist yet, startProgressWhenReady holds the request for onCreateOptionsMenu.
            if (Audio33105_PlaylistManager.isExpanding(this)) {
                updateRefreshButton();
            }
        }

        // give me the volume rocker
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show content ads
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        // Loads content ads into the layout's container. onDelayedAdLoad repeats the same call.
        AdHelper.loadContentAd(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no default display is available, so the onPause comparison then never
            // matches a real rotation.
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home or a similar action stops playback, unless the activity is being
        // kept for a configuration change.
        if (playerService != null && !retainingConfig) {
            if (playerService.isPlaying()) {
                Intent intentStop = new Intent(playerService.getStopAction(), null, this,
                        playerService.getClass());
                startService(intentStop);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Keys must match the ones onCreate reads. A rename on one side silently loses that piece
        // of state.
        super.onSaveInstanceState(savedState);

        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll offset is only read from the live dialog view while it is showing. Otherwise
        // trackInfoScrollY keeps its last value.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause. onUserLeaveHint and
     * onDestroy check it so a rotation does not stop playback.
     */
    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Lifecycle order matters here. onStart binds and registers, and onStop undoes each step,
        // so the null and bound checks keep a repeated start from binding or registering twice.
        super.onStart();

        // Re-read on every start, so a preference changed on another screen applies when
        // returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the player service
        if (!serviceBound && !serviceStarted) {
            // Marked before binding so a second onStart before the connection callback does not
            // bind again.
            serviceStarted = true;
            Intent playerIntent = new Intent("com.mivorio.dev230101.app298731.soundboard.action.START",
                    null, this, SoundboardService.class);
            playerIntent.putExtra("com.mivorio.dev230101.app298731.extra.PLAYER_TYPE", 1);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound on every start that finds it unbound, and onStop always
            // unbinds it.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Looked up again on every start because onStop sets seekBar to null.
        seekBar = findViewById(R.id.seek_bar);

        // register to receive player service broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is only created when the field is null, and onStop unregisters it and
            // clears the field, so at most one instance of each is ever registered.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev230101.app298731.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app298731.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app298731.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app298731.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app298731.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // register for ringtone service broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev230101.app298731.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev230101.app298731.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // register for PlaylistManager broadcasts
        if (playlistReceiver == null) {
            // These actions must match the ones PlaylistManagerReceiver compares against, or the
            // matching branch never runs.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists have a manager status to act on. An already expanded playlist
        // is expanded again, and a saved one is reloaded with the one-day limit.
        if (playlistExpandable) {
            AdHelper.reset();

            LoadStatus status = Audio33105_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, since that work ends
        // with its own save.
        if (playlistExpandable) {
            if (!Audio33105_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling here stops the sync loop at its next item and keeps onPostExecute from
        // redrawing a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing serviceStarted too lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so onStart and setStatusText look the views up again.
        titleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    @Override
    public void onDestroy() {
        // Stops playback when the activity really ends. A destroy for a configuration change keeps
        // the sound going because retainingConfig is true then.
        if (playerService != null && !retainingConfig && playerService.isPlaying()) {
            Intent intentStop = new Intent(playerService.getStopAction(), null, this,
                    playerService.getClass());
            startService(intentStop);
        }
        // Cancels any running details task and forgets the pending item, so no callback shows a
        // dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback when the screen pauses with the display still at its starting rotation.
        // For example, created at ROTATION_0 and paused at ROTATION_0, it stops. Paused after
        // turning to ROTATION_90, it is treated as a rotation and keeps playing.
        if (playerService != null) {
            if (playerService.isPlaying()) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        Intent intentStop = new Intent(playerService.getStopAction(), null, this,
                                playerService.getClass());
                        startService(intentStop);
                    }
                }
            }
        }
        // The list position is saved on every pause and read back by refreshList.
        saveScrollPosition();
        // Reset here because onRetainCustomNonConfigurationInstance runs after onPause, so the
        // flag only covers the destroy that follows a retained change.
        retainingConfig = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share action is either forced onto the toolbar with its icon or removed from the
        // menu entirely.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for spinner control only when a refresh action is needed. A
        // spinner requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int tintColor, int swatchIndex) {
        // -1 means no tint color was found, and the previous color is kept.
        if (tintColor != -1) {
            toolbarColor = tintColor;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving the scroll position before expanding lets refreshList bring the list back
                // to the same place once the new playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String songName = "";

                // Share text comes from the player when it is active: the now-playing text, unless
                // it is the no-track placeholder, followed by a space and the uri for remote
                // items. For example, text T for a remote item with uri u gives the listening-to
                // message for T, then a space, then u.
                if (playerService != null && playerService.isActive()) {
                    String nowPlaying = playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && nowPlaying.equals(getString(R.string.no_track)) == false) {
                        songName = getString(R.string.listening_to, nowPlaying);
                    }

                    // pick up the URI too if possible
                    AudioItem nowPlayingItem = playerService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (songName.length() > 0) {
                            songName += " ";
                        }
                        songName += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songName = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to the listening-to message built from the activity title found
                // through activityIndex.
                if (songName.length() == 0) {
                    songName = getString(R.string.listening_to,
                            ActivityTitles.get(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only once a playlist exists. setRepeatMode updates the
                // service, the playlist and the stored preference.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent intentStop = new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass());
                    startService(intentStop);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // add a check mark to the currently selected repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        // Marks the stored repeat mode in the submenu. Any mode other than ONE_TRACK or ALL_TRACKS
        // marks the off item.
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int subItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedModeItem = repeatModeSubMenu.findItem(subItemId);
                if (selectedModeItem != null) {
                    selectedModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * acts on it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Shows the refresh spinner by expanding the item's action view. If there is no item yet, the
     * flag stays set so the menu code starts the spinner later.
     */
    private void updateRefreshButton() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request, so a later
     * menu creation does not restart it.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the player service, the local playlist and the
     * shared preference that getRepeatMode reads first. A null or empty toast shows nothing, and
     * one Toast is reused so repeated taps replace the text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev230101.app298731.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after this already
                // sees the new value.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(toast);
            this.toast.show();
        }
    }

    /**
     * Lowercases Soundboard and appends _event, giving soundboard_event.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio33105_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same class-name array that onCreate searches to find activityIndex.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /* audio toolbar */

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last status or error text. It is saved in onSaveInstanceState and reapplied in onCreate.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Replaced in onStart with the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Flags deciding which context-menu entries onCreateItemContextMenu adds and which
     * onContextItemSelected honours.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean currentTimeVisible = false;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created on the activity's creating thread, so posted runnables run on the UI thread even
     * when they come from background task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time view between visible and invisible. currentTimeVisible
     * records which state the next run applies.
     */
    private DelayedRunner blinkTask = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Polls the player position once a second while it plays, updating the bar and the time label.
     * It reschedules itself only while playing, so the chain ends on pause or stop, and the next
     * STATE_CHANGED broadcast restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int millisecondsPlayed = playerService.getCurrentPosition();
                    // -1 from getCurrentPosition is still written to the bar, but the label shows
                    // 0:00 instead of a formatted time.
                    if (millisecondsPlayed != -1) {
                        seekBar.setProgress(millisecondsPlayed);

                        String timeStr = TimeFormatter.format(millisecondsPlayed);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(timeStr);
                        }
                    } else {
                        seekBar.setProgress(millisecondsPlayed);

                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when both are present and the service holds the same playlist as this screen. The
     * receivers and the prev and next buttons use it to choose between talking to the service and
     * moving the local index.
     */
    private boolean isPlaylistActive() {
        if (playerService == null || playlist == null) return false;

        return playlist.isSamePlaylist(playerService.getPlaylist());
    }

    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (playerService != null) {
                    // start the service
                    playerService.setPlaylist(playlist);
                    // Play hands over the local playlist and starts at the playlist's current
                    // index, or 0 when there is no playlist.
                    playerService.updateMode = 1;
                    Intent intentStart = new Intent(playerService.getPlayAction(), null, this,
                            playerService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intentStart.putExtra("com.mivorio.dev230101.app298731.extra.TRACK_INDEX", trackIndex);
                    intentStart.putExtra("com.mivorio.dev230101.app298731.extra.PLAYER_TYPE", 1);
                    startService(intentStart);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (playerService != null) {
                    Intent intentPause = new Intent(playerService.getPauseAction(), null, this,
                            playerService.getClass());
                    startService(intentPause);
                }
                break;

            case R.id.stop:
                if (null != playerService) {
                    Intent intentStop = new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass());
                    startService(intentStop);
                }
                break;

            case R.id.prev:
                // When the service plays this playlist, it is told to go back. Otherwise only the
                // local current index moves and the rows are redrawn to show it.
                if (isPlaylistActive()) {
                    Intent intentPrevious = new Intent(playerService.getPreviousAction(), null, this,
                            playerService.getClass());
                    startService(intentPrevious);
                } else {
                    // move the playlist position index back by 1
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                // Mirrors prev: the service moves on if it plays this playlist, otherwise the
                // local index advances with a MANUAL reason.
                if (isPlaylistActive()) {
                    Intent intentNext = new Intent(playerService.getNextAction(), null, this,
                            playerService.getClass());
                    startService(intentNext);
                } else {
                    // We are not in playlist mode, so move the playlist position along by 1
                    if (playlist != null) {
                        playlist.moveNext(Playlist.MoveReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String modeToast = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    modeToast = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    modeToast = getString(R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                modeToast = null;
                // Each tap moves the repeat mode one step around OFF, ONE_TRACK, ALL_TRACKS, then
                // OFF again, applying it and showing a toast through setRepeatMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        modeToast = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, modeToast);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        modeToast = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, modeToast);

                        return;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        modeToast = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, modeToast);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Stores the text for saving and shows it in the title view, which is looked up lazily because
     * onStop and playTrack clear it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Plays one list position. It sets the local current index, takes the item from the adapter,
     * hands the playlist to the service with auto-advance off and sends a play intent for that
     * index. Nothing is sent when the adapter has no item there or the service is not bound yet.
     */
    private void playTrack(int position) {
        // setup the item
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // find the item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.updateMode = 1;
            playerService.setAutoAdvance(false);

            Intent intent = new Intent(playerService.getPlayAction(),
                    null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev230101.app298731.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next status update looks up the title view again.
            titleView = null;

            // Binding with the same play intent when not bound yet. serviceStarted keeps onStart
            // from binding a second time.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so a tap with no valid position does nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the listening-to text for an item. The title gets a bracketed list of whichever of
     * artist, album and year are present, joined by commas. For example, title T with artist A and
     * year Y but no album gives T (A, Y). Remote items add a space and their uri. With no title,
     * the uri alone is used, and with neither, an empty string is wrapped.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Makes the new playlist agree with the player service and then hands it over. Playlists are
     * compared field by field, and if they differ but are the same playlist, the service's current
     * track is found in the new list and made current. A service holding a different playlist
     * causes an early return with no hand-over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = playerService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.comparator();
                Playlist localPlaylist = playlist;
                boolean upToDate;
                // Compares the activity's playlist field, not the argument, with the service's
                // copy. The receivers call this after assigning the argument to that field, so the
                // two are the same object there.
                if (localPlaylist == currentServicePlaylist) {
                    upToDate = true;
                } else {
                    upToDate = localPlaylist != null
                            && EqualityUtil.areEqual(currentServicePlaylist.orderType, localPlaylist.orderType)
                            && EqualityUtil.areEqual(currentServicePlaylist.id, localPlaylist.id)
                            && EqualityUtil.areEqual(currentServicePlaylist.name, localPlaylist.name)
                            && EqualityUtil.areEqual(currentServicePlaylist.assetFolder, localPlaylist.assetFolder)
                            && EqualityUtil.areEqual(currentServicePlaylist.shuffleMode, localPlaylist.shuffleMode)
                            && EqualityUtil.areEqual(currentServicePlaylist.details, localPlaylist.details)
                            && EqualityUtil.areEqual(currentServicePlaylist.repeatMode, localPlaylist.repeatMode)
                            && EqualityUtil.areEqual(currentServicePlaylist.options, localPlaylist.options)
                            && EqualityUtil.areEqual(currentServicePlaylist.items, localPlaylist.items)
                            && EqualityUtil.areEqual(currentServicePlaylist.ownerClassName, localPlaylist.ownerClassName);
                }
                if (!upToDate) {
                    // make sure it is still the same playlist
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) return;

                    // it IS the same playlist, so synchronize our track position with the service
                    int trackIndex = -1;
                    // First choice: the service playlist's own current index, when the item at
                    // that index is the one the player reports as playing.
                    int currentTrackIndex = currentServicePlaylist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        AudioItem currentTrack = currentServicePlaylist.getItem(currentTrackIndex);
                        AudioItem nowPlayingTrack = playerService.getCurrentItem();

                        boolean trackWasFound = AudioItem.isSameItem(currentTrack, nowPlayingTrack);
                        if (trackWasFound) {
                            trackIndex = currentTrackIndex;
                        }
                    }

                    // Otherwise the now-playing item is searched in the new list by equals, then
                    // by uri ignoring case. For example, a now-playing uri that differs from the
                    // list entry only in letter case still matches on the second pass.
                    if (trackIndex == -1) {
                        AudioItem nowPlayingTrack = playerService.getCurrentItem();
                        if (nowPlayingTrack != null) {
                            // find the now playing track in the playlist
                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; ++i) {
                                    if (nowPlayingTrack.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }

                            // if we can't find it, try to match the now playing item by URI
                            if (trackIndex == -1) {
                                String nowPlayingUri = nowPlayingTrack.uri;
                                if (newPlaylist.items != null && nowPlayingUri != null) {
                                    for (int i = 0, n = newPlaylist.items.size(); i < n; ++i) {
                                        AudioItem item = newPlaylist.items.get(i);
                                        if (nowPlayingUri.equalsIgnoreCase(item.uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is still -1, or out of range, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playlist state is copied over whenever the service already had a
                // playlist, whether or not the lists matched.
                newPlaylist.state = playerService.getPlaylistState();
            }

            playerService.setPlaylist(newPlaylist);
            playerService.updateMode = 1;
        }
    }

    // saved mode
    boolean showingTrackInfo;
    /**
     * Uri compared by isNewHtml. Streams matching it skip the statistics download. It is saved and
     * restored across recreation.
     */
    volatile String lastBadHtml;

    // saved trackInfoTask
    AudioItem pendingTrackItem;
    /**
     * Text shown by the details dialog. It is filled by showTrackInfo, saved in
     * onSaveInstanceState and read by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Running details task. The progress dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    MetadataTask trackInfoTask;
    private View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the details dialog, each section (artist, album, year, stream statistics,
        // description) has its heading, divider and text hidden with GONE when empty and shown
        // with the text otherwise. The title falls back to a no-title string.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // title
                        TextView title = trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            String t = trackInfoTitle;
                            if (t == null || t.length() <= 0) {
                                t = getString(R.string.track_has_no_title);
                            }
                            title.setText(t);
                        }

                        // artist
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                            // artist tag is not present
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        } else {
                            // artist tag is present
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        }

                        // album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView album = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            // album tag is not present
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        } else {
                            // album tag is present
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        }

                        // year
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView year = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                            // year tag is not present
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (year != null) {
                                year.setVisibility(View.GONE);
                            }
                        } else {
                            // year tag is present
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        }

                        // shoutcast
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                            // shoutcast does not exist
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setVisibility(View.GONE);
                            }
                        } else {
                            // shoutcast found!
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        }

                        // description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView description = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                            // description was not present
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (description != null) {
                                description.setVisibility(View.GONE);
                            }
                        } else {
                            // description was present
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (description != null) {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a posted runnable, because
                                // before layout the scroll view has no content height and scrollTo
                                // would have no effect.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }

                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Fetching details: live streams fetch stream statistics unless their uri equals
                // lastBadHtml, and files are read as assets or local paths. Every path ends in
                // showTrackInfo, or the fallback below, which dismiss this progress dialog.
                final AudioItem getting = pendingTrackItem;
                if (getting != null) {
                    if (getting.trackType.isLiveStream()) {
                        if (isNewHtml(getting.uri)) {
                            StreamMetadataTask downloader = new StreamMetadataTask(
                                    new StreamMetadataTask.StreamMetadataListener() {
                                        @Override
                                        public void onAllMetadataAvailable(String uri,
                                                                           String bufferName, IcecastStats stats) {
                                            showTrackInfo(getting, stats);
                                        }
                                    });
                            trackInfoTask = downloader;
                            downloader.execute(new String[] {getting.uri});
                        } else {
                            showTrackInfo(getting, IcecastStats.empty());
                        }
                    } else {
                        // File details ignore the statistics argument and always show the track
                        // with empty stats.
                        FileMetadataListener listener = new FileMetadataListener() {
                            @Override
                            public void onAllMetadataAvailable(String uri, String bufferName, IcecastStats stats) {
                                showTrackInfo(getting, IcecastStats.empty());
                            }
                        };

                        if (getting.isAsset()) {
                            // load the file as an asset
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            // Stored before execute so cancelling the progress dialog can stop it.
                            trackInfoTask = assetTask;
                            try {
                                // Asset paths get the playlist's asset folder in front when one is
                                // set. For example, folder sounds and uri a.mp3 open sounds/a.mp3.
                                String filePath = getting.uri;
                                String folder = playlist.assetFolder;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // If the asset cannot be opened, the details dialog still opens
                                // with the title and description already known, and no tags or
                                // statistics.
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // show what is known about the track
                                            trackInfoTitle = getting.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = getting.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // load the file as a local disk file
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] {getting.uri});
                        }
                    }
                } else {
                    // reset stuff
                    if (handler != null) {
                        // With no pending item there is nothing to fetch, and only the showing
                        // flag is cleared, on the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showingTrackInfo = false;
                            }
                        });
                    }
                }
                break;
        }

    }

    /**
     * Completion point for every details task. It clears the task state at once, then on the UI
     * thread dismisses the progress dialog, fills the dialog fields from the item and any stream
     * statistics, and opens the details dialog.
     */
    private void showTrackInfo(final AudioItem item, final IcecastStats stats) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The statistics are compared by reference with IcecastStats.empty(). Anything
                    // else is formatted as stream details.
                    if (stats == null || stats == IcecastStats.empty()) {
                        // not a shoutcast
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // must be a shoutcast
                        String linefeed = System.getProperty("line.separator");
                        trackInfoTitle = item.title;

                        // A non-empty stream name goes under the title after a blank line.
                        if (stats.getStreamName().length() > 0) {
                            // stats stream name found
                            trackInfoTitle = item.title + linefeed + linefeed + stats.getStreamName();
                        }

                        StringBuilder shoutcastSb = new StringBuilder();

                        String status;
                        // A streamStatus of 0 is shown as offline, and any other value as online.
                        // Listener counts and bitrate follow, one per line.
                        if (stats.streamStatus == 0) {
                            status = getString(R.string.metadata_status_offline);
                        } else {
                            status = getString(R.string.metadata_status_online);
                        }
                        shoutcastSb.append(status);

                        shoutcastSb.append(linefeed).append(getString(
                                R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners));

                        shoutcastSb.append(linefeed).append(getString(
                                R.string.metadata_peak_listeners, stats.peakListeners));

                        shoutcastSb.append(linefeed).append(getString(
                                R.string.metadata_max_listeners, stats.maxListeners));

                        shoutcastSb.append(linefeed).append(getString(
                                R.string.metadata_bitrate, stats.bitrate));

                        trackInfoShoutcast = shoutcastSb.toString();
                    }

                    // Tag fields are always blank here, so those sections are hidden. Only title,
                    // description and statistics can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise.
     */
    private boolean isNewHtml(String mediaUrl) {
        boolean isNew = true;
        if (mediaUrl == null || mediaUrl.equals(lastBadHtml)) {
            isNew = false;
        }
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                dialog = alertBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or cancel clears the flag, so it is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task and forgets the item, so
                        // no late callback opens the details dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }

        // Ids this method does not build go to the superclass.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    int activityIndex = -1;
    /**
     * The stored preference wins. loadRepeatMode returns OFF when nothing is stored, so the
     * playlist and service fallbacks only apply when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (playerService != null) {
                    repeatMode = playerService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (playerService != null) {
                    shuffleMode = playerService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the name saved by setRepeatMode, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev230101.app298731.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return mode;
    }

    /**
     * Second step of setting a sound, after write-settings access. It records the pending action
     * and item, then either explains and asks, asks directly, or acts at once when storage write
     * access is already granted. A prompt's answer arrives in onRequestPermissionsResult under the
     * same request code.
     */
    private void requestStorageAndSet(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasWriteExternal
                = ContextCompat.checkSelfPermission(this, permission);

        if (hasWriteExternal != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // pressed, which is the value stored at the start of this method.
                                ActivityCompat.requestPermissions(Audio33105.this,
                                        new String[] {permission}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, onPositiveListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
            }
        } else {
            // write external is already granted
            switch (requestCode) {
                // Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm. Any other
                // code does nothing.
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Acts only for codes 1 to 3 with a granted first result, using the stored item index. The
        // pending values are cleared on every path so a stale request cannot run later.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onPositiveListener,
            DialogInterface.OnCancelListener onCancelListener
    ) {
        // One listener serves both buttons. It tells them apart by the which argument, and back or
        // an outside tap goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositiveListener)
                .setNegativeButton(android.R.string.cancel, onPositiveListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Scrolls to the index stored under listIndex in this activity's private preferences, or 0
     * when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1, meaning none fully visible, stored as 0.
     * Nothing is written when there is no layout manager.
     */
    private void saveScrollPosition() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu group id carries the action and the item id carries the list position, so
        // onContextItemSelected can act without another lookup. Groups are 1 ringtone (only on
        // devices with a phone), 2 notification, 3 alarm and 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            int titleId = R.string.audio_context_menu_title;
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(titleId);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no list position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Group 6 opens the details flow: the chosen item becomes pending and the progress
        // dialog's preparation starts the fetch.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingTrackItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        boolean trackEvent = false;
        switch (groupId) {
            // Setting a sound first needs write-settings access. Without it, the system settings
            // screen is requested and onActivityResult continues to the storage step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String songName = buildNowPlayingText(selectedItem);
                            if (songName.length() == 0) {
                                songName = getString(R.string.listening_to,
                                        ActivityTitles.get(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, songName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                        // Separate generated request codes keep the play and load PendingIntents
                        // distinct. PendingIntents with equal intents and the same request code
                        // would share one token.
                        int requestCode = RequestCodeGenerator.next();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev230101.app298731.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev230101.app298731.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev230101.app298731.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev230101.app298731.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev230101.app298731.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio33105_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev230101.app298731.extra.TITLE", title);
                        }
                        // The play intent carries a pending load intent, so the player service can
                        // reload this playlist by itself after the download.
                        Intent loadIntent = Audio33105_PlaylistManager.buildLoadIntent(this,
                                "Audio33105_playlist.json");
                        playIntent.putExtra("com.mivorio.dev230101.app298731.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download and auto-play are
                            // requested directly. Otherwise a DOWNLOAD intent carries the uri and
                            // the pending play intent to the cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev230101.app298731.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev230101.app298731.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev230101.app298731.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev230101.app298731.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download only
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Download only: same bound or unbound split as above, with AUTOPLAY false
                    // when going through an intent.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev230101.app298731.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev230101.app298731.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev230101.app298731.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.requestDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // cancel a queued or running download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String uri = selectedItem.uri;
                        // Only a QUEUED or DOWNLOADING item gets a cancel request. It is sent to
                        // the file downloader with the uri, a timestamp and the current cache file
                        // name.
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.mivorio.dev230101.app298731.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev230101.app298731.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.mivorio.dev230101.app298731.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev230101.app298731.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both simply play the chosen position.
                playTrack(itemId);
                trackEvent = true;
                break;
            case 16:
                // pause
                if (playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // Pause and stop only act when the service plays this playlist and the chosen
                    // row is its current track.
                    playerService.updateMode = 1;
                    playerService.setAutoAdvance(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                break;
            case 17:
                // stop
                if (playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.updateMode = 1;
                    playerService.setAutoAdvance(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;
            case 18:
                // reset the playback position
                if (playerService != null && playlist != null) {
                    boolean changed = false;
                    // If the chosen row is the track now playing, playback is stopped before its
                    // saved position is set to 0. Other rows only get the position reset in the
                    // cache. The list redraws only when something changed.
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.updateMode = 1;
                        playerService.setAutoAdvance(false);
                        playerService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Deletes the item's cached file directly, or through a DELETE intent when
                        // the cache service is not bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev230101.app298731.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev230101.app298731.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Only play actions are counted for analytics.
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Final step of setting a sound. It refuses with a toast when external storage is not mounted,
     * there is no playlist, the index is invalid, the item is a live stream, or a ringtone is
     * asked for on a device with no phone. Otherwise SetRingtoneService receives the item, asset
     * folder and type.
     */
    private void setRingtoneOrSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasPhoneService();
                        boolean allowed = true;
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            allowed = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (allowed) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev230101.app298731.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.mivorio.dev230101.app298731.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev230101.app298731.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Assumes a phone when the telephony service is unavailable, and reports none only when the
     * phone type is PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Only the three RingtoneManager types are named. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameResourceId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(nameResourceId);
    }

    /**
     * Unlike the sync task, a read-only mount does not count here, since setting a sound may need
     * to write.
     */
    private static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Before Android M, write access to system settings needs no runtime grant, so it is
        // reported as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * First step of setting a sound without write-settings access. It stores the pending action
     * and item, and on confirm opens the system settings screen for this package with request code
     * 50, which onActivityResult handles.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = position;

        DialogInterface.OnClickListener onPositiveListener;
        DialogInterface.OnCancelListener onCancelListener;

        String message = getString(R.string.write_settings_permission_request);
        onPositiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        String dataStr = "package:com.mivorio.dev230101.app298731";
                        Intent intent = new Intent(action);
                        Uri dataUri = Uri.parse(dataStr);
                        intent.setData(dataUri);
                        Audio33105.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, onPositiveListener, onCancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                // returning from the write settings screen
                if (canWriteSettings()) {
                    // Back from the settings screen: if access was granted and a request is still
                    // pending, flow continues to the storage permission step. Otherwise the
                    // pending request is dropped.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStorageAndSet(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only if younger than
     * maxAgeMillis. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.action.LOAD",
                null, this, Audio33105_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app298731.PlaylistManager.extra.FILENAME", "Audio33105_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app298731.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.action.SAVE",
                null, this, Audio33105_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app298731.PlaylistManager.extra.FILENAME", "Audio33105_playlist.json");
        // The manager saves whatever playlist is in its shared slot, so the slot must be set
        // before the service starts.
        Audio33105_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. A skeleton with id, order,
     * modes and owner class goes into the manager's slot, the resource ids and file name go in the
     * intent, and the manager is told to save afterwards. The spinner runs until PLAYLIST_EXPANDED
     * or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio33105_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio33105/playlist_0";
        playlistExpander.orderType = Playlist.OrderType.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Playlist newPlaylist = playlistExpander.build();
        Audio33105_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev230101.app298731.PlaylistManager.extra.FILES_RES_ID", R.array.Audio33105_track_files);
        intent.putExtra("com.mivorio.dev230101.app298731.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio33105_track_titles);
        intent.putExtra("com.mivorio.dev230101.app298731.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio33105_track_descriptions);
        intent.putExtra("com.mivorio.dev230101.app298731.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio33105_track_types);
        intent.putExtra("com.mivorio.dev230101.app298731.PlaylistManager.extra.FILENAME", "Audio33105_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app298731.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshButton();
    }

    /**
     * Whether the playlist is built through the manager instead of directly from resources. It is
     * set in onCreate, saved across recreation and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;

    private void refreshList() {
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as its listeners, and later calls
        // only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && playerService != null) {
            // A pending auto-play only starts if the player is free: stopped, or paused on another
            // playlist. For example, paused on this same playlist counts as busy, so the request
            // is dropped. Either way it is cleared so it runs at most once.
            if (autoPlayTrack >= 0) {
                Playlist activePlaylist = playerService.getPlaylist();

                boolean isPlaylistActive = playlist.isSamePlaylist(activePlaylist);
                boolean playerIsFree = playerService.isStopped() || (playerService.isPaused() && !isPlaylistActive);

                if (playerIsFree) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!refreshPending) return;

                Playlist activePlaylist = playerService.getPlaylist();

                boolean isPlaylistActive = playlist.isSamePlaylist(activePlaylist);
                boolean playerIsFree = playerService.isStopped() || (playerService.isPaused() && !isPlaylistActive);

                if (playerIsFree) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

}
