/*
 * Base list screen for the album activities. onCreate registers a local receiver for the playlist
 * manager's broadcasts, shows a loading dialog and starts the manager's load service. The receiver
 * then either starts an expand on PLAYLIST_NOT_LOADED, drops the dialog on ERROR, or copies the
 * current playlist into the list. A tap shows progress dialog 3 and hands the path to
 * PlaylistItemResolver with the subclass's listener, and the answer comes back through
 * showTrackInfoAfterPlaylistResolution. That method reads tags on a worker thread and posts the
 * subclass's runnables or ExpandCallback to the main thread; these fill the subclass fields that
 * trackInfo turns into dialog 2's text.
 */
package com.renrilin.covermusicalbumoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the six activities share: each lists the tracks of its playlist, which its own playlist
 * manager loads (or, on the first run, expands with the app's album and saves), and shows a tapped
 * track's info in dialog 2 through its own callbacks.
 */
@SuppressWarnings("deprecation")
abstract class AlbumActivity extends ListActivity {
    /**
     * Prefix of the extra keys the expand request carries; each key is this plus a name such as
     * FILES_RES_ID.
     */
    private static final String EXTRA = "com.renrilin.covermusicalbumoffline.PlaylistManager.extra.";

    /**
     * Bound to the main looper, so runnables posted from the tag-reading thread touch dialogs and
     * fields on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Backing list of the adapter, refilled in place and never reassigned, so notifyDataSetChanged
     * keeps the adapter in step with it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private ArrayAdapter<AudioItem> adapter;
    /**
     * Shown from onCreate until the receiver dismisses it; it may still be up when the activity
     * ends, which is why onDestroy dismisses it too.
     */
    private ProgressDialog loadingDialog;
    private long lastAliveTime;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matches on the suffix only, because the full action begins with the subclass's
            // manager prefix; PLAYLIST_LOADED and PLAYLIST_EXPANDED both fall to the last branch.
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // First run: a new playlist of the app's album, saved so the next start loads it.
                Playlist playlist = new Playlist();
                playlist.id = getPlaylistFileName();
                playlist.name = getString(R.string.app_name);
                setCurrentPlaylist(playlist);
                // The loading dialog stays up here until a later ERROR or other playlist broadcast
                // reaches this receiver.
                startService(createLoadIntent(getPlaylistFileName())
                        .setAction(getManagerPrefix() + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.album_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.album_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.album_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.album_track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else if (action.endsWith("broadcast.ERROR")) {
                dismissLoadingDialog();
            } else {
                // Rebuilds from the manager's current playlist, not from the intent; a null
                // playlist leaves the list empty.
                items.clear();
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    for (PlaylistItem item : playlist.items) {
                        // The playlist item's file becomes the AudioItem path, which taps resolve
                        // and the retriever opens.
                        items.add(new AudioItem(item.title, item.file));
                    }
                }
                adapter.notifyDataSetChanged();
                dismissLoadingDialog();
            }
        }
    };

    /** The manager's load intent for the playlist file. */
    abstract Intent createLoadIntent(String fileName);

    /** The prefix of the manager's actions and broadcasts. */
    abstract String getManagerPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract PlaylistItemResolver.PlaylistListener newPlaylistListener(AudioItem item);

    abstract ExpandCallback newExpandCallback(AudioItem item);

    /** Shows dialog 2 with only the track's title and path. */
    abstract Runnable newTrackRunnable(AudioItem item);

    /** Closes dialog 3 and tells that the track's info could not be read. */
    abstract Runnable newErrorRunnable();

    /** The track's fields, as dialog 2 shows them. */
    abstract CharSequence trackInfo();

    /**
     * The name comes from the runtime subclass, e.g. Audio471013 gives Audio471013.playlist, so
     * each activity has its own file.
     */
    String getPlaylistFileName() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
        setListAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        // Four actions, e.g. the prefix plus broadcast.ERROR; since the receiver tests suffixes
        // only, any action added here without its own branch lands in the reload branch.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(getManagerPrefix() + "broadcast." + broadcast);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the result broadcast finds a receiver; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        loadingDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);
        // Loads this subclass's playlist file; the outcome comes back only through the receiver.
        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps late broadcasts from touching the adapter of a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // position indexes items directly, since the adapter shows that list in order.
        AudioItem item = items.get(position);
        // The subclass's track, error and expand callbacks each remove dialog 3.
        showDialog(3);
        // The playlist passed on may be null if loading has not finished; the answer goes to the
        // subclass's listener.
        PlaylistItemResolver.resolve(getCurrentPlaylist(), item.path, newPlaylistListener(item));
    }

    /**
     * Without a playlist item, shows the title and path. Otherwise reads the track's tags off the
     * UI thread and hands them to the activity's ExpandCallback on it.
     */
    void showTrackInfoAfterPlaylistResolution(final AudioItem item, final PlaylistItem playlistItem) {
        // A null item skips tag reading entirely, and the posted runnable shows title and path
        // only.
        if (playlistItem == null) {
            handler.post(newTrackRunnable(item));
            return;
        }
        // Opening the file and reading tags runs on a new thread, and every outcome is posted back
        // through handler.
        new Thread(() -> {
            ExpandResult result = null;
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(item.path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // If all four tags are null, result stays null, so an untagged file reaches the
                // callback as null rather than as an empty result.
                if (artist != null || album != null || genre != null || year != null) {
                    result = new ExpandResult(artist, album, genre, year, playlistItem.description);
                }
            } catch (Exception e) {
                // On any failure, such as an unreadable path, only the error runnable is posted
                // and the expand callback never runs.
                handler.post(newErrorRunnable());
                return;
            }
            // Copied into a final local because the lambda can capture only effectively final
            // variables, and result is reassigned above.
            final ExpandResult info = result;
            // The callback object is built on the main thread, just before it runs.
            handler.post(() -> newExpandCallback(item).onExpanded(info));
        }).start();
    }

    void dismissLoadingDialog() {
        // The isShowing check makes a second call do nothing, e.g. onDestroy after the receiver
        // already dismissed it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    void updateFavoriteMenuItem() {
        // Makes the system recreate the options menu the next time it is shown.
        invalidateOptionsMenu();
    }

    void updateLastAliveTime() {
        lastAliveTime = System.currentTimeMillis();
    }

    /** Label and value pairs, a line each: a string id, then the value. */
    final CharSequence info(Object... labelsAndValues) {
        // Arguments alternate a string resource id and a value, so the count must be even and each
        // even slot an Integer; e.g. (R.string.title, "Song", R.string.path, null) gives the title
        // label, ": Song" and a newline, then the path label, ": " and a newline, with null
        // printed as empty.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            Object value = labelsAndValues[i + 1];
            text.append(getString((Integer) labelsAndValues[i])).append(": ")
                    .append(value == null ? "" : value).append('\n');
        }
        return text;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 has no dismiss listener, so the instance is reused until a callback calls
        // removeDialog(3).
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            // Removed once dismissed, so the next showDialog(2) creates it with the current track.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(trackInfo()).setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> removeDialog(2)).create();
        }
        // Other ids go to the framework default.
        return super.onCreateDialog(id);
    }
}
