/*
 * Exercises the playlist manager service and the Playlist model under Robolectric, either by
 * opening the Audio554547 screen and letting it queue manager requests or by running manager
 * intents directly. setUp resets AppStart, binds it to this test's application and registers a
 * local receiver that appends every manager broadcast to broadcasts in delivery order. Tests clear
 * that list before the step they check, then read its first or last entry. runManager handles one
 * intent synchronously and then drains the main looper, so broadcasts and UI updates have landed
 * before any assertion. The later tests build playlists in memory through list() to check
 * advancing, shuffling, matching and the JSON writer round trip.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The playlist model and the playlist manager, as the audio screen uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Playlist file in the app's files directory that the screen's load and save requests name;
     * tests check whether it exists and rewrite its timestamp.
     */
    private static final String FILE = "Audio554547_playlist.json";
    /**
     * Package prefix used to build the extra keys and the full broadcast action names that the
     * tests compare against.
     */
    private static final String PREFIX = "com.rallavio.Busines.TaylorSwift.SongsMusic.";
    private Application app;
    /**
     * Every manager broadcast received so far, in order; tests clear it before a step, then index
     * from 0 or take the last entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AppStart is reset and bound to this test's application before any screen opens, because
        // the tests later drive its services through AppStart.runServices.
        AppStart.reset();
        AppStart.bindServices(app);
        IntentFilter filter = new IntentFilter();
        // Each action is registered by its full name, the manager's prefix plus "broadcast." plus
        // the name; an action missing from this array would never reach the list.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(Audio554547_PlaylistManager.getActionPrefix() + "broadcast." + action);
        }
        // LocalBroadcastManager rejects an intent unless every one of its categories is in the
        // filter, so the default category is added here to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The current playlist is set through a static method, so clearing it stops one test's
     * playlist from reaching the next.
     */
    @After
    public void tearDown() {
        Audio554547_PlaylistManager.setCurrentPlaylist(null);
    }

    private ActivityController<Audio554547> open() throws Exception {
        // setup() takes the activity through create, start and resume; running the UI tasks,
        // delayed ones included, lets work the screen posted during startup finish before it is
        // inspected.
        ActivityController<Audio554547> controller = Robolectric.buildActivity(Audio554547.class).setup();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        return controller;
    }

    private static int rows(Audio554547 activity) {
        // Number of rows in the screen's list, used as the count of tracks shown; 4 after the
        // track resources are expanded.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private void runManager(Intent intent) {
        // A fresh manager is built for each intent, and handleIntent runs its work on the test
        // thread; idling the main looper afterwards delivers what it posted.
        Robolectric.buildIntentService(Audio554547_PlaylistManager.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    private Intent managerIntent(String action, String filename) {
        // The action is the manager's prefix plus "action." plus the name, the same form started()
        // looks for; FILENAME is put even when it is null or empty, so the manager's error paths
        // can be reached.
        Intent intent = new Intent(Audio554547_PlaylistManager.getActionPrefix() + "action." + action, null, app, Audio554547_PlaylistManager.class);
        intent.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", filename);
        return intent;
    }

    private Intent started(String action) {
        Intent last = null;
        // Scans every service start the app has recorded and keeps the last match, so after
        // repeated requests the newest one is run; the result is null when nothing matches.
        for (Intent intent : org.robolectric.Shadows.shadowOf(app).getAllStartedServices()) {
            if ((Audio554547_PlaylistManager.getActionPrefix() + "action." + action).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private String lastStatus() {
        // Reads the STATUS extra of the newest broadcast, so at least one broadcast must have
        // arrived.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
    }

    @Test
    public void firstStartExpandsInTheBackgroundShowsProgressAndSaves() throws Exception {
        Audio554547 activity = open().get();
        assertFalse(new File(app.getFilesDir(), FILE).exists());
        // Opening the screen queues a LOAD; run with no file present, it records NOT_FOUND, and
        // the screen then queues an EXPAND and expands the refresh item's action view as progress.
        runManager(started("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio554547_PlaylistManager.readStatus(app));
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue("the refresh action shows progress while expanding", refresh.isActionViewExpanded());
        // Running the queued EXPAND fills the list from the track resources and also saves it, as
        // the SAVED status and the file show; the progress view collapses.
        runManager(started("EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rows(activity));
        assertEquals(PlaylistStatus.SAVED, Audio554547_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void startWithinADayLoadsTheFileAndAStaleFileIsExpandedAgain() throws Exception {
        Audio554547 first = open().get();
        AppStart.runServices(app);
        Playlist saved = Audio554547_PlaylistManager.getCurrentPlaylist();
        // Moving the index and shuffling gives the saved file non-default state to restore; the
        // shuffle order is copied so the later comparison uses the order as it was when saved.
        saved.setIndex(2);
        saved.shuffle();
        List<Integer> order = new ArrayList<>(saved.shuffleOrder);
        runManager(managerIntent("SAVE", FILE));
        first.finish();

        // With no current playlist and no broadcasts, the second screen can get its tracks only by
        // loading the file, and its first broadcast is the one that load sent.
        Audio554547_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        Audio554547 second = open().get();
        AppStart.runServices(app);
        assertEquals(PREFIX + "Audio554547.PlaylistManager.broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        Playlist loaded = Audio554547_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(2, loaded.getIndex());
        assertEquals(order, loaded.shuffleOrder);
        assertEquals(4, rows(second));

        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the save by two days (2 × 86 400 000 ms), older than the age the screen's load
        // accepts, so the next open finds the file stale.
        json.put("savedTimeMillis", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();
        open();
        AppStart.runServices(app);
        // The first broadcast reports STALE; the second is the expansion that follows it.
        assertEquals("STALE", broadcasts.get(0).getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        assertEquals(PREFIX + "Audio554547.PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
    }

    @Test
    public void refreshExpandsAgainAndCollapsesTheProgress() throws Exception {
        Audio554547 activity = open().get();
        AppStart.runServices(app);
        broadcasts.clear();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Choosing refresh expands the progress view at once and queues an expand; running the
        // services collapses the view, and the first new broadcast is PLAYLIST_EXPANDED.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        AppStart.runServices(app);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PREFIX + "Audio554547.PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
    }

    @Test
    public void leavingSavesAndComingBackReloadsOrExpandsByStatus() throws Exception {
        ActivityController<Audio554547> controller = open();
        AppStart.runServices(app);
        broadcasts.clear();
        // Stopping the screen makes it save, and coming back afterwards loads the saved file.
        controller.pause().stop();
        AppStart.runServices(app);
        assertEquals(PREFIX + "Audio554547.PlaylistManager.broadcast.PLAYLIST_SAVED", broadcasts.get(0).getAction());
        broadcasts.clear();
        controller.restart().start().resume();
        AppStart.runServices(app);
        assertEquals(PREFIX + "Audio554547.PlaylistManager.broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());

        controller.pause().stop();
        AppStart.runServices(app);
        // Forces the stored status to EXPANDED, which makes the returning screen expand instead of
        // load; commit writes it synchronously before the restart.
        app.getSharedPreferences(PREFIX + "Audio554547.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
        broadcasts.clear();
        controller.restart().start().resume();
        AppStart.runServices(app);
        assertEquals(PREFIX + "Audio554547.PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
    }

    @Test
    public void managerIntentsWriteTheirStatusAndReportErrors() throws Exception {
        // An empty file name makes LOAD fail; ERROR_LOADING appears both as the stored status and
        // in the STATUS extra of the last broadcast.
        runManager(managerIntent("LOAD", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio554547_PlaylistManager.readStatus(app));
        assertEquals("ERROR_LOADING", lastStatus());

        // EXPAND with no resource-array extras ends in ERROR_EXPANDING.
        runManager(managerIntent("EXPAND", FILE));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio554547_PlaylistManager.readStatus(app));

        // A playlist built with only an id becomes current, giving EXPAND a list to fill from the
        // four resource arrays named in its extras; the result has 4 tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "list";
        Audio554547_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = managerIntent("EXPAND", FILE);
        expand.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio554547_track_files);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554547_track_titles);
        expand.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554547_track_descriptions);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554547_track_types);
        runManager(expand);
        assertEquals(PlaylistStatus.EXPANDED, Audio554547_PlaylistManager.readStatus(app));
        assertEquals(4, Audio554547_PlaylistManager.getCurrentPlaylist().size());
        assertFalse("not saved without SAVE_AFTER_EXPANDING", new File(app.getFilesDir(), FILE).exists());

        // SAVE with a null file name fails; the same request with FILE succeeds.
        runManager(managerIntent("SAVE", null));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio554547_PlaylistManager.readStatus(app));
        runManager(managerIntent("SAVE", FILE));
        assertEquals(PlaylistStatus.SAVED, Audio554547_PlaylistManager.readStatus(app));

        Intent load = managerIntent("LOAD", FILE);
        // A 1 ms maximum age and a 5 ms sleep make the file just saved older than allowed, so LOAD
        // reports STALE, while createLoadIntent's own age limit still reports FRESH.
        load.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1L);
        Thread.sleep(5);
        runManager(load);
        assertEquals(PlaylistStatus.STALE, Audio554547_PlaylistManager.readStatus(app));
        runManager(Audio554547_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, Audio554547_PlaylistManager.readStatus(app));

        // Building the service without handling an intent lets the test send CANCEL through
        // onStartCommand and then call onHandleIntent directly on that same instance; both the
        // later load and the later expand end cancelled, so the cancel persists across that
        // instance's intents.
        Audio554547_PlaylistManager manager = Robolectric.buildIntentService(Audio554547_PlaylistManager.class).create().get();
        manager.onStartCommand(managerIntent("CANCEL", null), 0, 1);
        manager.onHandleIntent(managerIntent("LOAD", FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio554547_PlaylistManager.readStatus(app));
        manager.onHandleIntent(expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio554547_PlaylistManager.readStatus(app));
    }

    @Test
    public void theServiceIsToldOfTheExpandedPlaylist() throws Exception {
        // The running AudioService and the manager are given the same empty playlist with this id;
        // expanding it, with an empty file name, leaves the service holding 4 tracks.
        AudioService service = (AudioService) AppStart.runningService(AudioService.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio554547/playlist_997518_781143_554547";
        Playlist empty = builder.build();
        service.setPlaylist(empty);
        Audio554547_PlaylistManager.setCurrentPlaylist(empty);
        Intent expand = managerIntent("EXPAND", "");
        expand.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio554547_track_files);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554547_track_titles);
        expand.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554547_track_descriptions);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554547_track_types);
        runManager(expand);
        assertEquals(4, service.getPlaylist().size());
    }

    private static Playlist list(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        // Tracks are named t0.wav, t1.wav and so on, all of type "local"; for a size of 3 that
        // gives t0.wav to t2.wav.
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "local";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        // Titles and descriptions are passed as zero-length arrays, so only the file names and
        // types differ between tracks.
        return builder.setTracks(files, new String[0], new String[0], types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist off = list(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // With repeat OFF and three tracks starting at index 0, a completion reaches 1 and a
        // manual advance reaches 2; a completion on the last track returns false and leaves the
        // index at 2.
        assertTrue(off.advance(Playlist.PlaylistTrigger.COMPLETION));
        assertTrue(off.advance(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(2, off.getIndex());
        assertFalse("stops after the last", off.advance(Playlist.PlaylistTrigger.COMPLETION));
        assertEquals(2, off.getIndex());
        off.setIndex(0);
        // Going back from index 0 with repeat OFF is refused, and the index stays at 0.
        assertFalse(off.playPrevious());
        assertEquals(0, off.getIndex());

        Playlist one = list(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setIndex(1);
        // ONE_TRACK repeats the same track on completion, but a manual advance still moves on,
        // from 1 to 2.
        assertTrue(one.advance(Playlist.PlaylistTrigger.COMPLETION));
        assertEquals("the same track again", 1, one.getIndex());
        assertTrue(one.advance(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(2, one.getIndex());

        Playlist all = list(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setIndex(2);
        // ALL_TRACKS wraps forward from index 2 to 0 and backward from 0 to 2.
        assertTrue(all.advance(Playlist.PlaylistTrigger.COMPLETION));
        assertEquals("wraps to the first", 0, all.getIndex());
        assertTrue(all.playPrevious());
        assertEquals(2, all.getIndex());

        // An empty playlist cannot advance, even with ALL_TRACKS.
        assertFalse(list(0, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL).advance(Playlist.PlaylistTrigger.MANUAL));
    }

    @Test
    public void shuffleKeepsEveryTrackOnceAndAdvanceFollowsItsOrder() {
        Playlist playlist = list(6, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        assertEquals(6, playlist.shuffleOrder.size());
        // The shuffle order is a permutation of 0 to 5, with each index appearing exactly once.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(playlist.shuffleOrder));
        // Starting at the first shuffled track, each completion moves to the next entry of
        // shuffleOrder rather than to index + 1.
        playlist.setIndex(playlist.shuffleOrder.get(0));
        for (int i = 1; i < 6; i++) {
            assertTrue(playlist.advance(Playlist.PlaylistTrigger.COMPLETION));
            assertEquals(playlist.shuffleOrder.get(i).intValue(), playlist.getIndex());
        }
        // After the sixth track, repeat OFF stops; playPrevious then steps back to
        // shuffleOrder[4], one place before the current shuffleOrder[5].
        assertFalse(playlist.advance(Playlist.PlaylistTrigger.COMPLETION));
        assertTrue(playlist.playPrevious());
        assertEquals(playlist.shuffleOrder.get(4).intValue(), playlist.getIndex());
    }

    @Test
    public void matchesAndIndexChecks() {
        Playlist a = list(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Playlists with the same id match despite a different size, repeat mode and shuffle mode;
        // a different id with the same name does not match, and neither does null.
        assertTrue(a.matches(list(5, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE)));
        assertFalse(a.matches(null));
        assertFalse(a.matches(new Playlist.PlaylistBuilder("other", "name").build()));
        // Two tracks give valid indices 0 and 1; index 2 yields a null item and cannot be played,
        // and getUrl(1) returns the file name, t1.wav.
        assertFalse(a.isValidIndex(-1));
        assertFalse(a.isValidIndex(2));
        assertNull(a.getItem(2));
        assertFalse(a.canPlayAt(2));
        assertTrue(a.canPlayAt(1));
        assertEquals("t1.wav", a.getUrl(1));
    }

    @Test
    public void writerRoundTripAndAFileThatCannotBeParsed() throws Exception {
        Playlist playlist = list(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        // An artist is set on one item so the round trip also covers that field when items are
        // compared.
        playlist.items.get(1).artist = "Artist";
        playlist.setIndex(1);
        Playlist.PlaylistWriter writer = new Playlist.PlaylistWriter(playlist);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            writer.writeTo(out);
        }
        // A writer made without a playlist acts as the reader: after readFrom, its state is
        // FINISHED and its savedTimeMillis equals the one the writer recorded.
        Playlist.PlaylistWriter reader = new Playlist.PlaylistWriter();
        reader.readFrom(app, "p.json");
        assertEquals(Playlist.PlaylistWriter.WriteState.FINISHED, reader.state);
        assertEquals(writer.savedTimeMillis, reader.savedTimeMillis);
        // The Playlist built from the reader restores the items, the shuffle order, index 1 and
        // the repeat mode.
        Playlist read = new Playlist(reader, app);
        assertEquals(playlist.items, read.items);
        assertEquals(playlist.shuffleOrder, read.shuffleOrder);
        assertEquals(1, read.getIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);

        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            // The JSON array is opened and never closed; parsing it leaves the reader in FAILED
            // instead of throwing.
            out.write("{\"savedTimeMillis\": 1, \"playlist\": [".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistWriter bad = new Playlist.PlaylistWriter();
        bad.readFrom(app, "bad.json");
        assertEquals(Playlist.PlaylistWriter.WriteState.FAILED, bad.state);
        try {
            // A missing file does not end in FAILED; FileNotFoundException reaches the caller, and
            // the AssertionError marks a missing exception.
            new Playlist.PlaylistWriter().readFrom(app, "missing.json");
            throw new AssertionError("expected FileNotFoundException");
        } catch (java.io.FileNotFoundException expected) {
            assertNotNull(expected);
        }
    }
}
