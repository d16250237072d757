/*
 * Binds AlbumActivity to Audio472459_PlaylistManager, whose load intent comes from newLoadIntent
 * and whose loaded-playlist accessors serve as the current playlist. The Audio472459 listener and
 * task classes set the fields below and then show dialog 2. trackInfo renders title, artist,
 * album, year, genre and the location under the path label.
 */
package com.renrilin.covermusicalbumoffline;

import android.content.Intent;

/**
 * Lists the album's tracks through {@link Audio472459_PlaylistManager}.
 */
public class Audio472459 extends AlbumActivity {
    /**
     * Read by trackInfo when dialog 2 is created; a null field shows as an empty value.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    /**
     * Holds the tapped item's path.
     */
    String infoLocation;
    /**
     * Set to true by the expand listener and the track task.
     */
    boolean showingTrackInfo;
    /**
     * Written by Audio472459PlaylistListener.onError.
     */
    String errorMessage;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio472459_PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        return Audio472459_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472459_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    PlaylistItemResolver.PlaylistListener newPlaylistListener(AudioItem item) {
        return new Audio472459PlaylistListener(this, item);
    }

    @Override
    ExpandCallback newExpandCallback(AudioItem item) {
        return new Audio472459ExpandListener(this, item);
    }

    @Override
    Runnable newTrackRunnable(AudioItem item) {
        return new Audio472459TrackTask(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio472459ErrorTask(this);
    }

    @Override
    CharSequence trackInfo() {
        // infoLocation appears under the path label; each id precedes its field.
        return info(R.string.title, infoTitle, R.string.artist, infoArtist, R.string.album, infoAlbum,
                R.string.year, infoYear, R.string.genre, infoGenre, R.string.path, infoLocation);
    }
}
