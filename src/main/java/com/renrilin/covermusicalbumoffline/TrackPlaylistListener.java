/*
 * Passes the outcome of a playlist lookup for one item back to Audio472457: a resolved
 * PlaylistItem goes with the item to showTrackInfoAfterPlaylistResolution, and an error may store
 * its message in lookupError.
 */
package com.renrilin.covermusicalbumoffline;

final class TrackPlaylistListener implements PlaylistItemResolver.PlaylistListener {
    final Audio472457 outer;
    final AudioItem item;

    TrackPlaylistListener(Audio472457 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onItemResolved(PlaylistItem playlistItem) {
        this.outer.showTrackInfoAfterPlaylistResolution(this.item, playlistItem);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes NOT_IN_PLAYLIST and NO_PLAYLIST record the message; every other code is ignored.
        if (errorCode == PlaylistItemResolver.NOT_IN_PLAYLIST || errorCode == PlaylistItemResolver.NO_PLAYLIST) {
            this.outer.lookupError = message;
        }
    }
}
