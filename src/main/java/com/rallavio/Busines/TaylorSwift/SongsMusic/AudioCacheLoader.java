package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files into a new map and registers it with
 * AudioCacheService under that name. Answers LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when the
 * service was stopped during the load, each with FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.rallavio.Busines.TaylorSwift.SongsMusic.extra.";
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.readFrom(this, fileName);
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, map);
            }
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
