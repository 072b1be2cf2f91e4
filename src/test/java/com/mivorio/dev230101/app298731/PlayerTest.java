/*
 * Each test opens the Audio33105 screen with a Host and waits until its list shows three rows. It
 * then taps rows or presses buttons, each followed by host.idle so the resulting start intents
 * reach SoundboardService and AudioService. elapse moves the main looper's clock to let playback
 * run. Results are read from the service, the shadow MediaPlayer, the seek bar, and the time and
 * title views. The service's private mediaPlayer field is read by reflection to reach the shadow
 * player.
 */
package com.mivorio.dev230101.app298731;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The player as the soundboard screen drives it: rows tapped, the layout's controls pressed, the
 * start intents handed to the services by the {@link Host}.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private Host host;
    private Audio33105 screen;
    private RecyclerView list;
    private SoundboardService player;

    @Before
    public void openScreen() throws Exception {
        host = new Host();
        screen = Robolectric.buildActivity(Audio33105.class).setup().get();
        list = screen.findViewById(R.id.recycler);
        // The tests rely on exactly three rows, played in list order as Bell, Chime and Buzzer.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // The SoundboardService Host created in its constructor and registered for binding, the
        // one the screen is bound to.
        player = host.service(SoundboardService.class);
    }

    @Test
    public void tappedRowPlaysItsTrack() throws Exception {
        tapRow(1);

        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerShadow().getState());
        // The seek bar's maximum is the track length in ms, 500 from Host's provider.
        assertEquals(500, ((SeekBar) screen.findViewById(R.id.seek_bar)).getMax());
    }

    @Test
    public void controlsActOnThePlayingTrackAndTheTimeFollows() throws Exception {
        // Set after openScreen, so it applies to the players made from here on: each track now
        // lasts 125000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        SeekBar seekBar = screen.findViewById(R.id.seek_bar);
        tapRow(0);
        assertEquals(125000, seekBar.getMax());
        elapse(65500);
        int position = player.getCurrentPosition();
        // The seek bar may lag the player by under a second: its progress lies in the range from
        // position - 1000 (exclusive) to position.
        assertTrue(seekBar.getProgress() > position - 1000 && seekBar.getProgress() <= position);

        press(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerShadow().getState());
        // While paused, 5000 ms pass without moving the position; about 65500 ms shows "1:05",
        // since TimeFormatter truncates to whole seconds.
        elapse(5000);
        assertEquals("1:05", text(R.id.time_current));
        assertEquals(player.getCurrentPosition(), seekBar.getProgress());

        press(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Bell", player.getCurrentItem().title);
        elapse(2500);
        assertEquals("1:07", text(R.id.time_current));

        press(R.id.next);
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
        press(R.id.prev);
        assertEquals("Bell", player.getCurrentItem().title);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerShadow().getState());

        // Stop sets the time text back to "0:00" and the seek bar to 0.
        press(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void prevAndNextMoveTheListWhenTheServicePlaysNoneOfIt() throws Exception {
        // the service holds none of the list; three moves reach the last row from any start
        player.setPlaylist(null);
        press(R.id.next);
        press(R.id.next);
        press(R.id.next);
        // The selected row's text gets a marker prefix; after prev the marker moves back to Chime
        // and Buzzer shows its bare title, while the player stays stopped.
        assertEquals("\u25B6 Buzzer", rowText(2));
        press(R.id.prev);
        assertEquals("\u25B6 Chime", rowText(1));
        assertEquals("Buzzer", rowText(2));
        assertTrue(player.isStopped());
    }

    @Test
    public void playerErrorsShowInTheTrackTitle() throws Exception {
        // An error is scheduled 100 ms into each 500 ms track, so 200 ms of elapse passes it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(500, 0);
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tapRow(0);
        elapse(200);
        assertEquals("Unable to play Bell", text(R.id.track_title));
        assertTrue(player.isStopped());

        // a track that cannot be opened
        DataSource.setFileDescriptorTransform((fileDescriptor, offset) -> "asset");
        // Every file descriptor source becomes the data source "asset", and opening it throws, so
        // tapping Buzzer fails at once, with no time passing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException("unreadable"));
        tapRow(2);
        assertEquals("Unable to play Buzzer", text(R.id.track_title));
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatControlCyclesModesThatThePlayerHonours() throws Exception {
        // Each press moves to the next mode, ONE_TRACK, ALL_TRACKS, then OFF, with a toast each
        // time and the mode name kept under REPEAT_MODE.
        press(R.id.indicator_repeat);
        assertRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
        tapRow(0);
        MediaPlayer first = mediaPlayer();
        // 600 ms passes the 500 ms end of Bell; with ONE_TRACK, Bell plays again on a new
        // MediaPlayer instance.
        elapse(600);
        assertTrue(player.isPlaying());
        assertEquals("Bell", player.getCurrentItem().title);
        assertTrue(mediaPlayer() != first);

        press(R.id.indicator_repeat);
        assertRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
        // With ALL_TRACKS, the end of Buzzer, the last row, wraps round to Bell, the first.
        tapRow(2);
        elapse(600);
        assertTrue(player.isPlaying());
        assertEquals("Bell", player.getCurrentItem().title);

        press(R.id.indicator_repeat);
        assertRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
        tapRow(0);
        elapse(600);
        // With OFF, Bell ends and playback stops; after setAutoAdvance(true), the same end moves
        // on to Chime.
        assertTrue(player.isStopped());

        tapRow(0);
        player.setAutoAdvance(true);
        elapse(600);
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
    }

    /**
     * The download-and-play row action hands the service a playlist it does not hold: it asks the
     * playlist manager to load the saved one and plays the track once it arrives.
     */
    @Test
    public void playRequestForAnAbsentPlaylistLoadsItThenPlays() throws Exception {
        // Waits until the screen has saved its playlist file, so the load intent has a file to
        // read.
        host.await(() -> screen.getFileStreamPath("Audio33105_playlist.json").exists());
        Context context = screen;
        // built as Audio33105.onContextItemSelected builds it for group 11
        Intent playIntent = new Intent("com.mivorio.dev230101.app298731.audio.action.PLAY",
                null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev230101.app298731.extra.TRACK_INDEX", 2);
        playIntent.putExtra("com.mivorio.dev230101.app298731.extra.PLAYER_TYPE", 1);
        playIntent.putExtra("com.mivorio.dev230101.app298731.extra.PLAYLIST_ID", "Audio33105/playlist_0");
        Intent loadIntent = Audio33105_PlaylistManager.buildLoadIntent(context, "Audio33105_playlist.json");
        // The fresh request code from RequestCodeGenerator.next() keeps this PendingIntent from
        // matching an earlier one made for an equal intent.
        playIntent.putExtra("com.mivorio.dev230101.app298731.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));
        context.startService(playIntent);

        // AudioService takes the playlist through the load intent and plays track index 2, Buzzer,
        // under the requested id, while SoundboardService stays stopped.
        host.await(() -> host.service(AudioService.class).isPlaying());
        AudioService audio = host.service(AudioService.class);
        assertEquals("Audio33105/playlist_0", audio.getPlaylist().id);
        assertEquals("Buzzer", audio.getCurrentItem().title);
        assertTrue(player.isStopped());
    }

    @Test
    public void timesAreFormatted() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65000));
        // Covers zero, the short form, and the hour form at 1 h 1 min 1 s.
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }

    private void assertRepeatMode(Playlist.RepeatMode mode, int toastId) {
        assertEquals(screen.getString(toastId), ShadowToast.getTextOfLatestToast());
        // The mode's name is read back from the screen's shared preferences.
        assertEquals(mode.name(), screen.getSharedPreferences(
                "com.mivorio.dev230101.app298731.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.idle();
    }

    private String rowText(int position) {
        return ((TextView) row(position)).getText().toString();
    }

    /** Lays the screen out, as a frame would, and gives the row at position. */
    private View row(int position) {
        // The layout runs before every lookup so the RecyclerView has bound its rows; a position
        // indexes the laid-out children, and all three rows fit in 800 pixels.
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private void press(int buttonId) {
        screen.findViewById(buttonId).performClick();
        host.idle();
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /** Lets playback run for the given time. */
    private void elapse(long milliseconds) {
        // idleFor moves the main looper's clock and runs whatever falls due; host.idle then
        // delivers any starts this caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        host.idle();
    }

    private MediaPlayer mediaPlayer() throws Exception {
        // The field is declared on AudioService and read from the SoundboardService instance; each
        // call gets the current player, so a replaced player shows up as a different object.
        Field field = AudioService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player);
    }

    private ShadowMediaPlayer playerShadow() throws Exception {
        return shadowOf(mediaPlayer());
    }
}
