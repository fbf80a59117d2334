/*
 * Tests the track info dialog reached from a track's context menu. Choosing "Track info" first
 * shows a progress dialog while metadata loads off the main thread, then a support AlertDialog
 * with the title, description and any stream details. Local tags come from the metadata retriever
 * shadow. Remote tracks point at a JDK HttpServer on loopback whose handlers send chosen headers
 * and bodies, and each handler waits on a latch so a test can hold replies back. Since the load
 * runs on another thread, infoDialog alternates between idling the main looper and sleeping until
 * the dialog shows. The static helpers open the screen, lay out its rows and pick menu entries.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info from a track's context menu, with the stream servers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private ActivityController<Audio554547> controller;
    private HttpServer server;
    /**
     * The field is volatile because handlers on server threads read it after the test thread swaps
     * in a new latch. A count of zero lets every reply through at once.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);     // the servers answer once it opens

    @Before
    public void setUp() {
        controller = openScreen();
    }

    /** Opens the screen with its services bound and its playlist loaded by the playlist manager. */
    static ActivityController<Audio554547> openScreen() {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.reset();
        AppStart.bindServices(app);
        ActivityController<Audio554547> controller = Robolectric.buildActivity(Audio554547.class).setup();
        // Unlike a loop that stops on an empty queue, this one always runs all 50 rounds. It runs
        // only the playlist manager, so the playlist loads while intents to other services are
        // dequeued and dropped.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if ((intent != null) && intent.getComponent().getClassName().equals(Audio554547_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio554547_PlaylistManager.class, intent).create().handleIntent().destroy();
            }
        }
        return controller;
    }

    /** Lays out the track list so that every row is there. */
    static RecyclerView list(Audio554547 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 720 x 1280 px makes the RecyclerView create a child for each
        // row, so getChildAt finds the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    /** Long-presses a row and picks a choice of its context menu. */
    static void choose(Audio554547 screen, int position, String choice) {
        list(screen).getChildAt(position).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched on their exact label text. If no entry matches, the
            // AssertionError names the missing choice.
            if (choice.equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no " + choice);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes the server at once. DataSource.reset clears any descriptor transform
            // a test installed.
            server.stop(0);
        }
        DataSource.reset();
    }

    /** Serves a path with the given headers (name, value, ...) and body; returns its url. */
    private String serve(String path, String body, String... headers) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port. The server is created on the first call,
            // and later paths in the same test are added to it.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Headers are given as name and value pairs, so headers[i + 1] is the value for
            // headers[i].
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            // The declared length is the character count, which equals the byte count for the
            // ASCII bodies used here. A length of 0, sent for an empty body, makes HttpServer use
            // chunked encoding.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioItem track(int position) {
        return ((PlaylistAdapter) list(controller.get()).getAdapter()).playlist.getItem(position);
    }

    private Dialog chooseTrackInfo(int position) {
        choose(controller.get(), position, "Track info");
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the info dialog to show. */
    private Dialog infoDialog() throws InterruptedException {
        // This waits up to 1000 rounds of 10 ms, about 10 s. It looks only for a showing support
        // AlertDialog, so the framework ProgressDialog shown during loading never matches.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if ((dialog instanceof android.support.v7.app.AlertDialog) && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void localTrackShowsItsTags() throws Exception {
        // Each file descriptor source is keyed as "asset@" plus its offset, so the key for the
        // asset can be built from its start offset and tags registered under it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String source = "asset@" + RuntimeEnvironment.getApplication().getAssets().openFd("morning_tone.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2001");
        assertTrue(chooseTrackInfo(0) instanceof ProgressDialog);
        Dialog info = infoDialog();
        // The title is followed by a blank line, then the artist and the year joined by ", ".
        assertEquals("Morning Tone\n\nBand, 2001", text(info, R.id.title_text));
        assertEquals("A short 440 Hz tone", text(info, R.id.description_text));
        assertFalse(shown(info, R.id.artist_heading));
    }

    @Test
    public void remoteTrackShowsItsStreamHeaders() throws Exception {
        // The icy-name header follows the title, and of the icy-br value "128,64" only the first
        // number is reported as the bitrate.
        track(2).url = serve("/icy.mp3", "", "icy-name", "Test FM", "icy-br", "128,64");
        chooseTrackInfo(2);
        Dialog info = infoDialog();
        assertEquals("Sample Song\n\nTest FM", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).matches("The stream is online\n(?s).*Bitrate: 128 kbps"));
        info.cancel();
        controller.get().removeDialog(2);   // Robolectric prepares a managed dialog only when it creates it
        track(2).url = serve("/plain.mp3", "sound");
        chooseTrackInfo(2);
        info = infoDialog();
        assertEquals("Sample Song", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_heading));
        assertEquals("A remote file", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // The status page sits at /7.html on the same server, which is where getStatusUrl maps the
        // /live stream. Its fields supply current listeners 12, status 1, peak 40, cap 100 and
        // bitrate 128, and the rest, commas included, is the description.
        serve("/7.html", "<html><body>12,1,40,100,30,128,Artist - Song, Live</body></html>");
        track(3).url = serve("/live", "");
        chooseTrackInfo(3);
        Dialog info = infoDialog();
        assertEquals("Live Radio\n\nArtist - Song, Live", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 of 100\nPeak listeners: 40\nMost listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingStopsTheLoad() throws Exception {
        // The closed latch makes the server hold its reply until after the dialog is cancelled.
        gate = new CountDownLatch(1);
        track(2).url = serve("/slow.mp3", "", "icy-name", "Late FM");
        chooseTrackInfo(2).cancel();
        gate.countDown();
        // About 500 ms of looper turns gives a load that wrongly survived the cancel time to show
        // its dialog.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertNull(controller.get().loadTask);
    }

    @Test
    public void failedLoadsStillShowTheTitle() throws Exception {
        // A relative name that fails to load must still leave the title in the dialog.
        track(0).url = "missing.wav";
        chooseTrackInfo(0);
        Dialog info = infoDialog();
        assertEquals("Morning Tone", text(info, R.id.title_text));
        info.cancel();
        controller.get().removeDialog(2);   // Robolectric prepares a managed dialog only when it creates it

        // Binding a socket and closing it yields a port with nothing listening, so the connection
        // is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        track(2).url = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3";
        chooseTrackInfo(2);
        info = infoDialog();
        assertEquals("Sample Song", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_heading));
    }

    @Test
    public void shownInfoComesBackAfterRotation() throws Exception {
        // Eighty copies of the line make the description tall enough to scroll 30 px.
        track(0).description = new String(new char[80]).replace("\0", "A long description line\n");
        chooseTrackInfo(0);
        infoDialog().findViewById(R.id.scrollview).scrollTo(0, 30);
        // Recreating the activity must bring back both the shown dialog and its scroll offset.
        controller.recreate();
        Dialog info = infoDialog();
        assertEquals("Morning Tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.description_text).startsWith("A long description line"));
        assertEquals(30, info.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void loadingInfoComesBackAfterRotationWhileThePlaylistLoads() throws Exception {
        chooseTrackInfo(0);
        controller.recreate();
        controller.get().showDialog(3);     // the system restores the progress dialog; Robolectric does not
        assertEquals("Morning Tone", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void statusLineRules() throws Exception {
        // Tag case and the head section before the body are ignored, "&amp;" is decoded, and
        // commas after the sixth field stay in the description.
        AudioResult result = MetadataTask.parseStatusPage("<HTML><meta content=\"no-cache\"></head><BODY>5,0,9,50,4,64,A &amp; B, Part 2</BODY></html>");
        assertEquals(5, result.currentListeners);
        assertEquals(0, result.streamStatus);
        assertEquals(9, result.peakListeners);
        assertEquals(50, result.listenerCap);
        assertEquals(64, result.bitrate);
        assertEquals("A & B, Part 2", result.getDescription());
        // Fewer than seven fields, or a non-numeric field, yields the shared empty result;
        // assertSame checks that it is the same instance.
        assertSame(AudioResult.empty(), MetadataTask.parseStatusPage("<body>5,1,9,50,4,64</body>"));
        assertSame(AudioResult.empty(), MetadataTask.parseStatusPage("<body>5,1,nine,50,4,64,Song</body>"));
        // The status url keeps the scheme, host and port, drops the path and query, and appends
        // "/7.html".
        assertEquals("http://host:8000/7.html", MetadataTask.getStatusUrl("http://host:8000/live/stream?x=1"));
    }
}

