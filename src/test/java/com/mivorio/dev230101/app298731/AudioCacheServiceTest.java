/*
 * Drives AudioCacheService through intents and direct calls, then checks the cache items, the
 * files, the broadcast extras and the download notification. setUp clears the static cache maps,
 * starts a local HTTP server and a Host, and registers a local receiver. That receiver records
 * every AudioCache broadcast as a word in events and as an intent in broadcasts, one entry each,
 * so last() can pair them. Each test lets Host idle, or await until a broadcast or a cache state
 * appears. tearDown stops the server, destroys the service and clears the maps again.
 * writeCacheFile and readCacheFile use AudioCacheMap's stream format to prepare and inspect files
 * in the app's files directory.
 */
package com.mivorio.dev230101.app298731;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioCacheService as the screen binds and starts it, with the Host running the loader,
 * saver, updater and FileDownloader, and a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names are all built by appending to this, as in action() and
     * setUp, and FileDownloaderTest imports it for the same use.
     */
    static final String PREFIX = "com.mivorio.dev230101.app298731.";
    static final String FROM_URI = PREFIX + "extra.FROM_URI";
    static final String TO_PATH = PREFIX + "extra.TO_PATH";
    /**
     * 100000 zero bytes sent as the body of every response; downloaded files are compared with it
     * byte for byte, and its length is the expected progress and total in FileDownloaderTest.
     */
    static final byte[] SOUND = new byte[100000];

    private HttpServer server;
    private Host host;
    private AudioCacheService cache;
    /** The last word of each AudioCache broadcast, and the statuses of STATUS_CHANGE. */
    private final List<String> events = new ArrayList<>();
    /**
     * statuses only gets entries from STATUS_CHANGE broadcasts, so it is not aligned with events;
     * events and broadcasts grow together, which last() relies on.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Serves SOUND as audio/mpeg; a path naming "html" is text/html, "missing" is a 404. */
    static HttpServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back; the second 0 leaves the
        // backlog to the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.contains("html") ? "text/html" : "audio/mpeg");
            // The full body is sent with its declared length even with the 404, so the ERROR
            // results in refusedTypeHttpErrorAndNoNetworkFail rest on the status code or the
            // content type, not on a short body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The registered maps are static: each test starts without those of others. */
    private static void forgetCacheMaps() {
        // These three names are every cache file the tests use; putting null under each forgets
        // the registration, so a map from one test cannot reach the next.
        for (String filename : new String[] {"audio_cache.dat", "Audio33105_cache.dat", "other.dat"}) {
            AudioCacheService.putCacheMap(filename, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Cleared before new Host(), whose constructor already creates AudioCacheService through
        // bindable, so the service starts without a map left by another test.
        forgetCacheMaps();
        server = startServer();
        host = new Host();
        // This returns the instance Host created and registered for binding, so the direct calls
        // here and the intents passed to host.start reach one object.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // A filter must hold every category an intent carries, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The word after the last dot is kept: "...AudioCache.broadcast.SAVED" gives
                // "SAVED".
                events.add(action.substring(action.lastIndexOf('.') + 1));
                broadcasts.add(intent);
                if (action.endsWith("STATUS_CHANGE")) {
                    statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The service was built by Host and not by a controller, so it is destroyed here by hand;
        // the maps are cleared after it, leaving nothing for the next test.
        cache.onDestroy();
        forgetCacheMaps();
    }

    private String url(String path) {
        // The port differs per test because startServer asks for port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String action) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    /**
     * lastIndexOf on events gives the index of the newest broadcast with that word in broadcasts;
     * if the word never came it gives -1, and get throws IndexOutOfBoundsException.
     */
    private Intent last(String event) {
        return broadcasts.get(events.lastIndexOf(event));
    }

    /**
     * Looks the notification up by its id in the shadow NotificationManager; every test expects it
     * gone once its downloads end.
     */
    private boolean downloadNotificationShown() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadIsCachedPinnedAndSaved() throws Exception {
        cache.switchCache("audio_cache.dat", true); // as cacheConnection does
        // Row action 11 with no bound service: DOWNLOAD with autoplay and a PendingIntent.
        String url = url("/a.mp3");
        // The PendingIntent sends a "test.PLAY" broadcast; finding it as the first broadcast the
        // application sent shows the service fired the autoplay intent.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        host.start(action("DOWNLOAD").putExtra(FROM_URI, url).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
        // Waiting for SAVED rather than DOWNLOADED means the cache file is already written when
        // the checks below run.
        host.await(() -> events.contains("SAVED"));

        // The list must be exactly these three statuses in this order; a repeated or extra status
        // change fails the test.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(cache.getItem(url).pinned);
        String path = cache.getItemPath(url);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last("DOWNLOADED").getStringExtra(TO_PATH));
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertFalse(downloadNotificationShown());
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(new File(host.app.getFilesDir(), "audio_cache.dat").exists());

        // A second request for the cached URL still returns true, and it is answered with
        // ALREADY_IN_CACHE carrying the same path, with no notification.
        assertTrue(cache.requestDownload(url));
        host.idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void refusedTypeHttpErrorAndNoNetworkFail() throws Exception {
        // Each address reaches one of the server's failure branches, "html" by its content type
        // and "missing" by its 404. Each must leave an ERROR item with no file and end with an
        // ERROR broadcast.
        for (String url : new String[] {url("/html.mp3"), url("/missing.mp3")}) {
            assertTrue(cache.requestDownload(url));
            host.idle();
            assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
            assertFalse(new File(cache.getItemPath(url)).exists());
            assertEquals("ERROR", events.get(events.size() - 1));
        }
        assertFalse(downloadNotificationShown());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, requestDownload returns false and no item is made at all, unlike
        // the HTTP failures, which keep an item with ERROR status.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.requestDownload(url("/a.mp3")));
        assertFalse(cache.hasItem(url("/a.mp3")));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = url("/a.mp3");
        cache.requestDownload(url);
        host.await(() -> cache.isCached(url));
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());

        // DELETE is sent as a start intent, so onStartCommand handles it; the DELETED broadcast
        // carries the removed file's path in TO_PATH.
        host.start(action("DELETE").putExtra(FROM_URI, url));
        host.await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(TO_PATH));
    }

    /** Writes a cache file as an earlier run of the app left it. */
    private void writeCacheFile(String filename, String key, int position) throws Exception {
        // Only a path and a playback position are set for the key, enough for hasItem and getItem
        // to find it after loading; readCacheFile passes the same 10 to readFrom.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(key, "x.mp3");
        map.setPlaybackPosition(key, position);
        try (OutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), filename))) {
            map.writeTo(out);
        }
    }

    private AudioCacheMap readCacheFile(String filename) throws Exception {
        try (InputStream in = new FileInputStream(new File(host.app.getFilesDir(), filename))) {
            return AudioCacheMap.readFrom(in, 10);
        }
    }

    @Test
    public void screenBindingLoadsItsCacheAndMergesTheOldOne() throws Exception {
        // a is kept at 65000 ms in the current file and b at 3000 ms in the old one. The wait ends
        // only when both keys are in the service and the old file is gone, so the old map has been
        // merged in.
        writeCacheFile("audio_cache.dat", "http://host/a.mp3", 65000);
        writeCacheFile("Audio33105_cache.dat", "http://host/b.mp3", 3000);
        File oldFile = new File(host.app.getFilesDir(), "Audio33105_cache.dat");
        // setup() runs the screen's own bind and start of the service, and Host's registered
        // binder hands it the same instance this test holds.
        ActivityController<Audio33105> screen = Robolectric.buildActivity(Audio33105.class).setup();
        host.await(() -> cache.hasItem("http://host/a.mp3") && cache.hasItem("http://host/b.mp3") && !oldFile.exists());
        assertEquals("audio_cache.dat", cache.currentFile);
        assertEquals(3000, cache.getItem("http://host/b.mp3").playbackPosition);
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio33105_cache.dat"));

        // Row action 18 resets the kept position; SAVE_CACHE writes it, LOAD_CACHE keeps it.
        assertEquals(65000, cache.getItem("http://host/a.mp3").playbackPosition);
        cache.setPlaybackPosition("http://host/a.mp3", 0);
        // Dropping the broadcasts of binding leaves the waits below to see only those of this
        // SAVE_CACHE and LOAD_CACHE.
        events.clear();
        broadcasts.clear();
        // With ONLY_IF_CHANGED set, the reset position just above counts as a change: the file
        // read back holds 0 for a and still 3000 for b.
        host.start(action("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        host.await(() -> events.contains("SAVED"));
        AudioCacheMap saved = readCacheFile("audio_cache.dat");
        assertEquals(0, saved.getItem("http://host/a.mp3").playbackPosition);
        assertEquals(3000, saved.getItem("http://host/b.mp3").playbackPosition);
        // Reloading after the save gives 0, not the earlier 65000, so LOAD_CACHE read the file
        // just written.
        host.start(action("LOAD_CACHE"));
        host.await(() -> events.contains("LOADED"));
        assertEquals(0, cache.getItem("http://host/a.mp3").playbackPosition);
        // The screen is taken down here, before tearDown destroys the service it bound.
        screen.pause().stop().destroy();
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download starts while other.dat is current, and it finishes only after the switch
        // below to audio_cache.dat.
        cache.switchCache("other.dat", true);
        String url = url("/a.mp3");
        cache.requestDownload(url);
        // A screen with another cache file binds: the current one is kept and saved first.
        AudioCacheService.putCacheMap(cache.currentFile, cache.cacheMap);
        cache.saveCache(cache.currentFile);
        cache.switchCache("audio_cache.dat", false);
        // The finished item is not in the map now current but in other.dat on disk, pinned.
        // TO_PATH is built from the cache directory and other.dat's file name for the URL.
        host.await(() -> events.contains("DOWNLOADED"));

        assertFalse(cache.hasItem(url));
        AudioCacheMap other = readCacheFile("other.dat");
        assertTrue(other.isCached(url) && other.getItem(url).pinned);
        assertEquals(cache.getCacheDirectory() + "/" + other.getItemFileName(url), last("DOWNLOADED").getStringExtra(TO_PATH));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void eldestUnpinnedItemLeavesPastMaxItems() throws Exception {
        String url = url("/a.mp3");
        cache.requestDownload(url);
        host.await(() -> cache.isCached(url));
        File file = new File(cache.getItemPath(url));
        cache.setItemPinned(url, false); // an unpinned item may leave
        // With a default size of n, a plus these n - 1 items fill the map exactly, so a is still
        // present; the next item makes n + 1, and a, the unpinned eldest, is removed.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
            cache.setItemStatus("http://host/" + i + ".mp3", CacheItem.Status.STOPPED);
        }
        assertTrue(cache.hasItem(url));
        cache.setItemStatus("http://host/last.mp3", CacheItem.Status.STOPPED);
        // idle runs whatever the last status change queued, before checking that the item, its
        // file and its URI in a DELETED broadcast are gone.
        host.idle();
        assertFalse(cache.hasItem(url));
        assertFalse(file.exists());
        assertEquals(url, last("DELETED").getStringExtra(FROM_URI));
    }
}
