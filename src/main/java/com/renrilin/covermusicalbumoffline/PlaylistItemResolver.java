/*
 * Scans a playlist's items in order for the first whose file equals a path, and reports through a
 * listener with negative error codes.
 */
package com.renrilin.covermusicalbumoffline;

/**
 * Looks a track's path up in a playlist.
 */
final class PlaylistItemResolver {
    /** The code given to onError when there is no playlist. */
    static final int NO_PLAYLIST = -1;
    /** The code given to onError when no item of the playlist has the path. */
    static final int NOT_IN_PLAYLIST = -3;

    interface PlaylistListener {
        void onItemResolved(PlaylistItem playlistItem);

        void onError(String message, int code);
    }

    /**
     * No instances; resolve is static.
     */
    private PlaylistItemResolver() {
    }

    /**
     * Tells the listener of a failure with the path as its message, then always ends with
     * onItemResolved: the playlist's item for the path, or null.
     */
    static void resolve(Playlist playlist, String path, PlaylistListener listener) {
        PlaylistItem found = null;
        if (playlist == null) {
            listener.onError(path, NO_PLAYLIST);
        } else {
            for (PlaylistItem item : playlist.items) {
                // An exact, case-sensitive match: the first of repeated paths wins, and items with
                // a null file are skipped.
                if (item.file != null && item.file.equals(path)) {
                    found = item;
                    break;
                }
            }
            if (found == null) {
                listener.onError(path, NOT_IN_PLAYLIST);
            }
        }
        // E.g. a null playlist gives onError(path, -1) and then onItemResolved(null).
        listener.onItemResolved(found);
    }
}
