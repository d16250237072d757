/*
 * Binds AlbumActivity to Audio472455_PlaylistManager, whose last-playlist accessors serve as the
 * current playlist. Resolution, tag results, the fallback and the error path go to the Audio472455
 * listener and task classes, which set the fields below before dialog 2 is shown. This activity
 * lists year in place of comment.
 */
package com.renrilin.covermusicalbumoffline;

import android.content.Intent;

/**
 * Lists the album's tracks through {@link Audio472455_PlaylistManager}.
 */
public class Audio472455 extends AlbumActivity {
    /**
     * Audio472455ExpandListener or Audio472455TrackTask fills these before showing dialog 2.
     */
    String title;
    String artist;
    String album;
    String year;
    String genre;
    String path;
    /**
     * Set to true by both success paths.
     */
    boolean loaded;
    /**
     * Written by Audio472455PlaylistListener.onError for two resolver codes only.
     */
    String lastError;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        return Audio472455_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472455_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    PlaylistItemResolver.PlaylistListener newPlaylistListener(AudioItem item) {
        return new Audio472455PlaylistListener(this, item);
    }

    @Override
    ExpandCallback newExpandCallback(AudioItem item) {
        return new Audio472455ExpandListener(this, item);
    }

    @Override
    Runnable newTrackRunnable(AudioItem item) {
        return new Audio472455TrackTask(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio472455ErrorTask(this);
    }

    @Override
    CharSequence trackInfo() {
        // Year sits between album and genre; each id precedes its value as info requires.
        return info(R.string.title, title, R.string.artist, artist, R.string.album, album,
                R.string.year, year, R.string.genre, genre, R.string.path, path);
    }
}
