package com.renrilin.covermusicalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} which loads and saves Playlist resources from
 * internal app storage. It may also expand the last loaded playlist with the
 * files, titles, descriptions and track types given as string array resources.
 * <p>
 * Broadcasts one of several broadcasts with its LocalBroadcastManager:
 * <table summary ="">
 * <dt>PLAYLIST_LOADED</dt>
 * <dd>Playlist is loaded from the app storage file. Extras hold the filename and the playlist ID.</dd>
 * <dt>PLAYLIST_SAVED</dt>
 * <dd>Playlist is saved to the given file. Extras hold the filename.</dd>
 * <dt>PLAYLIST_EXPANDED</dt>
 * <dd>Playlist is expanded. Extras hold the playlist ID.</dd>
 * <dt>PLAYLIST_NOT_LOADED</dt>
 * <dd>Playlist isn't loaded, but nothing was cancelled. Extras hold the status and the filename.</dd>
 * <dt>ERROR</dt>
 * <dd>Something went wrong. Extras hold the status and, if known, the filename and/or the playlist ID.</dd>
 * </table>
 * <p>
 * Broadcasts only carry the playlist ID, not the Playlist object. Call the static
 * getLastPlaylist() method to get the last loaded or expanded Playlist.
 */

public class Audio472457_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR". Receivers must match the full string, which getActionPrefix() exposes.
     */
    private static final String ACTION_PREFIX = "com.renrilin.covermusicalbumoffline.Audio472457.PlaylistManager.";

    // Extras
    private static final String EXTRA_FILENAME = "com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME";
    /**
     * Age limit for a loaded file. A value of 0 or less skips the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renrilin.covermusicalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.renrilin.covermusicalbumoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renrilin.covermusicalbumoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renrilin.covermusicalbumoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrilin.covermusicalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrilin.covermusicalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrilin.covermusicalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preferences which keep the last status
    private static final String PREFS_NAME = "com.renrilin.covermusicalbumoffline.Audio472457.PlaylistManager";
    /**
     * The stored value is a PlaylistStatus name, read back with valueOf.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Written on the worker thread by onHandleIntent and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept as fields so a CANCEL in onStartCommand or onDestroy can reach the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once cancelled, every later request handled by this instance
     * reports a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance. Each successful load or expand replaces it.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    /**
     * Create intent to load a playlist from an app storage file. Notifies
     * service to load the playlist in a separate thread.
     *
     * @param context  Context, which is the container to use to start the service.
     * @param filename Filename of the playlist to load.
     * @return Intent which starts the load action of this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
                Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off, so the one-day default in onHandleIntent applies only to
        // intents that lack this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader is cancelled
     * or fails. The status then tells which; a failed loader gives ERROR_LOADING, and a cancelled
     * one leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // Taken before load so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. With a limit
                    // of 86400000 ms, a file saved 30 hours earlier has an age of 108000000 ms and
                    // is not returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // No error broadcast here; onHandleIntent sends PLAYLIST_NOT_LOADED carrying this
            // status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Reads the last status stored in the shared preferences.
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without a stored value the result is UNKNOWN. valueOf throws for a name that is not a
        // PlaylistStatus constant; setStatus only stores constant names.
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist returned by getLastPlaylist(). May be null.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Nothing is written for a null playlist or a null or empty name. The error broadcast
        // carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        try {
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                loader.save(this, filename);
                // SAVED is set only after save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Static readers such as isExpanding have no service instance, so the status is also
     * persisted. commit writes synchronously, so those readers see it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status the caller has already set, so callers must set it first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Last playlist loaded or expanded by the playlist manager (or null if none).
     * <p>
     * <strong>Warning:</strong> Is changed every time a new playlist is loaded.
     *
     * @return Playlist
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Convenience method: returns true if status is EXPANDING, otherwise false.
     *
     * @return True if status is EXPANDING, otherwise false.
     */

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method: returns true if status is LOADING or EXPANDING,
     * otherwise false.
     *
     * @return True if status is LOADING or EXPANDING, otherwise false.
     */

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method: returns true if status is SAVING or EXPANDING,
     * otherwise false.
     *
     * @return True if status is SAVING or EXPANDING, otherwise false.
     */

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running load or expand is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Requests run one at a time on the IntentService worker thread.
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading because a CANCEL can arrive on the main thread while
            // loadPlaylist runs.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so a receiver that calls getLastPlaylist() gets this
                        // playlist.
                        setLastPlaylist(playlist);
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(result);
                    }
                } else {
                    Intent result = new Intent();
                    result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(result);
                }
            }

        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever the last load or expand left. Without one, ERROR_EXPANDING is sent
            // with no filename or ID.
            Playlist playlist = lastPlaylist;
            Playlist expandedPlaylist = null;
            if (playlist != null) {
                String playlistId = playlist.id;
                // All four array ids are expected. 0 is not a valid resource id, and
                // getStringArray throws for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                boolean autoSave = !"".equals(filename)
                        && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        // Stored in the field before build() so onStartCommand can cancel it
                        // mid-build.
                        this.expander = expander;
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.album = playlist.album;
                            expander.artist = playlist.artist;
                            expander.genre = playlist.genre;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // Reads the field, so a cancel that arrived during build() wins over the built
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, as for PLAYLIST_LOADED.
                            setLastPlaylist(expandedPlaylist);
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(result);
                        }
                        // Runs after the broadcast, so PLAYLIST_EXPANDED always comes before the
                        // save's PLAYLIST_SAVED or ERROR broadcast.
                        if (autoSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever getLastPlaylist() holds; null leads to ERROR_SAVING.
            savePlaylist(Audio472457_PlaylistManager.getLastPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));

        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // Nothing to do here; onStartCommand already set the cancel flag.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, which only sees an intent after the current
        // request returns. The main thread can flag the running work right away.
        if (intent != null
                && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy also cancels any loader or expander still running.
            stopSelf();
        }
        // The CANCEL intent is still queued and reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
