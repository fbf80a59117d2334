package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is no longer the current one: SET_DOWNLOADED
 * stores KEY at PATH in the cache file AUDIO_CACHE_FILENAME, in its registered map when there is
 * one, and writes the file. Runs as a foreground service. Answers SAVED, ERROR, or CANCELLED when
 * the service was stopped before the write, each with every extra of the request.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.rallavio.Busines.TaylorSwift.SongsMusic.extra.";
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (!"com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        map.readFrom(this, fileName);
                    } catch (FileNotFoundException ex) {
                        // A cache file not written yet starts with this entry.
                    }
                }
                map.setPath(key, request.getStringExtra(EXTRA + "PATH"));
                map.setCached(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.writeTo(this, fileName);
                result = "SAVED";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
