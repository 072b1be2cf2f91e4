/*
 * Drives the soundboard activity under Robolectric the way its user does, through real activity
 * controllers, menu clicks, taps, long presses and dialogs. Each test then checks what reaches the
 * screen, the player and cache services, the content resolver and the local broadcasts. Screens
 * opened with open are kept in a list so tearDown can close any still open. Closing a screen saves
 * its playlist to the shared file, and the next screen loads it from there. rows lays the list out
 * at a fixed size so its rows exist. item builds a bare menu item whose group picks the action and
 * whose id picks the row, which lets row actions be called without opening a menu.
 */
package com.mivorio.dev230101.app298731;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.prefill.PreFillType;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The soundboard screen as its user drives it: opening, the options menu, the row context menu
 * and the row actions it decodes, the cache sync, and the Glide set-up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The file the playlist manager saves to and loads from. Tests edit it or write it before a
     * screen opens.
     */
    private static final String PLAYLIST_FILE = "Audio33105_playlist.json";

    private Host host;
    /**
     * Every screen still open; close removes its controller.
     */
    private final List<ActivityController<Audio33105>> open = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
    }

    /** Closes every screen still open, so none of them keeps listening to the next test. */
    @After
    public void tearDown() {
        // Iterates a copy because close removes from open, and removing during the loop would
        // throw ConcurrentModificationException.
        for (ActivityController<Audio33105> controller : new ArrayList<>(open)) {
            close(controller);
        }
    }

    @Test
    public void opensWithTheTracksKeepsItsStateAndLoadsTheSavedPlaylistNextTime() throws Exception {
        // On the first start there is no saved file, so the rows come from the resource tracks.
        Audio33105 screen = open().get();
        assertEquals("Soundboard", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Bell", "Chime", "Buzzer"), rows(screen));
        close(open.get(0));

        File saved = host.app.getFileStreamPath(PLAYLIST_FILE);
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renaming a track in the file proves the next screen reads the file, and the missing
        // lost.wav makes playing that row fail.
        Files.write(saved.toPath(), json.replace("bell.wav", "lost.wav").replace("\"Bell\"", "\"Lost bell\"")
                .getBytes(StandardCharsets.UTF_8));
        ActivityController<Audio33105> controller = open();
        assertEquals(Arrays.asList("Lost bell", "Chime", "Buzzer"), rows(controller.get()));

        // Row 0 now points at lost.wav, so playing it fails and the failure text replaces the
        // track title.
        tap(controller.get(), 0);
        host.idle();
        assertEquals("Unable to play Lost bell", trackTitle(controller.get()));
        // Recreating the activity checks that the failure text and the row marker survive a
        // configuration change.
        controller.recreate();
        host.idle();
        assertEquals("Unable to play Lost bell", trackTitle(controller.get()));
        assertEquals(Arrays.asList("\u25B6 Lost bell", "Chime", "Buzzer"), rows(controller.get()));
    }

    @Test
    public void optionsMenuRefreshesSharesGoesToTheTrackStopsAndSetsRepeat() throws Exception {
        Audio33105 screen = open().get();
        SoundboardService player = host.service(SoundboardService.class);
        ShadowActivity shadow = shadowOf(screen);
        Menu menu = shadow.getOptionsMenu();

        MenuItem refresh = menu.findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // The refresh action view stays expanded while the request runs, and collapses once idling
        // delivers its broadcast.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(LoadStatus.SAVED, Audio33105_PlaylistManager.readStatus(screen));

        // Before anything has played, the shared text uses the screen's title.
        shadow.clickMenuItem(R.id.share);
        assertEquals("Listening to Soundboard", sharedText(shadow.getNextStartedActivity()));
        tap(screen, 0);
        host.idle();
        shadow.clickMenuItem(R.id.stop);
        // Read before idling, while the player's stop intent is still queued as the next started
        // service.
        assertEquals(player.getStopAction(), shadowOf(host.app).peekNextStartedService().getAction());
        host.idle();
        assertTrue(player.isStopped());
        shadow.clickMenuItem(R.id.share);
        // After a stop, sharing still names the last track, although the menu reports no current
        // track below.
        assertEquals("Listening to Bell", sharedText(shadow.getNextStartedActivity()));

        shadow.clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // onPrepareOptionsMenu is called directly so the checked repeat item reflects the player's
        // mode.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void longPressSetsTheRingtoneThroughTheSettingsScreenAndThePermission() throws Exception {
        Audio33105 screen = open().get();
        List<Intent> results = listen("com.mivorio.dev230101.app298731.SetRingtoneService.RINGTONE_SET");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone(TelephonyManager.PHONE_TYPE_GSM);
        // Without write-settings access, choosing a sound first asks for it in a dialog.
        allowWriteSettings(false);

        assertEquals(Arrays.asList("Set as ringtone", "Set as notification sound", "Set as alarm sound"),
                contextMenu(screen, 0));
        // Item 0 is "Set as ringtone".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, allow this app to modify system settings.",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.mivorio.dev230101.app298731", settings.intent.getDataString());
        // The settings result must come back with this request code to continue the flow.
        assertEquals(50, settings.requestCode);

        allowWriteSettings(true);
        // Once access is granted, the settings result leads on to the storage permission request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        host.idle();

        // The first insert is the media entry for the chosen track.
        ShadowContentResolver.InsertStatement insert =
                shadowOf(host.app.getContentResolver()).getInsertStatements().get(0);
        assertEquals("Bell", insert.getContentValues().getAsString("title"));
        assertTrue(insert.getContentValues().getAsBoolean("is_ringtone"));
        String ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE)
                .toString();
        // The default ringtone is a child of the inserted URI, which is the insert URI plus "/"
        // and the new row's id.
        assertTrue(ringtone.startsWith(insert.getUri() + "/"));
        assertEquals(ringtone, results.get(0).getStringExtra(
                "com.mivorio.dev230101.app298731.SetRingtoneService.RINGTONE_URI"));
    }

    @Test
    public void soundsAreRefusedWithoutPermissionStorageOrPhone() throws Exception {
        Audio33105 screen = open().get();
        // With no phone, the ringtone entry is left out of the menu, and with storage unmounted,
        // saving a sound fails.
        phone(TelephonyManager.PHONE_TYPE_NONE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        assertEquals(Arrays.asList("Set as notification sound", "Set as alarm sound"), contextMenu(screen, 1));
        // With the ringtone entry gone, item 1 is the alarm sound.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED; a denial gives no toast.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 is the alarm action. With permission granted, the unmounted storage is what
        // refuses it.
        screen.onContextItemSelected(item(screen, 3, 1));
        assertEquals("No external storage is mounted to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 1, the ringtone, is still refused for lack of a phone when called directly,
        // although the menu hides it.
        screen.onContextItemSelected(item(screen, 1, 1));
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        // No refused request reached a service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        Audio33105 screen = open().get();
        // Group 6 asks for track info. A progress dialog shows first, and trackInfo waits for the
        // info dialog that replaces it.
        screen.onContextItemSelected(item(screen, 6, 0));
        assertEquals(ProgressDialog.class, ShadowDialog.getLatestDialog().getClass());
        Dialog info = trackInfo();
        assertEquals("Bell", text(info, R.id.title_text));
        assertEquals("A short high bell tone.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServerStatsOrElseTheItemsOwnText() throws Exception {
        // Port 0 takes any free port. The page is a comma list, and as the expected text shows, 5,
        // 9, 100, 4 and 128 become listeners, peak, maximum, unique and bitrate. Everything after
        // the last numeric field, including its own comma, is the song title.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>5,1,9,100,4,128,Morning, news</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Saving this one-track playlist before the screen opens makes the screen load it instead
        // of expanding the resource tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio33105/playlist_0", "Radio");
        expander.setTracks(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                new String[] {"Radio"}, new String[] {"Talk all day"}, new String[] {"live_stream"});
        new Playlist.PlaylistLoader(expander.build()).save(host.app, PLAYLIST_FILE);
        Audio33105 screen = open().get();
        assertEquals(Arrays.asList("Radio"), rows(screen));

        screen.onContextItemSelected(item(screen, 6, 0));
        Dialog info = trackInfo();
        // The song title from the server is appended to the item's title after a blank line.
        assertEquals("Radio\n\nMorning, news", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it first creates it, so the failed fetch
        // is asked for on the screen opened again.
        server.stop(0);
        close(open.get(0));
        // The screen opened again makes the info dialog fetch once more, now from a stopped
        // server.
        screen = open().get();
        screen.onContextItemSelected(item(screen, 6, 0));
        info = trackInfo();
        // With the fetch failed, the dialog falls back to the item's own title and description and
        // hides the server stats.
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("Talk all day", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 2 is the notification sound; with permission and mounted storage in place, only
        // the track type refuses it.
        screen.onContextItemSelected(item(screen, 2, 0));
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowActionsPlayPauseStopResetAndDeleteTheChosenRow() throws Exception {
        Audio33105 screen = open().get();
        SoundboardService player = host.service(SoundboardService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);

        // Group 14 plays the row; group 15 then switches to row 2.
        screen.onContextItemSelected(item(screen, 14, 1));
        host.idle();
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
        screen.onContextItemSelected(item(screen, 15, 2));
        host.idle();
        assertEquals("Buzzer", player.getCurrentItem().title);
        // Group 16 on a row other than the one playing leaves playback running, and on the playing
        // row it pauses.
        screen.onContextItemSelected(item(screen, 16, 1));
        host.idle();
        assertTrue(player.isPlaying());
        screen.onContextItemSelected(item(screen, 16, 2));
        host.idle();
        assertTrue(player.isPaused());
        screen.onContextItemSelected(item(screen, 17, 2));
        host.idle();
        assertTrue(player.isStopped());

        // A nonzero position so that group 18's reset to 0 is visible.
        cache.setPlaybackPosition("chime.wav", 1234);
        screen.onContextItemSelected(item(screen, 18, 1));
        assertEquals(0, cache.getItem("chime.wav").playbackPosition);

        // The file must exist so that group 19's deletion can be seen.
        File file = create(cached(cache, "buzzer.wav", "buzzer-1.wav", false));
        screen.onContextItemSelected(item(screen, 19, 2));
        // Deletion is asynchronous, so the test waits until the file is gone and the item is back
        // to READY.
        host.await(() -> !file.exists() && cache.getItem("buzzer.wav").status == CacheItem.Status.READY);
    }

    @Test
    public void cacheSyncResetsAndUnpinsItemsWhoseFilesAreGoneAndRedrawsTheList() throws Exception {
        // The sync runs when the cache service connects; at the first start the playlist is not
        // loaded yet then, so the user leaves the screen and comes back.
        ActivityController<Audio33105> controller = open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Stopping the screen lets the cache state be set up before the sync that runs on restart.
        controller.pause().stop();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // bell is downloaded without a file and comes out reset to NONE. chime is pinned without a
        // file and comes out unpinned. buzzer is unpinned with its file present and comes out
        // pinned.
        cached(cache, "bell.wav", "bell-1.wav", false);
        cached(cache, "chime.wav", "chime-1.wav", true);
        create(cached(cache, "buzzer.wav", "buzzer-1.wav", false));

        // The sync is held back until the list is watched, so the redraw counted is its own.
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask jobs are collected instead of run, so the sync waits until the observer below
        // is registered.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        controller.restart().resume();
        // Finishes the restart and resume on the main looper while the sync is still held.
        shadowOf(Looper.getMainLooper()).idle();
        int[] redraws = {0};
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        redraws[0]++;
                    }
                });
        for (Runnable task : tasks) {
            task.run();
        }
        // Delivers the sync's results to the main thread, where the adapter is told to redraw.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.NONE, cache.getItem("bell.wav").status);
        assertFalse(cache.getItem("chime.wav").pinned);
        assertTrue(cache.getItem("buzzer.wav").pinned);
        // Exactly one onChanged, so the sync redraws the list once.
        assertEquals(1, redraws[0]);
    }

    @Test
    public void glideTakesItsConfigurationFromTheManifestAndPrefersArgb8888() {
        Glide glide = Glide.get(host.app);
        // Pre-fills the pool at 64x64 without naming a config, so it uses the configured default.
        glide.preFillBitmapPool(new PreFillType.Builder(64, 64));
        shadowOf(Looper.getMainLooper()).idle();
        // No RGB_565 bitmap was put in the pool, so the prefill used ARGB_8888.
        assertNull(glide.getBitmapPool().get(64, 64, Bitmap.Config.RGB_565));
        assertEquals(Bitmap.Config.ARGB_8888, glide.getBitmapPool().get(64, 64, Bitmap.Config.ARGB_8888).getConfig());
    }

    /** Opens the screen as the launcher does and waits for its list. */
    private ActivityController<Audio33105> open() throws Exception {
        // setup() takes the activity through create, start and resume to visible, as a launch
        // does.
        ActivityController<Audio33105> controller = Robolectric.buildActivity(Audio33105.class).setup();
        open.add(controller);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // The list is filled asynchronously after the playlist loads or expands, so the test waits
        // for its first item.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return controller;
    }

    private void close(ActivityController<Audio33105> controller) {
        controller.pause().stop().destroy();
        open.remove(controller);
        // Idling lets the save started by the stop finish before the next step reads the file.
        host.idle();
    }

    /** Gives the item a downloaded file, which it does not create. */
    private static File cached(AudioCacheService cache, String key, String fileName, boolean pinned) {
        // Only the cache records change; the caller creates the file with create when the test
        // needs it to exist.
        cache.cacheMap.setPath(key, fileName);
        cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        cache.setItemPinned(key, pinned);
        return new File(cache.getCacheDirectory(), fileName);
    }

    private static File create(File file) throws Exception {
        // The cache directory may not exist yet in a fresh test.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    /** The rows the list shows, once laid out. */
    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates child views only when measured and laid out. 480x800 is large
        // enough for all the rows these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is a TextView, and its text includes the playing marker.
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private static void tap(Activity screen, int row) {
        // Lays out the list first so that the row's child view exists.
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
    }

    private static String trackTitle(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /** Long-presses a row and gives the titles of the context menu that opens. */
    private static List<String> contextMenu(Activity screen, int row) {
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The context menu shows as an alert dialog whose adapter items are the menu items.
        Adapter adapter = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** A context menu item of the group, carrying the row position as its id. */
    private static MenuItem item(Activity screen, int group, int row) {
        // A PopupMenu supplies a real Menu to create the item; the screen reads the action from
        // its group and the row from its id.
        return new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu().add(group, row, 0, "");
    }

    /** Waits for the track info dialog to show in place of the progress dialog. */
    private Dialog trackInfo() throws Exception {
        // ProgressDialog is not the support AlertDialog, so this waits past the progress dialog
        // until the info dialog is showing.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String sharedText(Intent intent) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void phone(int type) {
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED is the denied state the screen sees when write-settings access has not been
        // granted.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Collects the local broadcasts of an action. */
    private List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // Adds the default category to the filter for the broadcast being collected.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills as broadcasts arrive, so the test reads it after idling.
        return received;
    }
}
