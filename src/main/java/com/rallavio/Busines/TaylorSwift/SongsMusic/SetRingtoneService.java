/*
 * Runs on the IntentService worker thread, one intent at a time, and always ends by sending one
 * local broadcast. onHandleIntent reads the AudioItem extra, skips live items, and calls setSound,
 * turning any IOException or RuntimeException into an ERROR answer. setSound first picks the
 * public folder and flag column for the type. It then inserts a media store row, streams the bytes
 * into it, deletes the row if the copy fails, and sets the default only after a complete copy.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the ringtone, notification sound or alarm sound: adds an entry to the media store in
 * the matching public folder on external storage, copies the track's sound (an asset, or a remote
 * file downloaded over HTTP) into it and sets it as the default of that type. Answers with a local
 * broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.ERROR";
    private static final String TAG = "SetRingtoneService";
    /**
     * Fifteen seconds, used separately as the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false for a null intent, a missing item, a live item, a false return or any caught
        // exception; each of these sends ACTION_ERROR.
        boolean done = false;
        AudioItem item = (intent != null) ? intent.getParcelableExtra(AUDIO_ITEM) : null;
        if ((item != null) && !item.source.isLive()) {
            try {
                // A missing RINGTONE_TYPE extra means TYPE_RINGTONE.
                done = setSound(item, intent.getStringExtra(AUDIO_FOLDER), intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Unable to set the sound of " + item.url, e);
            }
        }
        Intent answer = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Adds a track's sound to the media store, copies it there and makes it the default of a type.
     * @return true when the sound was set
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        // TYPE_NOTIFICATION and TYPE_ALARM get their own folder and column; every other value uses
        // the ringtone folder and IS_RINGTONE.
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
            break;
        default:
            directory = Environment.DIRECTORY_RINGTONES;
            column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            break;
        }
        // For a url ending in /a/song.mp3 the name is song.mp3; a url with no path segment gets
        // the fallback name sound.
        String name = Uri.parse(item.url).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "sound";
        }
        // song.mp3 gives extension mp3, looked up in lower case; a name without an extension gives
        // an empty extension, and the lookup may return null.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());

        // Add the sound to the media store in the public folder of its type.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) && (item.title.length() > 0) ? item.title : name);
        // Any null or non-audio type is stored as audio/mpeg, so the row always carries an audio
        // MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // The type flag makes the row appear among sounds of that kind, and IS_MUSIC false keeps
        // it out of music listings.
        values.put(column, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android Q on, the media store places the file under the relative folder; before
        // that the absolute DATA path is given, so the folder must exist first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // No row was created, so there is nothing to delete and the caller reports ACTION_ERROR.
        if (uri == null) {
            return false;
        }

        // Copy the sound into it: an asset (folder + "/" + url, or the url alone) or a remote file.
        HttpURLConnection connection = null;
        try {
            InputStream in;
            if (item.isLocal()) {
                in = getAssets().open((folder != null) && (folder.length() > 0) ? folder + "/" + item.url : item.url);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // A non-200 answer is thrown so the catch below removes the empty media store row.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
                }
                in = connection.getInputStream();
            }
            try {
                OutputStream out = resolver.openOutputStream(uri);
                try {
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // Removes the partly written or empty row, then rethrows so onHandleIntent logs the
            // failure and sends ACTION_ERROR.
            resolver.delete(uri, null, null);
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after the whole stream was copied, so the default never points at a partial
        // file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
