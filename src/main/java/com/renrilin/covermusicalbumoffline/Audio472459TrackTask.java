/*
 * Fallback run on the main thread when no playlist item was resolved. It clears the dialogs, sets
 * Audio472459's fields to the item's title and path with the rest empty, and opens dialog 2.
 */
package com.renrilin.covermusicalbumoffline;

final class Audio472459TrackTask
        implements Runnable {

    final Audio472459 audio;
    final AudioItem item;

    Audio472459TrackTask(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Removing dialog 3 makes the next tap's showDialog(3) create a new one.
        audio.removeDialog(3);
        audio.dismissLoadingDialog();
        audio.updateLastAliveTime();
        // Sets the same fields as a null expand result. Here updateLastAliveTime runs before the fields
        // are set rather than after.
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoGenre = "";
        audio.infoLocation = item.path;
        audio.updateFavoriteMenuItem();
        audio.showingTrackInfo = true;
        // Last, since dialog 2 takes its text from trackInfo when it is created.
        audio.showDialog(2);
    }
}
