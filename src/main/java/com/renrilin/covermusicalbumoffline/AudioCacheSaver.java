/*
 * Saves the AudioCacheMap that AudioCacheService holds under a file name to that file in app
 * storage, running in the foreground while it writes. Every start ends with one local broadcast
 * carrying the file name, so receivers know which save it was. The broadcast is SAVED on success,
 * and ERROR when no map is registered or the write throws.
 */
package com.renrilin.covermusicalbumoffline;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in app storage, in the foreground.
 */
public class AudioCacheSaver extends Service {
    /** The notification the saver and the updater show on the audio_cache channel while they work. */
    static Notification workNotification(Context context) {
        // On Android 8 and later a notification channel with the id audio_cache must exist for
        // this notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 1 here and 2 in the updater, so the two services' notifications do not replace each
        // other.
        startForeground(1, workNotification(this));
        String fileName = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = "com.renrilin.covermusicalbumoffline.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.write(this, fileName);
                action = "com.renrilin.covermusicalbumoffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        Intent bo = new Intent(action);
        bo.addCategory(Intent.CATEGORY_DEFAULT);
        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bo);
        stopForeground(true);
        // stopSelf with this startId stops the service only when no newer start is pending.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
