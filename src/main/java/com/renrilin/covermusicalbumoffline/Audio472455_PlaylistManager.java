/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, chosen by the
 * intent action, while CANCEL is acted on earlier in onStartCommand on the main thread. Each step
 * records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static is* helpers can read progress from any ContextWrapper. Results go out as local broadcasts
 * carrying the file name, playlist id or status name. A loaded or expanded playlist is kept in the
 * static lastPlaylist, which EXPAND and SAVE then work on. An expansion builds a new playlist from
 * the current one plus four string-array resources and can be saved straight after.
 */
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

public class Audio472455_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by callers of the static accessors; set by a
     * successful LOAD or EXPAND or through setLastPlaylist, and read as the input of EXPAND and
     * SAVE.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile; once
     * true it is not cleared, so every later LOAD or EXPAND this instance handles ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name, and onDestroy reads it.
     */
    private volatile PlaylistStatus status;
    /**
     * The expander and loader of the current request are kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    public Audio472455_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio472455_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request for the given file; the max age of 0 turns the staleness check in
     * loadPlaylist off, whereas an intent without that extra gets 86400000 ms from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager.action.LOAD", null, context, Audio472455_PlaylistManager.class);
        intent.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * A positive maxAgeMillis is the maximum header age. When that age is exceeded, null is
     * returned with status STALE. If the loader reports an error after reading the header, null is
     * returned with ERROR_LOADING; on cancellation, null is returned and the status is left
     * unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            PlaylistStatus playlistStatus;
            try {
                // The time is taken before the read, so the age is measured from the start of the
                // load.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                // A cancelled load passes neither check and returns null with the status still
                // LOADING; onHandleIntent then reports it as CANCELLED_LOADING.
                if (this.playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // For example, with maxAgeMillis = 86400000, a header written 25 hours ago
                    // gives an age of 90000000, which exceeds it, so the result is STALE.
                    long age = currentTimeMillis - this.playlistLoader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Status becomes FRESH and AudioService is told before onHandleIntent stores
                    // lastPlaylist and broadcasts PLAYLIST_LOADED.
                    playlist = this.playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are absent, otherwise the enum
     * constant whose name setStatus stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The action and broadcast names and the preferences file name used here all begin with this
     * prefix.
     */
    public static String getPrefix() {
        return "com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails at once; otherwise status goes SAVING,
     * then SAVED with a PLAYLIST_SAVED broadcast carrying the file name, or ERROR_SAVING if save
     * throws IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        PlaylistStatus playlistStatus;
        if (playlist == null || fileName == null || "".equals(fileName)) {
            playlistStatus = PlaylistStatus.ERROR_SAVING;
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_SAVING;
            }
        }
        // The status is set before broadcastError because the broadcast copies the current status
        // name.
        setStatus(playlistStatus);
        broadcastError(fileName, null);
    }

    /**
     * commit writes the value to disk before returning, unlike apply, so the stored status is in
     * place before the next step runs.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from this.status, so callers set the failure status first; the
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they need no service instance
     * and reflect only what the last setStatus wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, since every broadcast path uses
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the status is not SAVING and the loader is
        // still loading or saving, so a save in progress is left to finish; an expander still
        // pending or running is cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isLoading() && !this.playlistLoader.isSaving()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for one intent at a time, so LOAD, EXPAND
        // and SAVE requests never overlap within one instance.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true during the read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME");
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, intent.getLongExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000));
                // Cancellation is checked before the result, so a playlist that did load is still
                // reported through the error broadcast as CANCELLED_LOADING if CANCEL arrived
                // meanwhile.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is set before the broadcast is sent, so a receiver can fetch it
                    // through getLastPlaylist.
                    lastPlaylist = playlist;
                    broadcast.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME", fileName);
                    broadcast.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on lastPlaylist; with none it ends with ERROR_EXPANDING and an
                // error broadcast without a playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = lastPlaylist;
                if (current != null) {
                    String id = current.id;
                    // Each of the four ids must name a string array resource, because
                    // getStringArray is called on every one; the default 0 names none.
                    int filesResId = intent.getIntExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs SAVE_AFTER_EXPANDING set and a filename that is
                    // not empty.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the current id, name, description,
                            // album, artist and genre; only its tracks come from the four resource
                            // arrays.
                            this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.description = current.description;
                                this.playlistExpander.album = current.album;
                                this.playlistExpander.artist = current.artist;
                                this.playlistExpander.genre = current.genre;
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled from onStartCommand or onDestroy wins over a built
                    // playlist and gives CANCELLED_EXPANDING; with no expander, for instance when
                    // getResources returned null, expandedPlaylist stays null and the result is
                    // ERROR_EXPANDING.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which replaces
                            // lastPlaylist just below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = expandedPlaylist;
                                broadcast.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            // A null file name also passes the check above, so saving is attempted
                            // and savePlaylist then reports ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever lastPlaylist holds at this point; if it is null,
                // savePlaylist ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME"));
            } else if ("com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so CANCEL takes effect while the worker thread
        // is still busy with an earlier intent instead of waiting its turn in the queue.
        if (intent != null && "com.renrilin.covermusicalbumoffline.Audio472455.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
