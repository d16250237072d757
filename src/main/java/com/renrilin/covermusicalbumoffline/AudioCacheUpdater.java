/*
 * Handles one SET_DOWNLOADED request per start. It marks the KEY entry of the cache map named by
 * AUDIO_CACHE_FILENAME as downloaded, records the file name of PATH, and writes the map back. The
 * map AudioCacheService has registered is used first. The result goes out as a SAVED or ERROR
 * broadcast that carries all of the request's extras.
 */
package com.renrilin.covermusicalbumoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records, in the foreground, a file downloaded for another cache file than the current one: KEY
 * is marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME, which is then saved.
 */
public class AudioCacheUpdater extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 2 keeps this notification apart from the saver's id 1.
        startForeground(2, AudioCacheSaver.workNotification(this));
        String fileName = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.KEY");
        String path = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.PATH");
        String action = "com.renrilin.covermusicalbumoffline.AudioCacheUpdater.broadcast.ERROR";
        // Any other action sends ERROR without touching a map.
        if ("com.renrilin.covermusicalbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                // A map not registered is read from its file, or begun anew when there is none.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
                }
                // Only the last path segment is stored, e.g. a PATH of /music/a/song.mp3 records
                // song.mp3.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, fileName);
                action = "com.renrilin.covermusicalbumoffline.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
            }
        }
        Intent bo = new Intent(action);
        bo.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so a receiver can match the reply by KEY and PATH.
        bo.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bo);
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
