/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. LOAD reads a playlist file
 * and rejects it as stale by age. EXPAND builds a new playlist from four string-array resources
 * plus the properties of the current playlist. SAVE writes the current playlist to a file. The
 * static sharedPlaylist carries a result from one intent to the next, so EXPAND and SAVE need an
 * earlier successful LOAD or EXPAND, or a setSharedPlaylist call. Status changes go through
 * setStatus, which also persists them so the static query helpers can read the state from other
 * components.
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

public class Audio472461_PlaylistManager extends IntentService {

    /**
     * Gives the prefix shared by the action strings; the extra keys use a shorter prefix without
     * the Audio472461 segment, so they cannot be built from this.
     */
    public static String getActionPrefix() {
        return "com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager.";
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
     * loader or expander the worker thread last stored here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelRequested;

    // Most recently loaded or expanded playlist, kept between intents
    private static Playlist sharedPlaylist;


    public Audio472461_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio472461_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, because every result path sends a broadcast
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Hold on if savng stuff
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME");
                final long maxAgeMilliSecs = intent.getLongExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // The loader may have been cancelled mid-load by onStartCommand, in which case
                    // loadPlaylist returns null with status still LOADING; this check turns that
                    // into CANCELLED_LOADING. It also checks any expander left over from an
                    // earlier EXPAND.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {

                                Intent i = new Intent();
                                i.setAction("com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the input for later EXPAND and SAVE
                                // intents.
                                sharedPlaylist = loadedPlaylist;
                                i.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                localBroadcastManager.sendBroadcast(i);
                            }
                        } else {

                            Intent i = new Intent();
                            i.setAction("com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            i.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Uses whatever LOAD or EXPAND left behind; with nothing there the job fails with
                // ERROR_EXPANDING and an ERROR broadcast carrying no ids.
                Playlist playlist = sharedPlaylist;

                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    // Captured before expansion so error broadcasts still name the source
                    // playlist.
                    final String playlistId = playlist.id;

                    final int filesResID = intent.getIntExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The new playlist keeps the source id and name, and the four arrays
                            // are passed to addTracks in files, titles, descriptions, trackTypes
                            // order.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                // Pass resource content to expander
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // Pass source playlist properties to expander
                                expander.description = playlist.description;
                                expander.created = playlist.created;
                                expander.author = playlist.author;
                                expander.modified = playlist.modified;


                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // onStartCommand can cancel the expander while addTracks or build runs;
                    // cancellation is reported even if a playlist was returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the PLAYLIST_EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            Intent i = new Intent();
                            i.setAction("com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later SAVE intent writes the
                            // expanded version, not the loaded one.
                            sharedPlaylist = expandedPlaylist;
                            i.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }

                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null and no expansion ran.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always works on the current shared playlist; the intent supplies only the
                // target filename.
                final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager.action.CANCEL".equals(action)) {

			}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // CANCEL is handled here, not in onHandleIntent, because queued intents wait behind the
        // running job; acting on the main thread lets the running loader or expander see the
        // cancel at once.
        if (intent != null && "com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when loading succeeded and the file is fresh enough; otherwise
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Read before load so the time taken by loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A loader that fails without throwing gives ERROR_LOADING, and that is the
                // STATUS sent with PLAYLIST_NOT_LOADED.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A max age of zero or less turns the check off. Example: now 10,000,
                    // timestamp 4,000, max 5,000 gives age 6,000, so the result is STALE. A
                    // timestamp later than now gives a negative age, which is also STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only here is the content actually read, after the timestamp check
                        // passes.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist comes from SAVE with nothing loaded yet; a null filename can come from
        // EXPAND with save requested.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field so onDestroy and onStartCommand act on this save rather
            // than on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED and PLAYLIST_SAVED are issued only when save returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction("com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts sent from this instance; the stored copy is what
        // readStatus returns to other components.
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status at the time of the call, so callers set the failure status first.
        i.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.STATUS", status.name());

        // Filename and playlist id are added only when known, and receivers must handle either one
        // being absent.
        if (filename != null) {
            i.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            i.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Lets other code seed or replace the playlist that the next EXPAND or SAVE will use.
     */
    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Turns the stored enum name back into a constant, and gives UNKNOWN when no status has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences("com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager", MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the stored status rather than a service instance, so they work while no
     * service is running; they show the last status written, even if that job has since ended.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Targets this service class directly, so only this component receives the LOAD intent.
        Intent i = new Intent("com.renrilin.covermusicalbumoffline.Audio472461.PlaylistManager.action.LOAD", null, context, Audio472461_PlaylistManager.class);
        i.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME", filename);

        // No max age
        i.putExtra("com.renrilin.covermusicalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return i;
    }
}
