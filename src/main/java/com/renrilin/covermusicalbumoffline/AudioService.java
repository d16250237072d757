/*
 * Holds the current playlist in one static field that each report replaces.
 */
package com.renrilin.covermusicalbumoffline;

/**
 * Keeps the playlist that audio is played from. The playlist managers tell it of each playlist
 * they load or expand.
 */
public class AudioService {
    /**
     * volatile makes each newly set playlist visible to reads on any thread.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
