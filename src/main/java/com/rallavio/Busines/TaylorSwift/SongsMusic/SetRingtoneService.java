package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification sound or alarm sound: copies its sound (an asset, or a
 * remote file downloaded over HTTP) to the matching public folder on external storage, adds the
 * copy to the media store and sets it as the default of that type. Answers with a local broadcast,
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.rallavio.Busines.TaylorSwift.SongsMusic.SetRingtoneService.ERROR";
    private static final String TAG = "SetRingtoneService";
    private static final int TIMEOUT = 15000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        AudioItem item = (intent != null) ? (AudioItem) intent.getParcelableExtra(AUDIO_ITEM) : null;
        if ((item != null) && !item.source.isLive()) {
            try {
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
     * Copies a track's sound, adds it to the media store and makes it the default of a type.
     * @return true when the sound was set
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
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
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        String name = Uri.parse(item.url).getLastPathSegment();
        File file = new File(dir, (name != null) && (name.length() > 0) ? name : "sound");

        // Copy the sound: an asset (folder + "/" + url, or the url alone) or a remote file.
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isLocal()) {
            in = getAssets().open((folder != null) && (folder.length() > 0) ? folder + "/" + item.url : item.url);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
            }
            in = connection.getInputStream();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Add the copy to the media store, replacing an older entry of the same file.
        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) && (item.title.length() > 0) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(column, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{ path });
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
