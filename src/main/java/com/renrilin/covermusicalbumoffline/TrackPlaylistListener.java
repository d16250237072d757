package com.renrilin.covermusicalbumoffline;

/**
 * Forwards a lookup result for the item it was created with.
 */
final class TrackPlaylistListener implements PlaylistItemResolver.PlaylistListener {
    final Audio472457 outer;
    final AudioItem item;

    TrackPlaylistListener(Audio472457 audio472457, AudioItem audioItem) {
        this.outer = audio472457;
        this.item = audioItem;
    }

    @Override
    public final void onItemResolved(PlaylistItem playlistItem) {
        this.outer.showTrackInfoAfterPlaylistResolution(this.item, playlistItem);
    }

    @Override
    public final void onError(String str, int errorCode) {
        // Only codes -3 and -1 record the message; every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lookupError = str;
        }
    }
}
