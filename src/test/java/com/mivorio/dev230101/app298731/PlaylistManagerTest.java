/*
 * Drives the playlist manager service under Robolectric with the same intents the screen builds,
 * and judges each request by three things: the local broadcasts it sends, the status it stores,
 * and the static current-playlist slot. A receiver registered before each test turns every
 * broadcast into its short action name, followed by any status extra. run starts the intents and
 * idles the host before the collected list is read. expand and save fill the slot before their
 * intent is sent, and the slot is cleared first in every test because it outlives a test.
 * cancelled pauses the worker looper so a cancel can arrive while a job is still queued.
 */
package com.mivorio.dev230101.app298731;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager driven by the intents the screen sends, observed through its local
 * broadcasts, its stored status and its current playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = "com.mivorio.dev230101.app298731.Audio33105.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev230101.app298731.PlaylistManager.extra.";
    private static final String FILENAME = "Audio33105_playlist.json";
    /**
     * One day in milliseconds: 1440 * 60 * 1000 = 86,400,000, which still fits in an int before
     * widening. As a maximum age it is long enough for a file written moments earlier to count as
     * fresh.
     */
    private static final long DAY = 1440 * 60 * 1000;

    private Host host;
    /**
     * Filled by the receiver and cleared by run and cancelled, so it only ever holds one request's
     * broadcasts.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Listens as the screen does, recording each broadcast as its name and the status it carries.
     */
    @Before
    public void listen() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // The five broadcasts whose order and status the tests compare.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the prefix and "broadcast.", so an ERROR broadcast with status
                // ERROR_SAVING is recorded as "ERROR ERROR_SAVING", and one without a status as
                // just its name.
                events.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                        + (status == null ? "" : " " + status));
            }
        }, filter);
        // The slot is static, so a playlist left by an earlier test would otherwise change what
        // load and save see.
        Audio33105_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() {
        // A player asked to play from this playlist before it exists waits for it.
        host.start(new Intent("com.mivorio.dev230101.app298731.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.mivorio.dev230101.app298731.extra.TRACK_INDEX", 0)
                .putExtra("com.mivorio.dev230101.app298731.extra.PLAYLIST_ID", "Audio33105/playlist_0"));
        // SAVE_AFTER_EXPANDING in expand() is what makes a save follow the expansion, in this
        // order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        Playlist expanded = Audio33105_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio33105/playlist_0", expanded.id);
        assertEquals(resourceTracks(), expanded.items);
        // The player started above with the same PLAYLIST_ID ends up with the expanded items.
        assertEquals(resourceTracks(), host.service(AudioService.class).getPlaylist().items);
        assertEquals(LoadStatus.SAVED, Audio33105_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath(FILENAME).exists());

        // The screen saves its playlist again when it stops: every field of an item goes to the file.
        AudioItem first = expanded.items.get(0);
        // These fields are not in the resource arrays, so the equality check after reloading fails
        // if the file drops any of them.
        first.artist = "Artist";
        first.album = "Album";
        first.year = "2001";
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(save(expanded)));

        // With the slot empty, the playlist compared below can only have come from the file.
        Audio33105_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(DAY)));
        assertEquals(LoadStatus.FRESH, Audio33105_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio33105_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.items, loaded.items);
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        run(expand());
        Audio33105_PlaylistManager.setCurrentPlaylist(null);
        // Makes the file written by expand older than the 10 ms limit that load(10) sets.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(10)));
        assertEquals(LoadStatus.STALE, Audio33105_PlaylistManager.readStatus(host.app));
        assertNull(Audio33105_PlaylistManager.getCurrentPlaylist());

        // The load intent handed to the player sets no age limit.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                run(Audio33105_PlaylistManager.buildLoadIntent(host.app, FILENAME)));

        // deleteFile returns true only when the file existed, which confirms the earlier save
        // wrote it.
        assertTrue(host.app.deleteFile(FILENAME));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(DAY)));
        assertEquals(LoadStatus.NOT_FOUND, Audio33105_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void malformedFileAndSaveWithoutPlaylistFail() throws Exception {
        try (OutputStream out = host.app.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
            // Text that is not a playlist, so the loader fails instead of finding no file.
            out.write("not a playlist {".getBytes("UTF-8"));
        }
        // The loader fails, and the screen expands the playlist anew on PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(DAY)));
        assertNull(Audio33105_PlaylistManager.getCurrentPlaylist());
        // The busy flag is cleared on the failure path too, or later requests would see a load
        // still running.
        assertFalse(Audio33105_PlaylistManager.isLoadingOrExpanding(host.app));

        // The slot is still null after the failed load, so SAVE has nothing to write.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(request("SAVE")));
        assertEquals(LoadStatus.ERROR_SAVING, Audio33105_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void cancelReachesAQueuedRequest() throws Exception {
        assertEquals("ERROR CANCELLED_EXPANDING", cancelled(expand()).get(0));
        assertFalse(events.contains("PLAYLIST_EXPANDED"));
        // The slot still holds the empty playlist expand() put there; the cancelled job never
        // filled it or saved it.
        assertEquals(0, Audio33105_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(host.app.getFileStreamPath(FILENAME).exists());

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), cancelled(load(DAY)));
        assertFalse(Audio33105_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    /**
     * The screen keeps the item whose info it is fetching in its saved instance state.
     */
    @Test
    public void audioItemSurvivesSavedState() {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Title", "Description",
                AudioItem.TrackType.LIVE_STREAM);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        Bundle state = new Bundle();
        state.putParcelable("GettingTrackInfo", item);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts at the bundle just written.
        parcel.setDataPosition(0);
        // AudioItem's class loader lets the bundle rebuild the parcelable; equals then covers the
        // fields set above.
        Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertEquals(item, restored.getParcelable("GettingTrackInfo"));
    }

    private Intent request(String action) {
        // Explicit component, so the intent goes to the manager service.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio33105_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        return intent;
    }

    private Intent load(long maxAgeMillis) {
        // Without this extra a load has no age limit, as with buildLoadIntent.
        return request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** As Audio33105.savePlaylist: the playlist goes into the manager's slot first. */
    private Intent save(Playlist playlist) {
        Audio33105_PlaylistManager.setCurrentPlaylist(playlist);
        return request("SAVE");
    }

    /** As Audio33105.expandPlaylist: an empty playlist with the screen's id, and the track arrays. */
    private Intent expand() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = "Audio33105/playlist_0";
        expander.ownerClassName = Audio33105.class.getName();
        // build() gives an empty playlist with this id; the EXPAND request fills it from the
        // arrays below.
        Audio33105_PlaylistManager.setCurrentPlaylist(expander.build());
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio33105_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio33105_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio33105_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio33105_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the requests, runs the manager's worker to the end and returns the broadcasts. */
    private List<String> run(Intent... intents) {
        // The returned list is the shared field, so a later run or cancelled call clears it.
        events.clear();
        for (Intent intent : intents) {
            host.start(intent);
        }
        host.idle();
        return events;
    }

    /** Delivers a cancel after the job is queued and before the worker takes it up. */
    private List<String> cancelled(Intent job) throws Exception {
        // IntentService keeps its worker looper in a private field, so reflection is the only way
        // to reach it.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper worker = (Looper) field.get(host.service(Audio33105_PlaylistManager.class));
        // While paused, the job waits on the worker, and the cancel is delivered after it.
        shadowOf(worker).pause();
        events.clear();
        host.start(job);
        host.start(request("CANCEL"));
        // Unpausing and idling lets the worker take up the job that the cancel has already
        // reached.
        shadowOf(worker).unPause();
        host.idle();
        return events;
    }

    /**
     * Expected items built straight from the three arrays, each typed ASSET; the types array is
     * never read.
     */
    private List<AudioItem> resourceTracks() {
        Resources resources = host.app.getResources();
        String[] files = resources.getStringArray(R.array.Audio33105_track_files);
        String[] titles = resources.getStringArray(R.array.Audio33105_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Audio33105_track_descriptions);
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.ASSET));
        }
        return tracks;
    }
}
