/*
 * Closes dialog 3 and the loading dialog on the Audio472457 object, then fills its dialog fields
 * from the item's title and path, with empty artist, album, genre and comment, marks the
 * track-info dialog open and shows dialog 2.
 */
package com.renrilin.covermusicalbumoffline;

final class ApplyTrackInfoRunnable implements Runnable {
    final Audio472457 outer;
    final AudioItem item;

    ApplyTrackInfoRunnable(Audio472457 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.dismissLoadingDialog();
        this.outer.updateLastAliveTime();
        this.outer.dialogTitle = this.item.title;
        this.outer.dialogArtist = "";
        this.outer.dialogAlbum = "";
        this.outer.dialogGenre = "";
        this.outer.dialogComment = "";
        this.outer.dialogPath = this.item.path;
        this.outer.updateFavoriteMenuItem();
        this.outer.trackInfoDialogOpen = true;
        this.outer.showDialog(2);
    }
}
