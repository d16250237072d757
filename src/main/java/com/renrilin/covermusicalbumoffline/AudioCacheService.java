/*
 * Keeps an in-memory map of cached audio items keyed by URL for one named cache file at a time,
 * and drives separate loader, saver, updater and downloader services by local broadcasts. Requests
 * come in as start intents or as calls on the bound service. Each request starts a worker, and the
 * inner receivers take the worker's result broadcasts, update item statuses in the current map and
 * send AudioCache broadcasts to the rest of the app. A static registry passes maps by cache file
 * name to and from the loader and saver. A download counter keeps the service in the foreground,
 * and when it drops to zero the map is saved if it changed.
 */
package com.renrilin.covermusicalbumoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Process-wide registry of maps by cache file name, created on first put. startSaver registers
     * a map before passing only its name to the saver, and the loader's results are read back from
     * here by name. ConcurrentHashMap accepts no null keys or values, which is why putCacheMap
     * rejects empty names and removes the entry on a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each receiver is registered once in onCreate and unregistered and nulled in onDestroy, so a
     * non-null field means it is registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Outside listener set through setStatusListener; cacheStatusListener forwards each status
     * change of the current map to it after broadcasting.
     */
    private AudioCacheController.StatusListener statusListener;
    /**
     * Name of the loader run in flight, or empty. loadCache refuses a second load of the same
     * name. Only loader CANCELLED and error broadcasts whose FILENAME equals it are acted on.
     * Merge loads started by mergeCache never set it.
     */
    private String loadingFileName;
    /**
     * Name of the saver run in flight, or empty. startSaver refuses to start a second save under
     * this name, and the saver receiver ignores any result whose FILENAME differs, such as a late
     * result from an earlier run.
     */
    private String savingFileName;

    /**
     * URLs handed to FileDownloader that still await a result. Created on first add and set back
     * to null once emptied, so null means none are queued.
     */
    private Set<String> queuedFiles;

    /**
     * Set to the current time on every status change, completed load and merge; compared with
     * lastSaveMillis by hasChanged.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    /**
     * Start time of the save in flight, copied into lastSaveMillis only on a matching SAVED.
     * Example: a change at 1000, a save started at 1200 and another change at 1300 give
     * lastSaveMillis 1200 after SAVED, and 1300 > 1200 keeps hasChanged true.
     */
    private long saveStartMillis;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download slots taken by download and not yet given back. Every result handler
     * decrements it and clamps it at zero; reaching zero saves the map if changed and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * Empty or null names are ignored. A null map removes the name, so callers can unregister a
     * map without a separate method.
     */
    public static void putCacheMap(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(cacheFileName, cacheMap);
        } else {
            cacheMaps.remove(cacheFileName);
        }
    }

    /**
     * Returns null for an empty name, a registry that was never created, or a name that has no
     * map.
     */
    public static AudioCacheMap getCacheMap(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(cacheFileName);
    }

    /**
     * Empty means no cache file is selected yet, which useCacheFile treats as a first selection.
     * pendingFileName names a file to load once the save in flight ends: the saver result handlers
     * load it if non-empty, and loadCache clears it once that name is loaded.
     */
    private String currentFileName = "";
    private String pendingFileName = "";

    /**
     * Turns a map's own delete results into a DELETED or ERROR broadcast. It is attached to every
     * map that becomes current, so those broadcasts always come from this service.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            } else {
                broadcastError(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map. The field initializer runs before onCreate, so only mapListener can be
     * passed here; cacheStatusListener is declared below it and is attached in onCreate. It is set
     * to null in onDestroy, which is why the public methods check it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change of the current map stamps lastChangeMillis, so hasChanged turns true,
     * then broadcasts STATUS_CHANGE with the status enum name and URL before calling the outside
     * listener. broadcastManager has to be set before any status changes, which onCreate does
     * first.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent bo = new Intent();
            bo.setAction("com.renrilin.covermusicalbumoffline.AudioCache.broadcast.STATUS_CHANGE");
            bo.addCategory(Intent.CATEGORY_DEFAULT);
            bo.putExtra("com.renrilin.covermusicalbumoffline.extra.STATUS", status.name());
            bo.putExtra("com.renrilin.covermusicalbumoffline.extra.FILE", url);
            broadcastManager.sendBroadcast(bo);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Obtained in onCreate. Every request result and event goes through this process-local
     * broadcast manager, both in from the workers and out to the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Starts a save of the current map under the current file name only when there are unsaved
     * changes. Called when the download count reaches zero and in onDestroy.
     */
    private void saveCache() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Records in private preferences that a cache file is gone, under the key "notfound_" plus its
     * name, so mergeCache skips it from then on. apply() writes in the background and returns at
     * once.
     */
    private static void markNotFound(final Context context, final String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        // The preference file name must match the one mergeCache reads, or the not-found marks
        // would never be seen.
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + key, true);
                edit.apply();
            }
        }
    }

    /**
     * Refused when the name is empty, the map is null, or a save under that name is already
     * running. The map is registered under the name before the intent is sent, because the intent
     * carries only the name. ContextCompat.startForegroundService uses startForegroundService on
     * Android O and later and startService before that.
     */
    private void startSaver(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0 && map != null && !name.equals(savingFileName)) {
            Intent ain = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(name, map);
            ain.putExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME", name);
            // Set before the start so a second request for the same name is refused and the
            // saver's result can be matched to this run.
            savingFileName = name;
            saveStartMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, ain);
        }
    }

    /**
     * The ArraySet ignores a URL added twice, so it needs only one result broadcast to leave the
     * queue.
     */
    private void addQueued(final String url) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(url);
    }

    /**
     * With no registered map, an empty map (with createNew, the current one) is registered and a
     * load is started; the loaded result comes back through AudioCacheLoaderReceiver. With a
     * registered map, the listeners are moved onto it so that its status and delete events reach
     * this service. createNew combines the current map into the registered one before the current
     * one is replaced.
     */
    private void switchCache(String name, boolean createNew) {
        AudioCacheMap map = getCacheMap(name);
        if (map == null) {
            // With createNew false, a fresh empty map is used so the old file's items do not carry
            // over under the new name. With createNew true, the items already in the current map
            // stay and are later combined with the loaded file.
            if (!createNew || cacheMap == null) {
                cacheMap = new AudioCacheMap(mapListener);
            }
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(name, cacheMap);
            // The LOADED broadcast for this name calls switchCache(name, true) again, which then
            // finds the map the loader registered and merges the current entries into it.
            loadCache(name);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = cacheStatusListener;
            if (createNew && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // currentFileName changes only after the map is chosen, so download results that arrive in
        // between still compare against the old name.
        currentFileName = name;
    }

    /**
     * Change tracking is by timestamp. Status changes and loads set lastChangeMillis, and only a
     * matching SAVED broadcast sets lastSaveMillis, to the time that save started, so changes made
     * while it ran still count. A cancelled or failed save therefore leaves this true, and the
     * next saveCache tries again. Equal values count as unchanged.
     */
    private boolean hasChanged() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * The builder is created once and reused. Content text and progress set on it stay until
     * overwritten, so the progress bar from one download stays on the next notification until a
     * new PROGRESS arrives. Its channel id matches the channel onCreate creates on Android O and
     * later.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts a loader run with MERGE_AND_DELETE for another cache file, and the loader receiver's
     * LOADED branch then merges that file into the current map and deletes it. text must not be
     * null. Files already marked not found and the current file are skipped.
     */
    public final void mergeCache(final String text) {
        if (text.length() > 0) {
            boolean notFound = false;
            if (text.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + text, false);
                }
            }
            if (!notFound) {
                // Merging the current file into itself would end with the merge branch deleting
                // the file that holds the live cache.
                if (!text.equals(currentFileName)) {
                    Intent ain = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    ain.putExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME", text);
                    ain.putExtra("com.renrilin.covermusicalbumoffline.extra.MERGE_AND_DELETE", true);
                    // A plain startService, so the loader does not count as a foreground start,
                    // unlike the saver.
                    startService(ain);
                }
            }
        }
    }

    /**
     * Selecting the file that is already current does nothing. With no file current yet,
     * switchCache(name, true) keeps the items gathered so far in memory. Otherwise the old map is
     * registered and saved under the old name first, and the new file starts from a fresh map.
     * newFileName must not be null.
     */
    public final void useCacheFile(String newFileName) {
        if (!newFileName.isEmpty()) {
            if (cacheMap != null) {
                if (newFileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(newFileName, true);
                    return;
                }
                // Keeping the old map registered under its name lets a later switch back find it
                // through getCacheMap without loading it again.
                AudioCacheService.putCacheMap(currentFileName, cacheMap);
                saveMap(currentFileName);
            }
            switchCache(newFileName, false);
        }
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The item's status changes only when
     * FileDownloader answers with CANCELLED, handled in FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent i = new Intent("com.renrilin.covermusicalbumoffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                i.putExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI", url);
                i.putExtra("com.renrilin.covermusicalbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.renrilin.covermusicalbumoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(i);
            }
        }
    }

    /**
     * Null-safe both for a URL and for the queue, which is null when nothing is queued.
     */
    final boolean isQueued(String url) {
        return queuedFiles != null && url != null && queuedFiles.contains(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands back this service wrapped in a binder, so bound callers can call it directly in
        // the same process.
        return new LocalBinder<>(this);
    }

    /**
     * Always saves whichever map is current, under the name given, even when that name is not
     * currentFileName.
     */
    private void saveMap(String fileName) {
        startSaver(fileName, cacheMap);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because the receivers and cacheStatusListener send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. The id must equal the one used in
        // buildNotification, and the channel is low importance, with no lights, vibration or
        // badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the shared EMPTY map so that statuses and listeners are never written into that
        // shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = cacheStatusListener;
        // Every filter adds CATEGORY_DEFAULT because a broadcast matches only when each of its
        // categories is in the filter, and the workers' broadcasts are expected to carry that
        // category, as this service's own broadcasts do.
        if (downloaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.renrilin.covermusicalbumoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renrilin.covermusicalbumoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renrilin.covermusicalbumoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaver for any name is allowed.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.renrilin.covermusicalbumoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renrilin.covermusicalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.renrilin.covermusicalbumoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renrilin.covermusicalbumoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // The updater records downloads into cache files that are not current; its results arrive
        // here by URL in the KEY extra.
        if (updaterReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.renrilin.covermusicalbumoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.renrilin.covermusicalbumoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.renrilin.covermusicalbumoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before anything else, so no late result can change the map while
        // the service is torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before the final saveCache so a save already running under the current name
            // cannot block it.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save goes to the saver service, which runs on its own after this service is
        // gone.
        saveCache();
        // The map can stay in the static registry, so its listeners are detached to stop it from
        // calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. START_NOT_STICKY means the system does not
        // restart the service with a null intent after killing it. Actions other than those listed
        // are ignored.
        String action = intent.getAction();
        if (action.equals("com.renrilin.covermusicalbumoffline.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.renrilin.covermusicalbumoffline.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME");
            // A missing FILENAME falls back to the current file. If both are empty, startSaver
            // gets an empty name and does nothing.
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED true the save runs only when hasChanged is true; for example
            // lastChangeMillis 500 and lastSaveMillis 500 skip it.
            if (!intent.getBooleanExtra("com.renrilin.covermusicalbumoffline.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveMap(cacheFileName);
            }
        } else if (action.equals("com.renrilin.covermusicalbumoffline.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME");
            // Same fallback as for saving; loadCache ignores an empty name.
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            loadCache(cacheFileName);
        } else if (action.equals("com.renrilin.covermusicalbumoffline.AudioCache.action.SET_ITEM")) {
            // no handling for this action
        } else if (action.equals("com.renrilin.covermusicalbumoffline.AudioCache.action.DOWNLOAD")) {
            String downloadUrl = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI");
            boolean forceOverwrite = intent.getBooleanExtra("com.renrilin.covermusicalbumoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.renrilin.covermusicalbumoffline.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.renrilin.covermusicalbumoffline.extra.AUTOPLAY_INTENT");
            // A missing URL still takes and then gives back a foreground slot inside download,
            // which returns false.
            download(downloadUrl, forceOverwrite, autoplay, playIntent);
        } else if (action.equals("com.renrilin.covermusicalbumoffline.AudioCache.action.DELETE")) {
            String deleteUrl = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI");
            // The boolean result of delete is not used here; outcomes reach listeners only as
            // broadcasts.
            delete(deleteUrl);
        }
        return START_NOT_STICKY;
    }

    /**
     * Both setters do nothing when there is no map, as after onDestroy.
     */
    public final void setOffset(String url, int offset) {
        if (cacheMap != null) {
            cacheMap.setOffset(url, offset);
        }
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * A name already loading is refused, and loadingFileName is set before the start so results
     * can be matched. A pending load of this name is cleared, since it is now running.
     */
    final void loadCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(loadingFileName)) {
            Intent ain = new Intent(this, AudioCacheLoader.class);
            ain.putExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME", cacheFileName);
            loadingFileName = cacheFileName;
            startService(ain);
            if (cacheFileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each of the three branches acts only when FILENAME equals savingFileName, so results of an
     * earlier or unrelated save are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renrilin.covermusicalbumoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME");
                if (result != null && result.equals(savingFileName)) {
                    // The start time of the save, not the time it finished, becomes
                    // lastSaveMillis, so changes made while it ran still count as unsaved.
                    lastSaveMillis = saveStartMillis;
                    Intent bo = new Intent();
                    bo.setAction("com.renrilin.covermusicalbumoffline.AudioCache.broadcast.SAVED");
                    bo.addCategory(Intent.CATEGORY_DEFAULT);
                    bo.putExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME", result);
                    broadcastManager.sendBroadcast(bo);
                    savingFileName = "";
                    // A load held back until the save ended is started now, whatever the save's
                    // outcome.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.renrilin.covermusicalbumoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME");
                if (result != null && result.equals(savingFileName)) {
                    // lastSaveMillis stays as it was, so hasChanged remains true and a later
                    // saveCache tries again.
                    broadcastCancelled(result);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.renrilin.covermusicalbumoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME");
                if (result != null && result.equals(savingFileName)) {
                    // The error goes out without a file name or message; see sendError.
                    sendError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renrilin.covermusicalbumoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME");
                if (result != null && result.length() > 0) {
                    // The MERGE_AND_DELETE extra is echoed back from the request mergeCache sent,
                    // which tells merge loads apart from normal ones.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.renrilin.covermusicalbumoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the loaded map into the current one, then delete its file and forget it
                        boolean merged = false;
                        // A merge result for the current file, or one whose map is not registered,
                        // is dropped with merged false, so nothing is broadcast or deleted.
                        if (result != null && result.length() > 0 && !result.equals(currentFileName)) {
                            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(result);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = mapListener;
                                    loadedMap.statusListener = cacheStatusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes current and is registered under the
                                    // current file name in place of the old current map.
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        loadedMap.merge(cacheMap);
                                    }
                                    cacheMap = loadedMap;
                                    AudioCacheService.putCacheMap(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background and the
                                // callback ignores the outcome.
                                File mapFile = getFileStreamPath(result);
                                String filePath = mapFile.getAbsolutePath();
                                if (mapFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    }).execute(filePath);
                                }
                                // Marking the name not found and removing it from the registry
                                // stops mergeCache from merging the same file again.
                                markNotFound(AudioCacheService.this, result);
                                if (result != null && result.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(result);
                                    }
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged entries count as a change, so the next saveCache writes
                            // them into the current file.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(result);
                        }
                    } else if (result.equals(currentFileName)) {
                        switchCache(result, true);
                        if (result.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(result);
                        loadingFileName = "";
                    } else if (result.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.renrilin.covermusicalbumoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME");
                if (result != null && result.equals(loadingFileName)) {
                    broadcastCancelled(result);
                    loadingFileName = "";
                }
            } else if ("com.renrilin.covermusicalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.renrilin.covermusicalbumoffline.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded as not found, with no error broadcast,
                // and loadingFileName is left alone since merge loads never set it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, result);
                } else {
                    if (result != null && result.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.renrilin.covermusicalbumoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.renrilin.covermusicalbumoffline.extra.MERGE_AND_DELETE", false);
                // Merge errors are silent; only a normal load that matches loadingFileName reports
                // an error.
                if (!mergeAndDelete) {
                    if (result != null && result.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // AUDIO_CACHE_FILENAME is the file that was current when the download started.
            // isCurrent tells whether it still is, since the user may have switched files while
            // the download ran.
            String intentFileName = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (intentFileName != null && intentFileName.equals(currentFileName));
            if ("com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI");
                // Events for another file still update the current map if it holds the URL.
                // cacheMap is non-null here because receivers are unregistered before onDestroy
                // clears it.
                if (result != null && result.length() > 0 && (isCurrent || cacheMap.contains(result))) {
                    String toPath = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.TO_PATH");
                    cacheMap.setStatus(result, CacheItem.Status.DOWNLOADING);
                    // Marks the URL as queued even when this service did not start it, so a
                    // repeated download call is not counted twice.
                    addQueued(result);
                    Intent bo = new Intent();
                    bo.setAction("com.renrilin.covermusicalbumoffline.AudioCache.broadcast.DOWNLOADING");
                    bo.addCategory(Intent.CATEGORY_DEFAULT);
                    bo.putExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI", result);
                    bo.putExtra("com.renrilin.covermusicalbumoffline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(bo);
                }
            }
            if ("com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI");

                if (result != null && result.length() > 0) {
                    if (isCurrent || cacheMap.contains(result)) {
                        String toPath = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a STATUS_CHANGE
                        // listener sees the item already marked downloaded. The status change also
                        // stamps lastChangeMillis.
                        cacheMap.setDownloaded(result, true);
                        cacheMap.setStatus(result, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.renrilin.covermusicalbumoffline.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent throws CanceledException, which is caught so
                        // the queue and counter bookkeeping below still runs.
                        if (autoplay) {
                            PendingIntent intentPlay = intent.getParcelableExtra("com.renrilin.covermusicalbumoffline.extra.AUTOPLAY_INTENT");
                            if (intentPlay != null) {
                                try {
                                    intentPlay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URL is removed from the queue; afterwards isQueued would
                        // always be false.
                        boolean queued = isCurrent || isQueued(result);
                        if (queuedFiles != null) {
                            queuedFiles.remove(result);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(result, toPath);
                        // Only downloads counted by download give back a slot. At zero the map is
                        // saved if changed and stopForeground(true) also removes the notification.
                        if (queued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also holds the URL, so the download is also
                    // recorded in the file it was started for. All original extras are copied and
                    // then file name, KEY and PATH are set explicitly.
                    if (!isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        final String downloadedPath = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.TO_PATH");
                        if (intentFileName != null && !intentFileName.isEmpty()) {
                            if (result != null && !result.isEmpty()) {
                                if (downloadedPath != null && !downloadedPath.isEmpty()) {
                                    Intent in = new Intent("com.renrilin.covermusicalbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        in.putExtras(intent.getExtras());
                                    }
                                    in.putExtra("com.renrilin.covermusicalbumoffline.extra.AUDIO_CACHE_FILENAME", intentFileName);
                                    in.putExtra("com.renrilin.covermusicalbumoffline.extra.KEY", result);
                                    in.putExtra("com.renrilin.covermusicalbumoffline.extra.PATH", downloadedPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, in);
                                }
                            }
                        }
                    }
                }
            } else if ("com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI");
                if (result != null && result.length() > 0) {
                    if (isCurrent || cacheMap.contains(result)) {
                        // Both byte counts default to 0 when missing, which draws an empty bar.
                        long progressBytes = intent.getLongExtra("com.renrilin.covermusicalbumoffline.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.renrilin.covermusicalbumoffline.extra.TOTAL_BYTES", 0L);

                        String toPath = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.TO_PATH");

                        // Keeps only the last path segment: "/music/a/song.mp3" gives "song.mp3",
                        // "C:\\x\\y.mp3" has no '/' and gives "y.mp3", and "song.mp3" stays whole.
                        String tail = "";

                        // show only the file name part of the target path
                        if (toPath != null) {
                            tail = toPath;
                            int p = tail.lastIndexOf('/');
                            if (p < 0) {
                                p = tail.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                tail = tail.substring(p + 1);
                            }
                        }
                        // The shared builder shows the byte counts as the bar's maximum and
                        // progress, with indeterminate set to false.
                        Notification notification = buildNotification().setContentText(tail)
                                .setProgress(
                                        (int) (totalBytes),
                                        (int) (progressBytes),
                                        false
                                ).build();
                        // Uses the same id as startForeground in download, so this replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI");
                if (result != null && result.length() > 0) {
                    if (isCurrent || cacheMap.contains(result)) {
                        // A cancelled download gives back its slot the same way a finished one
                        // does.
                        cacheMap.setStatus(result, CacheItem.Status.CANCELLED);

                        boolean queued = isCurrent || isQueued(result);
                        if (queued) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(result);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.renrilin.covermusicalbumoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI");
                if (result != null && result.length() > 0) {
                    if (isCurrent || cacheMap.contains(result)) {
                        cacheMap.setStatus(result, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.ERROR_MESSAGE");
                        // A downloader message is sent in the ERROR_MESSAGE extra, with the URL in
                        // FILE. Without one, a generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent bo = new Intent();
                            bo.setAction("com.renrilin.covermusicalbumoffline.AudioCache.broadcast.ERROR");
                            bo.addCategory(Intent.CATEGORY_DEFAULT);
                            bo.putExtra("com.renrilin.covermusicalbumoffline.extra.ERROR_MESSAGE", errorMessage);
                            bo.putExtra("com.renrilin.covermusicalbumoffline.extra.FILE", result);
                            broadcastManager.sendBroadcast(bo);
                        } else {
                            sendError();
                        }

                        // Same release as for a finished download, so a failed download never
                        // keeps the service in the foreground.
                        boolean queued = isCurrent || isQueued(result);
                        if (queued) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(result);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results of updater runs started for downloads into files that were not current. KEY carries
     * the URL and PATH the downloaded file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renrilin.covermusicalbumoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.KEY");
                if (result != null && result.length() > 0) {
                    String resultPath = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.PATH");
                    // Autoplay happens here for such downloads, because the PendingIntent rode
                    // along in the extras copied to the updater.
                    boolean autoplay = intent.getBooleanExtra("com.renrilin.covermusicalbumoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentPlay = intent.getParcelableExtra("com.renrilin.covermusicalbumoffline.extra.AUTOPLAY_INTENT");
                        if (intentPlay != null) {
                            try {
                                intentPlay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only a URL still in the queue gives back
                    // a download slot.
                    boolean queued = isQueued(result);
                    if (queued) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(result);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(result, resultPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(result, resultPath);
                    }
                }
            } else if ("com.renrilin.covermusicalbumoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no broadcast of their own; they only give back
                // the slot of a queued URL.
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.KEY");
                if (result != null && result.length() > 0) {
                    boolean queued = isQueued(result);
                    if (queued) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(result);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.renrilin.covermusicalbumoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.renrilin.covermusicalbumoffline.extra.KEY");
                if (result != null && result.length() > 0) {
                    boolean queued = isQueued(result);
                    if (queued) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(result);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * An URL already queued returns true without being counted again. Otherwise the counter and
     * foreground notification are set up before anything else is checked, and released again when
     * nothing is downloaded. Returns false when there is no map, the URL is empty or storage is
     * not writable.
     */
    public final boolean download(String url, boolean forceOverwrite, boolean autoplay, PendingIntent playIntent) {
        if (isQueued(url)) {
            return true;
        }
        // The slot is taken and the service put in the foreground before any check, and every
        // early return below calls releaseForeground to give it back.
        Notification notification = buildNotification().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && url != null && url.length() > 0) {
            if (!forceOverwrite) {
                // An item that is cached but whose file is gone from disk falls through to a fresh
                // download.
                if (cacheMap.isCached(url)) {
                    String cachedPath = cacheMap.getPath(url);
                    File cachedFile = new File(cachedPath);
                    if (cachedFile.exists()) {
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                        Intent bo = new Intent();
                        bo.setAction("com.renrilin.covermusicalbumoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                        bo.addCategory(Intent.CATEGORY_DEFAULT);
                        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI", url);
                        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.TO_PATH", cachedPath);
                        broadcastManager.sendBroadcast(bo);
                        releaseForeground();
                        return true;
                    }
                }
            }
            // Without writable storage nothing is queued and the method falls through to return
            // false.
            if (StorageUtils.isStorageWritable()) {
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                File dirFile = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked; an existing directory is left as it is.
                dirFile.mkdirs();
                // The file name is created and stored before getPath is called, so TO_PATH points
                // at the new file name.
                String audioFileName = cacheMap.createFileName(url);
                cacheMap.setFileName(url, audioFileName);
                Intent ain = new Intent(this, FileDownloader.class);
                ain.putExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI", url);
                ain.putExtra("com.renrilin.covermusicalbumoffline.extra.TO_PATH", cacheMap.getPath(url));
                ain.putExtra("com.renrilin.covermusicalbumoffline.extra.ACCEPT_HEADER", "audio/*");
                ain.putExtra("com.renrilin.covermusicalbumoffline.extra.AUTOPLAY", autoplay);
                ain.putExtra("com.renrilin.covermusicalbumoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                ain.putExtra("com.renrilin.covermusicalbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    ain.putExtra("com.renrilin.covermusicalbumoffline.extra.AUTOPLAY_INTENT", playIntent);
                }
                ain.putExtra("com.renrilin.covermusicalbumoffline.extra.OVERWRITE", false);
                // Lists text/html as a type the downloader is told not to accept for an audio
                // download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                ain.putStringArrayListExtra("com.renrilin.covermusicalbumoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(ain);
                // Queued only after the start succeeds. The slot taken above is held until a
                // DOWNLOADED, CANCELLED or ERROR broadcast, or an updater result, gives it back.
                addQueued(url);
                return true;
            }
        }
        releaseForeground();
        return false;
    }

    /**
     * Gives back the slot that download took for a URL it did not queue.
     */
    private void releaseForeground() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Returns true when the URL is cached: the file delete then runs in the background and reports
     * through its callback, or, if the file is already gone, the item is just marked not
     * downloaded and READY. Returns false for no map, an empty URL, storage that is not writable
     * or a URL that is not cached.
     */
    public final boolean delete(final String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            if (StorageUtils.isStorageWritable()) {
                if (cacheMap.isCached(url)) {
                    final String localPath = cacheMap.getPath(url);
                    if (localPath != null && localPath.length() > 0) {
                        File localFile = new File(localPath);
                        if (localFile.exists()) {
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        // Runs after the background delete finishes, and reads
                                        // cacheMap at that later moment.
                                        cacheMap.setDownloaded(url, false);
                                        cacheMap.setStatus(url, CacheItem.Status.READY);
                                        broadcastDeleted(url, localPath);
                                    } else {
                                        broadcastError(url, getString(R.string.unable_to_delete_file, localPath));
                                    }
                                }
                            }).execute(localPath);
                            return true;
                        }
                        cacheMap.setDownloaded(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without a map, an empty item is returned instead of null.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if (cacheMap != null) {
            return cacheMap.contains(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    /**
     * An empty string stands for "no path" when there is no map.
     */
    public final String getPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    public final void setDownloaded(String url, boolean done) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, done);
        }
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean startDownload(String url) {
        return download(url, false, false, null);
    }

    @Override
    public void setStatusListener(AudioCacheController.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Like the other broadcast helpers, this adds CATEGORY_DEFAULT so receivers whose filters list
     * that category match it.
     */
    final void broadcastLoaded(final String fileName) {
        Intent bo = new Intent();
        bo.setAction("com.renrilin.covermusicalbumoffline.AudioCache.broadcast.LOADED");
        bo.addCategory(Intent.CATEGORY_DEFAULT);
        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(bo);
    }

    final void broadcastCancelled(final String fileName) {
        Intent bo = new Intent();
        bo.setAction("com.renrilin.covermusicalbumoffline.AudioCache.broadcast.CANCELLED");
        bo.addCategory(Intent.CATEGORY_DEFAULT);
        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(bo);
    }

    final void broadcastError(final String url, final String error) {
        Intent bo = new Intent();
        bo.setAction("com.renrilin.covermusicalbumoffline.AudioCache.broadcast.ERROR");
        bo.addCategory(Intent.CATEGORY_DEFAULT);
        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.ERROR_MESSAGE", error);
        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.FILE", url);
        broadcastManager.sendBroadcast(bo);
    }

    final void broadcastDownloaded(final String url, final String toPath) {
        Intent bo = new Intent();
        bo.setAction("com.renrilin.covermusicalbumoffline.AudioCache.broadcast.DOWNLOADED");
        bo.addCategory(Intent.CATEGORY_DEFAULT);
        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI", url);
        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(bo);
    }

    final void broadcastDeleted(final String url, final String filePath) {
        Intent bo = new Intent();
        bo.setAction("com.renrilin.covermusicalbumoffline.AudioCache.broadcast.DELETED");
        bo.addCategory(Intent.CATEGORY_DEFAULT);
        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.FROM_URI", url);
        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(bo);
    }

    /**
     * The FILE extra is empty, which marks an error that is not tied to a URL or cache file, and
     * no message is sent.
     */
    final void sendError() {
        Intent bo = new Intent();
        bo.setAction("com.renrilin.covermusicalbumoffline.AudioCache.broadcast.ERROR");
        bo.addCategory(Intent.CATEGORY_DEFAULT);
        bo.putExtra("com.renrilin.covermusicalbumoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(bo);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
