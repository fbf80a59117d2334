/*
 * Drives the ringtone, notification and alarm choices of a track's context menu on the Audio554547
 * screen, then checks what SetRingtoneService did. setUp mounts external storage, grants storage
 * writes, opens the screen through TrackInfoTest and collects SetRingtoneService's result actions
 * in answers. It also starts a local HTTP server that serves SOUND at /tone.mp3, for tracks
 * pointed at a remote URL. runService runs whatever service the screen started and returns its
 * first broadcast, so null means the screen started nothing. Permission tests answer the screen's
 * dialogs, the settings-screen result and the permission requests by hand to reach each branch.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ringtone, notification and alarm sounds from a track's context menu, with the permission flows
 * and SetRingtoneService run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Fixed bytes served by the HTTP server; the written sound file is compared against them to
     * show that the download was copied byte for byte.
     */
    private static final byte[] SOUND = "ID3 remote sound".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of SetRingtoneService broadcasts in the order received; runService takes the oldest
     * one.
     */
    private final List<String> answers = new ArrayList<>();
    private Audio554547 screen;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Mounted storage and a granted write permission are the starting state; tests that need a
        // refusal change them afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = TrackInfoTest.openScreen().get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        // Port 0 lets the system pick a free port, which the tests read back through getAddress
        // when they build track URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // The response length is declared as SOUND's length before the body is written, so the
            // body is exactly those bytes.
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioItem track(int position) {
        // Reaches the item in the adapter's playlist, so a test can change its url in place before
        // choosing it.
        return ((PlaylistAdapter) TrackInfoTest.list(screen).getAdapter()).playlist.getItem(position);
    }

    private void setCanWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app operation for this uid and package; tests flip it so that
        // write-settings access counts as allowed or refused.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Runs SetRingtoneService on what the screen started, if anything; returns its broadcast. */
    private String runService() {
        // Idling first lets a start the screen posted be recorded; getNextStartedService consumes
        // one start, so each call runs at most one service.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        // Create, handle and destroy take the service through one full run on the test thread; the
        // next idle delivers its broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
        return answers.remove(0);
    }

    private void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Checks that a type's default sound is a media store entry of that kind, in its folder, holding the sound. */
    private void assertSoundSet(int type, String folder, String kind, byte[] sound) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The DATA column gives the file's path on disk; the kind column must read 1 for the entry
        // to count as that kind of sound.
        try (Cursor entry = app.getContentResolver().query(uri, new String[]{ MediaStore.MediaColumns.DATA, kind }, null, null, null)) {
            assertTrue(entry.moveToFirst());
            File file = new File(entry.getString(0));
            assertEquals(folder, file.getParentFile().getName());
            assertEquals(1, entry.getInt(1));
            assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void setsTheSoundOfAnAssetAndOfARemoteFile() throws Exception {
        TrackInfoTest.choose(screen, 0, "Set as ringtone");
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, runService());
        // The buffer is sized from the asset's descriptor length so it holds the whole asset for
        // the comparison.
        byte[] asset = new byte[(int) app.getAssets().openFd("morning_tone.wav").getLength()];
        app.getAssets().open("morning_tone.wav").read(asset);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, asset);

        // Track 2 is pointed at the local server, so the service must download the sound instead
        // of copying an asset.
        track(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
        TrackInfoTest.choose(screen, 2, "Set as notification sound");
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, runService());
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, SOUND);
    }

    @Test
    public void writeSettingsScreenComesFirst() {
        // With write settings refused, choosing the alarm sound brings up a dialog; its positive
        // button opens the system settings screen for a result, with request code 50.
        setCanWriteSettings(false);
        TrackInfoTest.choose(screen, 0, "Set as alarm sound");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        assertNull(runService());                                       // still refused: dropped

        // On the second try, access is allowed by the time the settings result returns but storage
        // is denied, so the screen asks for storage with request code 3; granting it starts the
        // service, and the alarm default is set.
        TrackInfoTest.choose(screen, 0, "Set as alarm sound");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        setCanWriteSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 0, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, runService());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void storageRationaleThenDeniedOrInterrupted() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is denied and a rationale is due, so the screen shows a dialog before asking;
        // only its positive button sends the request, with code 2.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        TrackInfoTest.choose(screen, 1, "Set as notification sound");
        assertNull(shadowOf(screen).getLastRequestedPermission());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[]{ PackageManager.PERMISSION_DENIED });
        assertNull(runService());

        TrackInfoTest.choose(screen, 1, "Set as notification sound");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Empty permission and result arrays stand for an interrupted request, and that too starts
        // nothing.
        screen.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertNull(runService());
    }

    @Test
    public void refusalsShowTheirToasts() {
        // Track 3 is refused as a live stream.
        TrackInfoTest.choose(screen, 3, "Set as ringtone");
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        // A menu item built by hand, id 9 in group 2, makes the screen report that it could not
        // get the selected item.
        RoboMenuItem choice = new RoboMenuItem(9);
        choice.setGroupId(2);
        screen.onContextItemSelected(choice);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // With no phone type, choosing id 0 in group 1 is refused with the no-phone toast.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choice = new RoboMenuItem(0);
        choice.setGroupId(1);
        screen.onContextItemSelected(choice);
        assertEquals("A ringtone cannot be set on a device without a phone.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TrackInfoTest.choose(screen, 0, "Set as alarm sound");
        assertEquals("The alarm sound cannot be set without external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A screen built directly, not through TrackInfoTest.openScreen, has no playlist, so the
        // same choice is refused with the no-playlist toast.
        Robolectric.buildActivity(Audio554547.class).setup().get().onContextItemSelected(choice);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Drains every recorded service start and checks that none targets SetRingtoneService, so
        // each refusal stopped before the service was started.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void failedCopyBroadcastsError() {
        // The server has no context for /missing.mp3 and answers with an error, so the copy fails;
        // the service broadcasts ACTION_ERROR and leaves no media store entry behind.
        track(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3";
        TrackInfoTest.choose(screen, 2, "Set as ringtone");
        assertEquals(SetRingtoneService.ACTION_ERROR, runService());
        try (Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, entries.getCount());
        }
    }
}
