/*
 * Binds AlbumActivity to Audio472457_PlaylistManager, using its last-playlist accessors as the
 * current playlist. Resolution, tag results, the fallback and the error path go to
 * TrackPlaylistListener, ExpandResultCallback, ApplyTrackInfoRunnable and UnableToGetInfoRunnable.
 * Each of these gets this activity, and all but the last also get the tapped item.
 */
package com.renrilin.covermusicalbumoffline;

import android.content.Intent;

/**
 * Lists the album's tracks through {@link Audio472457_PlaylistManager}.
 */
public class Audio472457 extends AlbumActivity {
    /**
     * Read by trackInfo when dialog 2 is created; a null field shows as an empty value.
     */
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogGenre;
    String dialogComment;
    String dialogPath;
    boolean trackInfoDialogOpen;
    String lookupError;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio472457_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        return Audio472457_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    PlaylistItemResolver.PlaylistListener newPlaylistListener(AudioItem item) {
        // Built anew for every tap, so each listener carries the row that was tapped.
        return new TrackPlaylistListener(this, item);
    }

    @Override
    ExpandCallback newExpandCallback(AudioItem item) {
        return new ExpandResultCallback(this, item);
    }

    @Override
    Runnable newTrackRunnable(AudioItem item) {
        return new ApplyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new UnableToGetInfoRunnable(this);
    }

    @Override
    CharSequence trackInfo() {
        // Genre and comment follow album; the pairs must alternate label id and value, as info
        // requires.
        return info(R.string.title, dialogTitle, R.string.artist, dialogArtist, R.string.album, dialogAlbum,
                R.string.genre, dialogGenre, R.string.comment, dialogComment, R.string.path, dialogPath);
    }
}
