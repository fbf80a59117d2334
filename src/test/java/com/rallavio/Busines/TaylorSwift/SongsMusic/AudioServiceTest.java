/*
 * Tests AudioService under Robolectric by calling onStartCommand directly with the action intents
 * the screen sends, moving the main looper's fake clock with idle, and reading the service's
 * getters along with the local broadcasts that one receiver records. setUp registers each local
 * asset and each remote URL with ShadowMediaPlayer, so the shadow player knows every source's
 * length and preparing delay, then creates the service. Every helper reads the shared received
 * list. Broadcasts reach it only when the looper runs, so tests idle before they check, and tests
 * clear the list when only later broadcasts matter.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioService with the intents the screen sends and checks the broadcasts the screen
 * listens for. Local tracks are 1000 ms (50 ms to prepare), the remote one 2000 ms (200 ms).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every action and extra name: actions are P + "audio.action." or P + "broadcast.",
     * and extras are P + "extra.".
     */
    private static final String P = "com.rallavio.Busines.TaylorSwift.SongsMusic.";
    /**
     * The shadow player answers for both loopback URLs from the MediaInfo registered in setUp, and
     * BROKEN is set up to fail 100 ms into playback.
     */
    private static final String REMOTE = "http://127.0.0.1/song.mp3";
    private static final String BROKEN = "http://127.0.0.1/broken.mp3";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast, in the order it arrived; extras(), states() and texts() all filter
     * this list.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Clears the statics that Robolectric keeps from test to test, including the broadcast
        // manager, so receivers registered by earlier tests no longer hear this one.
        AppStart.reset();
        // Keys descriptor sources by their start offset alone, so the key built here from one
        // opened descriptor equals the key the service builds from its own descriptor of the same
        // asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[] {"morning_tone.wav", "evening_tone.wav"}) {
            AssetFileDescriptor afd = context.getAssets().openFd(asset);
            // Both tones last 1000 ms and take 50 ms to prepare; afd is closed after this because
            // only its offset and length were needed.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new MediaInfo(1000, 50));
            afd.close();
        }
        // The remote track lasts 2000 ms and takes 200 ms to prepare, which lets a test catch it
        // still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(2000, 200));
        MediaInfo broken = new MediaInfo(2000, 50);
        // The error fires at 100 ms of playback, so the broken track first reports Playing and
        // then fails.
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BROKEN), broken);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An intent that carries categories matches only a filter that has all of them, so the
        // filter adds CATEGORY_DEFAULT in case the service's broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so received fills only when a
        // test idles, even for idle(0).
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create() runs onCreate only; tests then call onStartCommand themselves through send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Runs onDestroy so the service made for this test ends with it.
        controller.destroy();
    }

    /** A playlist of tracks given as url/title pairs; urls starting with http are remote. */
    private static Playlist list(String id, String... urlsAndTitles) {
        int n = urlsAndTitles.length / 2;
        String[] urls = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            urls[i] = urlsAndTitles[2 * i];
            titles[i] = urlsAndTitles[2 * i + 1];
            types[i] = urls[i].startsWith("http") ? "remote" : "local";
        }
        // The third array goes in with every entry null.
        return new Playlist.PlaylistBuilder(id, "Songs").addTracks(urls, titles, new String[n], types).build();
    }

    private static Playlist twoTones() {
        return list("tones", "morning_tone.wav", "Morning", "evening_tone.wav", "Evening");
    }

    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
        // An index of -1 sends the action with no TRACK_INDEX extra, which the service treats as
        // "no track given".
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
    }

    private static void idle(long millis) {
        // Moves the fake clock forward and runs whatever falls due; idle(0) runs only what is
        // already due, such as posted broadcasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The given extra of every received broadcast with that action. */
    private List<Object> extras(String action, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "broadcast." + action)) {
                // Records null when the intent has no extras at all, so a missing extra still
                // shows up as an entry.
                values.add(intent.getExtras() == null ? null : intent.getExtras().get(P + "extra." + extra));
            }
        }
        return values;
    }

    private List<Object> states() {
        return extras("STATE_CHANGED", "STATE");
    }

    private List<Object> texts() {
        return extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
    }

    @Test
    public void startPlaysLocalAssetThenRemoteStream() {
        service.setPlaylist(list("mixed", "morning_tone.wav", "Morning", REMOTE, "Song"));
        send("START", 0);
        // 60 ms is past the 50 ms prepare, so the track is playing.
        idle(60);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        idle(300);
        // After 300 ms more the position is near 300; the delta of 20 allows for the clock steps.
        assertEquals(300, service.getPosition(), 20);

        send("START", 1);
        // The remote source needs 200 ms to prepare, so at 100 ms it is still preparing, and after
        // 150 ms more it plays.
        idle(100);
        assertTrue(service.isPreparing());
        idle(150);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
        assertEquals(Arrays.asList("Morning", "Song"), texts());
        assertTrue(service.isStreaming());
        assertEquals(2000, service.getDuration());
    }

    @Test
    public void pauseResumeSeekNextPrevStop() {
        Playlist playlist = twoTones();
        service.setPlaylist(playlist);
        send("START", 0);
        idle(350);
        send("PAUSE", -1);
        int pausedAt = service.getPosition();
        idle(500);
        assertEquals(pausedAt, service.getPosition());
        send("START", 0);   // the play button sends the playlist's index
        idle(100);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        // Playing resumes from the paused spot instead of restarting, so 100 ms later the position
        // is pausedAt + 100.
        assertEquals(pausedAt + 100, service.getPosition(), 20);

        service.seekTo(700);
        // Delivers the POSITION_CHANGED broadcast that seekTo posts, which carries the target of
        // 700.
        idle(0);
        assertEquals(Arrays.asList((Object) 700), extras("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(700, service.getPosition(), 20);

        send("NEXT", -1);
        // Each 60 ms wait covers the 50 ms prepare of the new track, which texts() then lists.
        idle(60);
        assertEquals(1, playlist.getIndex());
        send("PREV", -1);
        idle(60);
        assertEquals(0, playlist.getIndex());
        assertEquals(Arrays.asList("Morning", "Evening", "Morning"), texts());
        assertTrue(service.isPlaying());

        send("STOP", -1);
        idle(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertFalse(service.hasTrack());
        // With no track loaded the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    /** Plays from first until the player stops or millis pass; returns the titles played. */
    private List<Object> playFrom(Playlist.RepeatMode repeat, List<Integer> shuffleOrder, int first, long millis) {
        // Clears the broadcasts so texts() covers only this run; each call replaces the playlist
        // on the same service.
        received.clear();
        Playlist playlist = twoTones();
        playlist.repeatMode = repeat;
        if (shuffleOrder != null) {
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            playlist.shuffleOrder = shuffleOrder;
        }
        service.setPlaylist(playlist);
        send("START", first);
        idle(millis);
        return texts();
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        // With repeat off, 3000 ms covers both tones (50 + 1000 ms each) and the service stops
        // after the last, with the index left on it.
        assertEquals(Arrays.asList("Morning", "Evening"), playFrom(Playlist.RepeatMode.OFF, null, 0, 3000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(1, service.getPlaylist().getIndex());

        // Morning ends at 1050 ms, and by 1200 ms the same track has started again.
        assertEquals(Arrays.asList("Morning", "Morning"), playFrom(Playlist.RepeatMode.ONE_TRACK, null, 0, 1200));
        assertTrue(service.isPlaying());

        // Starting at index 1, ALL_TRACKS wraps from the last track back to index 0.
        assertEquals(Arrays.asList("Evening", "Morning"), playFrom(Playlist.RepeatMode.ALL_TRACKS, null, 1, 1200));

        // The shuffle order [1, 0] is followed from index 1 to index 0, and with repeat off
        // playback then stops.
        assertEquals(Arrays.asList("Evening", "Morning"), playFrom(Playlist.RepeatMode.OFF, Arrays.asList(1, 0), 1, 3000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void unplayableSourceSendsErrorMessage() {
        service.setPlaylist(list("bad", "missing.wav", "Missing", BROKEN, "Broken"));
        send("START", 0);
        idle(0);
        // missing.wav is not registered in setUp, so opening it fails at once and the error text
        // is playback_error_open formatted with the track's title.
        assertEquals(Arrays.asList((Object) context.getString(R.string.playback_error_open, "Missing")), extras("ERROR", "ERROR_MESSAGE"));
        assertFalse(service.hasTrack());

        received.clear();
        send("START", 1);
        idle(500);
        // The broken source prepares in 50 ms, plays, fails at 100 ms, and ends Stopped with
        // playback_error_play.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
        assertEquals(Arrays.asList((Object) context.getString(R.string.playback_error_play, "Broken")), extras("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        service.setPlaylist(twoTones());
        Playlist saved = list("saved", "evening_tone.wav", "Evening", "morning_tone.wav", "Morning");
        // Writes the saved playlist to the file that the load intent names.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio554547_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistWriter(saved).writeTo(out);
        }
        Intent load = Audio554547_PlaylistManager.createLoadIntent(context, "Audio554547_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "saved")
                .putExtra(P + "extra.TITLE", "Morning")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The PLAY names playlist "saved" while the service holds "tones", so instead of playing,
        // the service sends the attached PendingIntent.
        service.onStartCommand(play, 0, 1);
        idle(0);
        assertFalse(service.hasTrack());
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        // Runs the playlist manager on the started intent as the system would; the loaded playlist
        // reaches the service, and 60 ms later track 1 is playing.
        Robolectric.buildIntentService(Audio554547_PlaylistManager.class, started).create().handleIntent();
        idle(60);
        assertEquals("saved", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Morning", service.getTrackTitle());

        // The playlist it holds plays at once, with no load.
        service.onStartCommand(play.putExtra(P + "extra.TRACK_INDEX", 0), 0, 2);
        assertTrue(service.isPreparing());
        assertEquals("Evening", service.getTrackTitle());
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void bindingReturnsServiceWhoseModesFollowThePlaylist() {
        IBinder binder = service.onBind(new Intent(P + "audio.action.START", null, context, AudioService.class));
        // The binder exposes the service itself through serviceRef, the object the screen's
        // bindings use.
        AudioService bound = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        assertSame(service, bound);
        Playlist playlist = twoTones();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        bound.setPlaylist(playlist);
        bound.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // setRepeatMode writes through to the held playlist, and getShuffleMode reads the
        // playlist's mode.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, bound.getShuffleMode());
    }

    @Test
    public void actionsWhileStoppedAndPreparing() {
        // With no track, position and duration both read -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        Playlist playlist = twoTones();
        service.setPlaylist(playlist);
        send("PAUSE", -1);
        send("STOP", -1);
        send("NEXT", -1);   // moves the index only, reported as the stopped state
        idle(0);
        assertEquals(1, playlist.getIndex());
        assertEquals(Arrays.asList("Stopped"), states());
        // PAUSE and STOP while stopped send nothing; only NEXT produces a broadcast.
        assertEquals(1, received.size());
        received.clear();

        // A PLAY of the held playlist at a track it can't play neither loads it nor waits for it.
        Intent load = Audio554547_PlaylistManager.createLoadIntent(context, "Audio554547_playlist.json");
        service.onStartCommand(new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 9)
                .putExtra(P + "extra.PLAYLIST_ID", "tones")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // Handing over a loaded playlist afterwards still starts nothing.
        AudioService.onPlaylistLoaded(twoTones());
        idle(60);
        assertNull(shadowOf(context).getNextStartedService());
        assertFalse(service.hasTrack());
        assertEquals(0, received.size());

        send("START", -1);  // the playlist's current track
        // While the track prepares, the position still reads -1.
        assertEquals(-1, service.getPosition());
        send("PAUSE", -1);  // stays paused once prepared
        idle(60);
        assertEquals(Arrays.asList("Preparing", "Paused"), states());
        assertEquals(Arrays.asList("Evening"), texts());
        // Prepared but paused, the track sits at position 0.
        assertEquals(0, service.getPosition());
    }

    @Test
    public void actionsWhilePausedAndPlaying() {
        Playlist playlist = twoTones();
        service.setPlaylist(playlist);
        send("START", 1);
        idle(60);
        send("PAUSE", -1);
        send("START", 0);   // another track while paused plays that one
        idle(60);
        send("START", 0);   // the playing track goes on
        idle(60);
        assertEquals(Arrays.asList("Evening", "Morning"), texts());
        // 10 ms of Morning played before the repeated START, then 60 ms more, so the position is
        // 70.
        assertEquals(70, service.getPosition(), 20);

        send("NEXT", -1);
        send("NEXT", -1);   // past the last track with repeat off
        idle(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // The first NEXT plays Evening; the second, past the end, stops without announcing a new
        // title.
        assertEquals(Arrays.asList("Evening", "Morning", "Evening"), texts());
    }
}
