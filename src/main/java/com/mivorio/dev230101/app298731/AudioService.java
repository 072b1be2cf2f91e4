/*
 * Runs playlist playback as a service: start intents are dispatched in onStartCommand, and a play
 * request for a playlist not yet held is parked under its id while a load PendingIntent is fired.
 * handOff then delivers the loaded playlist on the main thread. playCurrentTrack builds a fresh
 * MediaPlayer per track from an asset, a cached file or the network and prepares it
 * asynchronously. The prepared, completion and error listeners then start playback, choose the
 * next track or stop. All state changes go through setState and are broadcast, and the audio cache
 * service bound in onCreate supplies cached paths and remembered positions for remote tracks.
 */
package com.mivorio.dev230101.app298731;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays the tracks of a playlist with a {@link MediaPlayer}. It is bound through a
 * {@link ServiceBinder} and driven by start intents carrying the actions built from
 * {@link #getActionPrefix()}. Changes are reported as local broadcasts.
 */
public class AudioService extends Service {

    /**
     * Actions come from getActionPrefix so subclasses can change them, but broadcasts always use
     * the fixed prefix below, so every instance reports under the same names.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev230101.app298731.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev230101.app298731.broadcast.";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev230101.app298731.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app298731.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev230101.app298731.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev230101.app298731.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev230101.app298731.extra.PLAYER_TYPE";
    private static final String EXTRA_DURATION = "com.mivorio.dev230101.app298731.extra.DURATION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev230101.app298731.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev230101.app298731.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app298731.extra.ERROR_MESSAGE";

    /**
     * The live service instances. Only touched on the main thread.
     */
    private static final Set<AudioService> instances = new HashSet<>();

    /**
     * Set by the screen; nothing in the service reads it.
     */
    public int updateMode;

    private Playlist playlist;
    /**
     * Fallback for getRepeatMode when the playlist has no repeat mode of its own.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Mirrored into the playlist's state by setState and setPlaylist.
     */
    private Playlist.State state = Playlist.State.STOPPED;
    private boolean autoAdvance;

    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and releasePlayer. It guards reading the position or duration,
     * which MediaPlayer rejects before preparation.
     */
    private boolean prepared;
    /**
     * Set when a remote track is opened from the network rather than from the cache, and cleared
     * by releasePlayer.
     */
    private boolean streaming;
    /**
     * Set when a track is opened and cleared by endPlayback, so it is non-null exactly while a
     * track is loaded.
     */
    private AudioItem currentItem;

    /**
     * A play request waiting for the playlist manager to load the playlist with this id.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no explicit track, which play treats as resume or the playlist's current track.
     */
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioCacheControl cacheControl;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a connection that was
     * bound; unbinding an unbound connection throws.
     */
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder<?> binder = (ServiceBinder<?>) service;
            // The cast expects the bound service to implement AudioCacheControl.
            cacheControl = (AudioCacheControl) binder.serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With no cache control, isPositionKept is false and every remote track is streamed.
            cacheControl = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            prepared = true;
            // A remote track resumes where it was left.
            if (isPositionKept()) {
                // A position of 0, written when a track finishes, starts it from the beginning
                // again.
                int position = cacheControl.getItem(currentItem.uri).playbackPosition;
                if (position > 0) {
                    player.seekTo(position);
                }
            }
            player.start();
            // State changes only after start, and prepared is already true, so the STATE_CHANGED
            // broadcast carries the real duration.
            setState(Playlist.State.PLAYING);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            // The track was heard to the end, so the next play starts from the beginning.
            savePlaybackPosition(0);
            // The position is saved before the next track replaces currentItem, which
            // savePlaybackPosition keys on.
            releasePlayer();

            // ONE_TRACK replays the same index, and ALL_TRACKS always plays on after moving. With
            // repeat off, playback continues only when autoAdvance is on and moveNext reports a
            // move; otherwise it stops.
            Playlist.RepeatMode mode = getRepeatMode();
            if (playlist == null) {
                endPlayback();
            } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                playCurrentTrack();
            } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                playlist.moveNext(Playlist.MoveReason.TRACK_ENDED);
                playCurrentTrack();
            } else if (autoAdvance && playlist.moveNext(Playlist.MoveReason.TRACK_ENDED)) {
                playCurrentTrack();
            } else {
                endPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            // The message is built first because endPlayback clears currentItem.
            String message = getString(R.string.error_playing_track, getTrackName(currentItem));
            releasePlayer();
            endPlayback();
            broadcastError(message);
            // handled, so no completion follows
            return true;
        }
    };

    /**
     * Called by the playlist manager on its worker thread once a playlist is loaded. A service
     * waiting for a playlist with that id takes it and plays the requested track.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOff(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread once a playlist is expanded, with the
     * expanded playlist. It is handed over as a loaded one.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOff(playlist);
    }

    /**
     * Passes the playlist, on the main thread, to every live service waiting for its id.
     */
    private static void handOff(final Playlist playlist) {
        // A null playlist is ignored before anything is posted.
        if (playlist == null) {
            return;
        }
        // Callers are on a worker thread while instances and service fields are used only on the
        // main thread, so the delivery is posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Iterating over a copy lets instances change during the loop without a
                // ConcurrentModificationException.
                for (AudioService service : new ArrayList<>(instances)) {
                    service.takePendingPlaylist(playlist);
                }
            }
        });
    }

    private void takePendingPlaylist(Playlist loadedPlaylist) {
        // Only a service waiting for this exact id reacts; all others ignore the playlist.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loadedPlaylist.id)) {
            // The requested index is read before the pending fields are cleared, so a later load
            // of the same id cannot replay it.
            int trackIndex = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(loadedPlaylist);
            play(trackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instances.add(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE starts the cache service if needed. cacheControl stays null until
        // onServiceConnected arrives, so a track opened before then is streamed.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as carrying no action, and nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // For example, while playlist "a" is held, a request for "b" is parked, while a
            // request with no playlist id plays from the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here yet: ask the playlist manager to load it, and play
                // once it arrives through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request stays parked until some other load of that id
                // is handed off.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                        // The request is cleared, so no later load of that id starts playback
                        // unasked.
                        pendingPlaylistId = null;
                        pendingTrackIndex = -1;
                    }
                }
            } else {
                play(trackIndex);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getNextAction().equals(action)) {
            // Only a move that actually happened opens a new track; at the end of the playlist
            // nothing changes.
            if (playlist != null && playlist.moveNext(Playlist.MoveReason.MANUAL)) {
                playCurrentTrack();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                playCurrentTrack();
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only an existing player is stopped, so destroying an idle service sends no STOPPED
        // broadcast.
        if (mediaPlayer != null) {
            stopPlayback();
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheControl = null;
        instances.remove(this);
        super.onDestroy();
    }

    /**
     * The start of every action of this service; subclasses answer to their own actions.
     */
    protected String getActionPrefix() {
        // All five action names derive from this, so overriding it renames them together.
        return ACTION_PREFIX;
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the playlist as it is; its current index is left to the caller.
     */
    public void setPlaylist(Playlist playlist) {
        // The track already loaded keeps playing, and currentItem keeps pointing at it until the
        // next track is opened.
        this.playlist = playlist;
        if (playlist != null) {
            // The incoming playlist takes on the service's current state rather than keeping its
            // own.
            playlist.state = state;
        }
    }

    /**
     * When on, a track ending with repeat off moves on to the next one.
     */
    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins over the service's fallback when it has one.
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Stored in the service as well, so it still applies after switching to a playlist without
        // a mode.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.State getPlaylistState() {
        return state;
    }

    /**
     * The track being played or paused, else the playlist's current item.
     */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * The position in milliseconds, -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        if (mediaPlayer == null || !prepared) {
            return -1;
        }
        return mediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return state == Playlist.State.PLAYING;
    }

    public boolean isPaused() {
        return state == Playlist.State.PAUSED;
    }

    public boolean isStopped() {
        return state == Playlist.State.STOPPED;
    }

    public boolean isActive() {
        return isPlaying() || isPaused();
    }

    /**
     * True while playing a remote track that is not in the cache.
     */
    public boolean isStreaming() {
        // streaming stays set while paused, but this reports true only during actual playback.
        return isPlaying() && streaming;
    }

    public String getNowPlayingText() {
        if (isActive() && currentItem != null) {
            return getTrackName(currentItem);
        }
        return getString(R.string.no_track);
    }

    /**
     * Stops and releases the player, keeping the position of a remote track.
     */
    public void stopPlayback() {
        // The position can be read only from a prepared player.
        if (mediaPlayer != null && prepared) {
            savePlaybackPosition(mediaPlayer.getCurrentPosition());
        }
        releasePlayer();
        endPlayback();
    }

    /**
     * Plays the track at trackIndex. A negative index resumes a paused track, or plays the
     * playlist's current track (the first when there is none). Asking for the paused track
     * resumes it too.
     */
    private void play(int trackIndex) {
        if (playlist == null) {
            return;
        }
        if (trackIndex < 0) {
            // For example, when paused, index -1 resumes. When stopped with current index 3 it
            // plays track 3, and with no current index it plays track 0.
            if (isPaused()) {
                resume();
                return;
            }
            trackIndex = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        } else if (isPaused() && AudioItem.isSameItem(playlist.getItem(trackIndex), currentItem)) {
            resume();
            return;
        }
        // An invalid index changes nothing, neither state nor current index.
        if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
            playCurrentTrack();
        }
    }

    /**
     * Opens the playlist's current track and prepares it; playback starts once it is prepared.
     */
    private void playCurrentTrack() {
        // The previous track's position is saved before currentItem is replaced below.
        if (mediaPlayer != null && prepared) {
            savePlaybackPosition(mediaPlayer.getCurrentPosition());
        }
        releasePlayer();

        AudioItem item = playlist.getCurrentItem();
        // An empty or exhausted playlist ends playback instead of opening anything.
        if (item == null) {
            endPlayback();
            return;
        }
        currentItem = item;
        // TRACK_CHANGED goes out before preparation, so receivers see it ahead of the PLAYING
        // state.
        Intent trackIntent = newBroadcast("TRACK_CHANGED");
        trackIntent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackIntent);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3", while a null or
                // empty folder opens the uri as it is.
                String assetPath = playlist.assetFolder != null && !playlist.assetFolder.isEmpty()
                        ? playlist.assetFolder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // setDataSource leaves the descriptor to the caller, and it may be closed as soon
                // as that call returns.
                descriptor.close();
            } else if (item.isRemote()) {
                // The cached file is used only when the cache control is connected and reports the
                // url as cached; otherwise the track is streamed.
                if (cacheControl != null && cacheControl.isCached(item.uri)) {
                    mediaPlayer.setDataSource(cacheControl.getItemPath(item.uri));
                } else {
                    streaming = true;
                    mediaPlayer.setDataSource(item.uri);
                }
            } else {
                // Types other than assets with a non-http uri are handed to the player as they
                // are.
                mediaPlayer.setDataSource(item.uri);
            }
            // prepareAsync returns at once. Playback and the PLAYING state follow in onPrepared,
            // and later failures arrive at errorListener.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            releasePlayer();
            endPlayback();
            // item is used instead of currentItem, which endPlayback has just cleared.
            broadcastError(getString(R.string.error_playing_track, getTrackName(item)));
        }
    }

    /**
     * Pauses a track that is playing; a track still being prepared is left to start.
     */
    private void pause() {
        // While a new track is being prepared, the state can still read PLAYING from the previous
        // track, so the prepared check keeps pause from reaching an unprepared player.
        if (isPlaying() && prepared) {
            mediaPlayer.pause();
            int position = mediaPlayer.getCurrentPosition();
            savePlaybackPosition(position);
            setState(Playlist.State.PAUSED);
            broadcastPosition(position);
        }
    }

    private void resume() {
        mediaPlayer.start();
        setState(Playlist.State.PLAYING);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Both flags are reset even when no player existed.
        prepared = false;
        streaming = false;
    }

    /**
     * Leaves no track loaded, in the STOPPED state.
     */
    private void endPlayback() {
        currentItem = null;
        setState(Playlist.State.STOPPED);
        broadcastPosition(0);
    }

    /**
     * Only remote tracks keep a playback position, in the audio cache.
     */
    private boolean isPositionKept() {
        // Local files and live streams never record a position.
        return cacheControl != null && currentItem != null && currentItem.isCacheable();
    }

    private void savePlaybackPosition(int milliseconds) {
        if (isPositionKept()) {
            cacheControl.setPlaybackPosition(currentItem.uri, milliseconds);
        }
    }

    private String getTrackName(AudioItem item) {
        if (item == null) {
            return "";
        }
        // An empty or missing title falls back to the uri; for example, a track titled "" with uri
        // "a.mp3" shows "a.mp3".
        return item.title != null && !item.title.isEmpty() ? item.title : item.uri;
    }

    private void setState(Playlist.State newState) {
        // The state is assigned before the broadcasts because getNowPlayingText reads it through
        // isActive.
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent stateIntent = newBroadcast("STATE_CHANGED");
        stateIntent.putExtra(EXTRA_STATE, newState.name());
        stateIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
        // Duration is 0 whenever no prepared player exists.
        stateIntent.putExtra(EXTRA_DURATION, mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0);
        broadcastManager.sendBroadcast(stateIntent);

        Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
    }

    private void broadcastPosition(int milliseconds) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_SEEK_POSITION, milliseconds);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        // For example, "STATE_CHANGED" becomes the broadcast prefix followed by STATE_CHANGED;
        // receivers' filters must also list CATEGORY_DEFAULT to match.
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
