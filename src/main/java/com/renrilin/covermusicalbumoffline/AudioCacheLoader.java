/*
 * Started service that reads a saved AudioCacheMap from app storage and registers it with
 * AudioCacheService under its file name. It reports the outcome as a local LOADED, FILE_NOT_FOUND
 * or ERROR broadcast. The broadcast echoes the file name and the MERGE_AND_DELETE flag back to the
 * receiver, and each start stops the service when it is done.
 */
package com.renrilin.covermusicalbumoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map file named by FILENAME from app storage and registers the map under that name.
 */
public class AudioCacheLoader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME");
        String action = "com.renrilin.covermusicalbumoffline.AudioCacheLoader.broadcast.LOADED";
        try {
            // putCacheMap runs only if read succeeds, so a failed read registers nothing.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught before the general
            // catch to get its own action.
            action = "com.renrilin.covermusicalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from an unknown status name in the file.
            action = "com.renrilin.covermusicalbumoffline.AudioCacheLoader.broadcast.ERROR";
        }
        Intent bo = new Intent(action);
        bo.addCategory(Intent.CATEGORY_DEFAULT);
        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME", fileName);
        // A request without the flag echoes false.
        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.renrilin.covermusicalbumoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bo);
        // stopSelf with this startId stops the service only if no newer start has arrived, so
        // queued requests still run.
        stopSelf(startId);
        // The service is not restarted after being killed, so a request lost that way never gets a
        // broadcast.
        return START_NOT_STICKY;
    }
}
