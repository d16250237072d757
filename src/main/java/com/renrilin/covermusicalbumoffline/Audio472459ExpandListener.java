/*
 * Main-thread end of the tag read for Audio472459. It fills the info fields from the tapped item
 * and the ExpandResult, marks showingTrackInfo, and opens dialog 2.
 */
package com.renrilin.covermusicalbumoffline;

final class Audio472459ExpandListener
        implements ExpandCallback {

    final Audio472459 audio;
    final AudioItem item;

    Audio472459ExpandListener(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onExpanded(ExpandResult result) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // The load dialog may still be showing if the playlist broadcast is pending.
        audio.dismissLoadingDialog();
        audio.infoTitle = item.title;
        // A null result clears artist, album and year, so values from a previous track are not
        // shown.
        if (result != null) {
            audio.infoArtist = result.artist;
            audio.infoAlbum = result.album;
            audio.infoYear = result.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // Genre is cleared even when a result is given.
        audio.infoGenre = "";
        audio.infoLocation = item.path;
        audio.updateFavoriteMenuItem();
        audio.showingTrackInfo = true;
        audio.updateLastAliveTime();
        // Dialog 2 was removed on its last dismissal, so this call creates it again with the
        // fields just set.
        audio.showDialog(2);
    }
}
