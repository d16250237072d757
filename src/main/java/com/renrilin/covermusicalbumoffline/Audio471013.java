/*
 * Binds AlbumActivity to Audio471013_PlaylistManager. Each hook forwards to that manager's static
 * methods or builds the matching Audio471013 listener or task around this activity and the tapped
 * item. trackInfo renders the info fields in the order title, artist, album, genre, comment, path.
 */
package com.renrilin.covermusicalbumoffline;

import android.content.Intent;

/**
 * Lists the album's tracks through {@link Audio471013_PlaylistManager}.
 */
public class Audio471013 extends AlbumActivity {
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
        // Every load and expand request goes to this manager's service.
        return Audio471013_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        return Audio471013_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistItemResolver.PlaylistListener newPlaylistListener(AudioItem item) {
        return new Audio471013PlaylistListener(this, item);
    }

    @Override
    ExpandCallback newExpandCallback(AudioItem item) {
        return new Audio471013ExpandListener(this, item);
    }

    @Override
    Runnable newTrackRunnable(AudioItem item) {
        return new Audio471013TrackTask(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio471013ErrorTask(this);
    }

    @Override
    CharSequence trackInfo() {
        // Dialog 2 reads these fields only when it is created, and it is removed on dismiss, so
        // the fields must be set before each showDialog(2).
        return info(R.string.title, infoTitle, R.string.artist, infoArtist, R.string.album, infoAlbum,
                R.string.genre, infoGenre, R.string.comment, infoComment, R.string.path, infoPath);
    }
}
