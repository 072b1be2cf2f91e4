/*
 * Sends start intents to FileDownloader, both directly and as AudioCacheService launches it,
 * against the local server from AudioCacheServiceTest. Each FileDownloader broadcast is recorded
 * as a word in events and as its intent in broadcasts at the same index. The first test checks the
 * broadcast order, the progress figures, the overwrite choice and a folder as target. The second
 * holds a large response half sent so that CANCEL arrives mid-download, and checks the TIMESTAMP
 * rule and the cache item's CANCELLED status.
 */
package com.mivorio.dev230101.app298731;

import static com.mivorio.dev230101.app298731.AudioCacheServiceTest.FROM_URI;
import static com.mivorio.dev230101.app298731.AudioCacheServiceTest.PREFIX;
import static com.mivorio.dev230101.app298731.AudioCacheServiceTest.SOUND;
import static com.mivorio.dev230101.app298731.AudioCacheServiceTest.TO_PATH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * FileDownloader started with the intents AudioCacheService and the screen send, with a
 * local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private HttpServer server;
    private Host host;
    /** The last word of each FileDownloader broadcast. */
    private final List<String> events = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The shared server returns SOUND for every path; only the cancel test adds a slow path of
        // its own.
        server = AudioCacheServiceTest.startServer();
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The word after the last dot is kept: "...FileDownloader.broadcast.PROGRESS"
                // gives "PROGRESS".
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Host's constructor always creates AudioCacheService, so it is destroyed here even in a
        // test that never uses it.
        host.service(AudioCacheService.class).onDestroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadsToThePathWithBroadcasts() throws Exception {
        // The name matches the last segment of the URL, which the folder case at the end relies
        // on.
        File target = new File(host.app.getCacheDir(), "a.mp3");
        Intent request = new Intent(host.app, FileDownloader.class).putExtra(FROM_URI, url("/a.mp3"))
                .putExtra(TO_PATH, target.getPath());
        // startService only records the intent; host.idle hands it to FileDownloader and runs its
        // worker looper until nothing is left.
        host.app.startService(request);
        host.idle();
        // SOUND's 100000 bytes stay under the 2 MiB step given in the cancel test, so there is one
        // PROGRESS, with progress and total both 100000.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), events);
        assertEquals(SOUND.length, broadcasts.get(1).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(SOUND.length, broadcasts.get(1).getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        // Index 2 is DOWNLOADED because events matched exactly three entries.
        assertEquals(target.getPath(), broadcasts.get(2).getStringExtra(TO_PATH));
        assertArrayEquals(SOUND, Files.readAllBytes(target.toPath()));

        // Without overwrite an existing file counts as downloaded; by default it is fetched again.
        Files.write(target.toPath(), new byte[] {1});
        // new Intent(request) copies the request, so the OVERWRITE extra does not stick to
        // request, which is sent again unchanged below.
        host.app.startService(new Intent(request).putExtra(PREFIX + "extra.OVERWRITE", false));
        host.idle();
        assertEquals("DOWNLOADED", events.get(events.size() - 1));
        // The one-byte file is left as it was, yet DOWNLOADED is still the last event.
        assertEquals(1, target.length());
        // The original request has no OVERWRITE extra, and the file is replaced with SOUND again,
        // so overwriting is the default.
        host.app.startService(request);
        host.idle();
        assertArrayEquals(SOUND, Files.readAllBytes(target.toPath()));

        // A folder as the path: the file is named after the address.
        host.app.startService(new Intent(request).putExtra(TO_PATH, host.app.getCacheDir().getPath()));
        host.idle();
        // With the cache folder as TO_PATH, the reported path equals target: the folder plus
        // "a.mp3" from the URL.
        assertEquals(target.getPath(), broadcasts.get(broadcasts.size() - 1).getStringExtra(TO_PATH));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // onProgress comes every 2 MiB: the server stalls after 2.5 MiB until the cancel is handed over.
        CountDownLatch cancelHanded = new CountDownLatch(1);
        // The server picks the context with the longest matching path, so only this URL gets the
        // slow handler and the rest keep "/".
        server.createContext("/big.mp3", exchange -> {
            byte[] halfMebibyte = new byte[512 * 1024];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 10 chunks of 512 KiB make 5 MiB. At i == 5, 2.5 MiB are written and flushed, then
            // the handler waits up to 10 s on the latch before sending the rest.
            exchange.sendResponseHeaders(200, 10 * halfMebibyte.length);
            OutputStream body = exchange.getResponseBody();
            for (int i = 0; i < 10; i++) {
                if (i == 5) {
                    body.flush();
                    try {
                        cancelHanded.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                body.write(halfMebibyte);
            }
            exchange.close();
        });
        AudioCacheService cache = host.service(AudioCacheService.class);
        // DOWNLOAD goes to AudioCacheService, which starts FileDownloader; that start is taken
        // from the list and handed over directly, not through host.idle, which would also run the
        // worker looper.
        String url = url("/big.mp3");
        host.start(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(FROM_URI, url));
        host.start(shadowOf(host.app).getNextStartedService());
        // Polls for up to 10 s and idles only the main looper, where the broadcasts from the
        // download thread are delivered; the first PROGRESS comes at 2 MiB, before the stall.
        for (long end = System.currentTimeMillis() + 10000; !events.contains("PROGRESS"); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server is paused at 2.5 MiB here, so the item is still DOWNLOADING.
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(url).status);

        // Row action 13 sends the URI, the time and the cache file; a cancel older than the download is passed over.
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(FROM_URI, url).putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", cache.currentFile);
        // A TIMESTAMP of 1 is earlier than the download, and once the main looper has run no
        // CANCELLED has appeared.
        host.start(new Intent(cancel).putExtra(PREFIX + "extra.TIMESTAMP", 1L));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("CANCELLED"));
        // The real cancel is started through the service's own context, then taken from the list
        // and handed to FileDownloader. The latch is released only after that, so the server
        // resumes with the cancel already in place.
        cache.startService(cancel.putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        host.start(shadowOf(host.app).getNextStartedService());
        cancelHanded.countDown();
        // Host removes FileDownloader only after it stopped itself and its queue ran empty, so
        // this waits for the whole download job to end.
        host.await(() -> !host.services.containsKey(FileDownloader.class));

        assertTrue(events.contains("CANCELLED"));
        assertFalse(events.contains("DOWNLOADED"));
        // No file is left at the item's path, and the cache item's status is CANCELLED.
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);

        // A cancel with no extras at all cancels whatever runs.
        host.start(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        host.idle();
        // Nothing is downloading at this point, yet the last event is still CANCELLED.
        assertEquals("CANCELLED", events.get(events.size() - 1));
    }
}
