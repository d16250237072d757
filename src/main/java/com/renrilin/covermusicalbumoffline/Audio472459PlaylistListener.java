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

    // Only the error codes -3 and -1 keep their message
    @Override
    public final void onError(String message, int code) {
        if (code != -3 && code != -1) {
            return;
        } else {
            // Other codes leave any earlier message in place.
            audio.errorMessage = message;
            return;
        }
    }
}
