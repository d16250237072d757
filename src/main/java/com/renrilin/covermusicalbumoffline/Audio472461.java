/*
 * Binds AlbumActivity to Audio472461_PlaylistManager, using its shared-playlist accessors as the
 * current playlist. The Audio472461 listener and task classes set the track fields and show dialog
 * 2. This activity lists description and comment rather than genre or year.
 */
package com.renrilin.covermusicalbumoffline;

import android.content.Intent;

/**
 * Lists the album's tracks through {@link Audio472461_PlaylistManager}.
 */
public class Audio472461 extends AlbumActivity {
    /**
     * Read by trackInfo when dialog 2 is created; a null field shows as an empty value.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    /**
     * The expand listener copies the result's description here.
     */
    String trackDescription;
    String trackComment;
    /**
     * Holds the tapped item's path, shown under the path label.
     */
    String trackUrl;
    boolean showingTrackInfo;
    String errorMessage;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio472461_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472461_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    PlaylistItemResolver.PlaylistListener newPlaylistListener(AudioItem item) {
        return new Audio472461PlaylistListener(this, item);
    }

    @Override
    ExpandCallback newExpandCallback(AudioItem item) {
        return new Audio472461ExpandListener(this, item);
    }

    @Override
    Runnable newTrackRunnable(AudioItem item) {
        return new Audio472461TrackTask(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio472461ErrorTask(this);
    }

    @Override
    CharSequence trackInfo() {
        // Description and comment labels follow album; each id precedes its field.
        return info(R.string.title, trackTitle, R.string.artist, trackArtist, R.string.album, trackAlbum,
                R.string.description, trackDescription, R.string.comment, trackComment, R.string.path, trackUrl);
    }
}
