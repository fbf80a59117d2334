package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.rallavio.Busines.TaylorSwift.SongsMusic.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache: the jobs of the cache service with the screen, the downloader, loader,
 * saver and updater, then the map's rules and its file. Downloads come from a server on
 * 127.0.0.1. The test plays the system's part: it runs the services that the code starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String EXTRA = "com.rallavio.Busines.TaylorSwift.SongsMusic.extra.";
    private static final String AC = "com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.broadcast.";
    private static final String FD = "com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.";
    /**
     * The URL that the screen's playlist holds for its third track; remoteTrack checks it, then
     * swaps in a test-server URL.
     */
    private static final String REMOTE = "http://audio.example.com/sample.mp3";

    private Application app;
    private HttpServer server;
    private ActivityController<Audio554547> controller;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        AppStart.reset();
        // Port 0 makes the server take any free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg");
        serve("/page.html", "text/html; charset=utf-8");
        server.start();
        // Listens to the downloader's progress as well as every cache broadcast that the tests
        // check.
        IntentFilter filter = new IntentFilter(FD + "broadcast.PROGRESS");
        for (String action : "STATUS_CHANGE DOWNLOADED ERROR DELETED ALREADY_IN_CACHE SAVED LOADED".split(" ")) {
            filter.addAction(AC + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String type) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Declares a length of 20000, so downloads report both progress and total as 20000.
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[20000]);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService cache() {
        // The same service instance that AppStart binds to the screen, created on first use.
        return (AudioCacheService) AppStart.runningService(AudioCacheService.class);
    }

    private void runServices() throws Exception {
        AppStart.runServices(app);
    }

    /** Starts the screen with the playback and cache services bound, as the system would. */
    private Audio554547 startScreen() throws Exception {
        // Every source the player opens lasts 1500 ms and prepares in 50 ms, so playing any track
        // succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 50));
        AppStart.bindServices(app);
        // setup() runs the activity through create, start and resume; runServices then runs what
        // it started and lets the loopers settle.
        controller = Robolectric.buildActivity(Audio554547.class).setup();
        runServices();
        return controller.get();
    }

    /** Points the screen's remote track at the test server. */
    private String remoteTrack(Audio554547 screen, String path) {
        // Reads the screen's private playlist by reflection; the assert confirms that item 2 is
        // the remote track before its URL is replaced.
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(REMOTE, playlist.getItem(2).url);
        return playlist.getItem(2).url = url(path);
    }

    private static MenuItem choice(int choice) {
        // The choice number goes in as the item's group id, with item id 2.
        return new RoboMenu().add(choice, 2, 0, "");
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            // Keeps the last matching intent, or null if none matched.
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    private List<String> states(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE")) && (AC + "STATUS_CHANGE").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return states;
    }

    private File touch(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // A 1-byte file, so entries that point at it refer to a file that exists.
        Files.write(file.toPath(), new byte[1]);
        return file;
    }

    private static void stored(AudioCacheMap map, String uri, String path) {
        map.setPath(uri, path);
        map.setCached(uri, true);
    }

    private AudioCacheMap read(String fileName) throws IOException {
        // A fresh map with no listener; readFrom throws IOException on a line it can't read, as
        // the last test shows.
        AudioCacheMap map = new AudioCacheMap(null);
        map.readFrom(app, fileName);
        return map;
    }

    @Test
    public void screenBindsCacheLoadsMergesOldFileAndSyncs() throws Exception {
        AudioCacheMap current = new AudioCacheMap(null);
        // This entry's file does not exist, so a later sync should drop it.
        stored(current, REMOTE, "/gone/sample.mp3");
        stored(current, "morning_tone.wav", touch("kept.wav").getPath());
        current.writeTo(app, "audio_cache.dat");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("evening_tone.wav", STOPPED);
        // The older cache file, which the service should merge into the current one and then
        // delete.
        old.writeTo(app, "Audio554547_cache.dat");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startScreen();
        AudioCacheService cache = cache();
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertEquals(STOPPED, cache.cacheMap.getState("evening_tone.wav"));
        // The service loads audio_cache.dat, takes in the old file's entry, and removes the old
        // file.
        assertFalse(app.getFileStreamPath("Audio554547_cache.dat").exists());
        // The sync at the first connection saw the cache before its file was loaded; it runs
        // again when the screen comes back.
        controller.stop();
        // Stopping the screen unbinds both its service connections.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        controller.start();
        runServices();
        // The sync drops the entry whose file is gone and keeps the one whose file exists.
        assertFalse(cache.isCached(REMOTE));
        assertTrue(cache.isCached("morning_tone.wav"));
    }

    @Test
    public void downloadChoiceFetchesIntoCacheSavesAndPlays() throws Exception {
        Audio554547 screen = startScreen();
        String url = remoteTrack(screen, "/song.mp3");
        // Choice 11 is expected to download the track at url.
        screen.onContextItemSelected(choice(11));
        runServices();
        AudioCacheService cache = cache();
        File file = new File(cache.getPath(url));
        // The file is named after the URL's last path segment, inside the cache directory.
        assertEquals(new File(cache.cacheMap.getDirectory(), "song.mp3"), file);
        assertEquals(20000, file.length());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        assertEquals(20000, last(FD + "broadcast.PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(20000, last(FD + "broadcast.PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(read("audio_cache.dat").isCached(url));
        boolean played = false;
        // AppStart.handled records each started intent, and a PLAY among them shows that the
        // finished download was played.
        for (Intent intent : AppStart.handled) {
            played |= "com.rallavio.Busines.TaylorSwift.SongsMusic.audio.action.PLAY".equals(intent.getAction());
        }
        assertTrue(played);
    }

    @Test
    public void htmlAnswerAndUnreachableServerEndInError() throws Exception {
        AudioCacheService cache = cache();
        String page = url("/page.html");
        // The socket holds a free port only to learn its number; once it is closed, connecting to
        // that port fails.
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/song.mp3";
        socket.close();
        // downloadFile returns true when the download is queued, even though both later fail.
        assertTrue(cache.downloadFile(page));
        assertTrue(cache.downloadFile(closed));
        runServices();
        assertEquals(ERROR, cache.cacheMap.getState(page));
        assertEquals(ERROR, cache.cacheMap.getState(closed));
        assertFalse(new File(cache.getPath(page)).exists());
        String messages = "";
        for (Intent intent : received) {
            messages += (AC + "ERROR").equals(intent.getAction()) ? intent.getStringExtra(EXTRA + "ERROR_MESSAGE") : "";
        }
        // The error message names the text/html content type that was refused.
        assertTrue(messages.contains("text/html"));
    }

    @Test
    public void cancelChoiceStopsQueuedDownloadAndUriIsNotFetchedTwice() throws Exception {
        Audio554547 screen = startScreen();
        String url = remoteTrack(screen, "/song.mp3");
        // Choice 12 sent twice starts one download only, since the next two started intents are
        // the download and the cancel.
        screen.onContextItemSelected(choice(12));
        screen.onContextItemSelected(choice(12));
        screen.onContextItemSelected(choice(13));
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FD + "action.CANCEL", cancel.getAction());
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        // The cancel arrives before handleIntent, so it finds the download still queued.
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.handleIntent();
        runServices();
        assertEquals(CANCELLED, cache().cacheMap.getState(url));
        assertFalse(new File(cache().getPath(url)).exists());
    }

    @Test
    public void restartChoiceResetsProgressAndDeleteChoiceRemovesCachedFile() throws Exception {
        Audio554547 screen = startScreen();
        String url = remoteTrack(screen, "/song.mp3");
        AudioCacheService cache = cache();
        // Puts a 1-byte file at the path the cache would choose and marks it stored, so the URL
        // already counts as cached.
        File file = new File(cache.cacheMap.newPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[1]);
        stored(cache.cacheMap, url, file.getPath());
        cache.getItem(url).progress = 5000;
        screen.onContextItemSelected(choice(18));
        // Choice 18 sets the entry's progress back to 0.
        assertEquals(0, cache.getItem(url).progress);
        assertTrue(cache.downloadFile(url));
        runServices();
        assertEquals(file.getPath(), last(AC + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // A file already in the cache is answered with ALREADY_IN_CACHE and no foreground download
        // notification.
        assertNull("no download notification for a file already cached", shadowOf(cache).getLastForegroundNotification());
        screen.onContextItemSelected(choice(19));
        runServices();
        // Choice 19 deletes the file, clears the entry and broadcasts DELETED.
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(url, last(AC + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    private Intent command(String action) {
        // ONLY_IF_CHANGED asks the service to skip the job when nothing has changed since the last
        // save or load.
        return new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action." + action).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
    }

    @Test
    public void saveAndLoadCommandsWriteAndReadTheCacheFile() throws Exception {
        AudioCacheService cache = cache();
        cache.switchCache("a.dat", false);
        runServices();
        cache.setStatus("u1", STOPPED);
        cache.onStartCommand(command("SAVE_CACHE"), 0, 1);
        runServices();
        assertEquals("a.dat", last(AC + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = read("a.dat");
        assertEquals(STOPPED, saved.getState("u1"));
        cache.onStartCommand(command("SAVE_CACHE"), 0, 1);
        // Nothing changed since the save, so this SAVE starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        // A change that comes after the saver wrote, before its answer, is saved by the next save.
        cache.saveCache("a.dat");
        // The saver runs here by hand on the queued intent; its answer waits until runServices,
        // and the short sleep puts the change below after the write.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        cache.setStatus("u3", READY);
        runServices();
        cache.onStartCommand(command("SAVE_CACHE"), 0, 1);
        runServices();
        // The later SAVE sees that change and writes u3.
        assertEquals(READY, read("a.dat").getState("u3"));
        saved.setState("u2", READY);
        // Edits the file outside the service so that LOAD has something new to read.
        saved.writeTo(app, "a.dat");
        cache.onStartCommand(command("LOAD_CACHE"), 0, 1);
        runServices();
        assertEquals(READY, cache.cacheMap.getState("u2"));
        // The load brings in u2 and keeps u1 as it was.
        assertEquals(STOPPED, cache.cacheMap.getState("u1"));
    }

    @Test
    public void downloadEndingAfterCacheSwitchIsRecordedInItsFileByUpdater() throws Exception {
        AudioCacheService cache = cache();
        cache.switchCache("old.dat", false);
        String url = url("/song.mp3");
        assertTrue(cache.downloadFile(url));
        // Switching files while the download is still queued makes its result belong to old.dat.
        cache.switchCache("new.dat", false);
        runServices();
        AudioCacheMap old = read("old.dat");
        // The updater records the finished download in old.dat, while the current cache has no
        // entry for it.
        assertTrue(old.isCached(url));
        assertEquals(20000, new File(old.getPath(url)).length());
        assertFalse(cache.hasEntry(url));
        assertEquals(url, last(AC + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void mergeKeepsStoredEntriesAndDeletesReplacedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records each deleted file's uri and whether the delete succeeded.
        AudioCacheMap mine = new AudioCacheMap((uri, path, ok) -> deleted.add(uri + " " + ok));
        AudioCacheMap theirs = new AudioCacheMap(null);
        File kept = touch("kept.mp3");
        File replaced = touch("replaced.mp3");
        stored(mine, "kept", kept.getPath());
        theirs.setState("kept", QUEUED);
        mine.setState("taken", ERROR);
        stored(theirs, "taken", "/t.mp3");
        stored(mine, "both", replaced.getPath());
        stored(theirs, "both", "/both.mp3");
        theirs.setState("new", QUEUED);
        mine.mergeFrom(theirs);
        runServices();
        assertEquals(kept.getPath(), mine.getPath("kept"));
        // A stored entry keeps its path, and the other map's QUEUED state is not taken over.
        assertEquals(NONE, mine.getState("kept"));
        // An entry that isn't stored gives way to the other map's stored one.
        assertTrue(mine.isCached("taken"));
        assertEquals("/both.mp3", mine.getPath("both"));
        assertEquals(QUEUED, mine.getState("new"));
        // When both maps store the uri, the other map's path wins and the replaced file is deleted
        // once.
        assertFalse(replaced.exists());
        assertEquals(Arrays.asList("both true"), deleted);
    }

    @Test
    public void stateChangesAreToldOnceAndProgressNeedsAnEntry() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> told = new ArrayList<>();
        map.statusListener = (key, state) -> told.add(key + "=" + state);
        assertEquals(NONE, map.getState("u"));
        map.setState("u", QUEUED);
        map.setState("u", QUEUED);
        map.setState("u", READY);
        map.setProgress("other", 3);
        // Setting the same state twice tells the listener once.
        assertEquals(Arrays.asList("u=QUEUED", "u=READY"), told);
        // setProgress on a uri with no entry creates none.
        assertFalse(map.hasEntry("other"));
    }

    @Test
    public void newPathIsNamedAfterUriAndNumberedWhileTaken() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        String first = map.newPath("http://h/a/my%20song.mp3?x=1");
        // The name comes from the URL's last segment with the query dropped and the %20 space
        // written as _, so "my%20song.mp3?x=1" becomes my_song.mp3.
        assertEquals(new File(map.getDirectory(), "my_song.mp3").getPath(), first);
        map.setPath("http://h/b/my song.mp3", first);
        String second = map.newPath("http://h/a/my%20song.mp3");
        // The name is taken by another uri's path, so -1 is added.
        assertEquals(new File(map.getDirectory(), "my_song-1.mp3").getPath(), second);
        new File(second).getParentFile().mkdirs();
        Files.write(new File(second).toPath(), new byte[1]);
        // Once a file exists at the -1 name, the next free one is -2.
        assertEquals(new File(map.getDirectory(), "my_song-2.mp3").getPath(), map.newPath("http://h/a/my%20song.mp3"));
    }

    @Test
    public void cacheFileRoundTripAndUnreadableLine() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        stored(map, "u1", "/p/1.mp3");
        map.setState("u1", PAUSED);
        map.setProgress("u1", 1234);
        map.setState("u2", QUEUED);
        map.writeTo(app, "t.dat");
        AudioCacheMap loaded = read("t.dat");
        CacheItem item = loaded.getItem("u1");
        assertEquals(Arrays.asList(true, "/p/1.mp3", PAUSED, 1234), Arrays.asList(item.isStored, item.path, item.state, item.progress));
        // u2 was never stored, so it is not cached but keeps its QUEUED state after the round
        // trip.
        assertFalse(loaded.isCached("u2"));
        assertEquals(QUEUED, loaded.getState("u2"));
        // Overwrites the file with a hand-written tab-separated line that readFrom is expected to
        // reject with IOException.
        Files.write(app.getFileStreamPath("t.dat").toPath(), "u1\t/p\ttrue\tGONE\t0\n".getBytes());
        try {
            read("t.dat");
            fail();
        } catch (IOException expected) {
        }
    }
}
