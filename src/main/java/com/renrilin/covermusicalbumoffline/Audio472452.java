/*
 * Binds AlbumActivity to Audio472452_PlaylistManager, taking the broadcast prefix from
 * getActionPrefix and the playlist from its current-playlist accessors. The listener and task
 * factories wrap this activity and the tapped item in Audio472452 classes. trackInfo renders
 * title, artist, album, genre, comment and path.
 */
package com.renrilin.covermusicalbumoffline;

import android.content.Intent;

/**
 * Lists the album's tracks through {@link Audio472452_PlaylistManager}.
 */
public class Audio472452 extends AlbumActivity {
    /**
     * Read by trackInfo when dialog 2 is created; a null field shows as an empty value.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean showingInfo;
    String resolvedUrl;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio472452_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        // Both the receiver's filter and the expand action are built from this prefix.
        return Audio472452_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistItemResolver.PlaylistListener newPlaylistListener(AudioItem item) {
        return new Audio472452PlaylistListener(this, item);
    }

    @Override
    ExpandCallback newExpandCallback(AudioItem item) {
        return new Audio472452ExpandListener(this, item);
    }

    @Override
    Runnable newTrackRunnable(AudioItem item) {
        return new Audio472452TrackTask(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio472452ErrorTask(this);
    }

    @Override
    CharSequence trackInfo() {
        // Each label id comes before its field, as info requires; the order of the pairs sets the
        // order of the lines.
        return info(R.string.title, infoTitle, R.string.artist, infoArtist, R.string.album, infoAlbum,
                R.string.genre, infoGenre, R.string.comment, infoComment, R.string.path, infoPath);
    }
}
