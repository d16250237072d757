/*
 * Resolver callback for one tapped Audio472459 row. Success goes back into AlbumActivity's
 * tag-reading path, and errors only set errorMessage.
 */
package com.renrilin.covermusicalbumoffline;

final class Audio472459PlaylistListener
        implements PlaylistItemResolver.PlaylistListener {

    final Audio472459 audio;
    final AudioItem item;

    Audio472459PlaylistListener(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemResolved(PlaylistItem playlistItem) {
        // Passes on the resolved item together with the item this listener was built with.
        audio.showTrackInfoAfterPlaylistResolution(item, playlistItem);
    }

    // Only the error codes NOT_IN_PLAYLIST and NO_PLAYLIST keep their message
    @Override
    public final void onError(String message, int code) {
        // For example, NO_PLAYLIST with message "x" sets errorMessage to "x", while any other code
        // returns at once.
        if (code != PlaylistItemResolver.NOT_IN_PLAYLIST && code != PlaylistItemResolver.NO_PLAYLIST) {
            return;
        } else {
            // Other codes leave any earlier message in place.
            audio.errorMessage = message;
            return;
        }
    }
}
