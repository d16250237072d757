/*
 * Receives an ExpandResult and, like ApplyTrackInfoRunnable, closes dialog 3 and the loading
 * dialog before showing dialog 2; here artist, album and genre come from the result, or are empty
 * when it is null, while title and path come from the item and the comment stays empty.
 */
package com.renrilin.covermusicalbumoffline;

final class ExpandResultCallback implements ExpandCallback {
    final Audio472457 outer;
    final AudioItem item;

    ExpandResultCallback(Audio472457 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onExpanded(ExpandResult expandResult) {
        this.outer.removeDialog(3);
        this.outer.dismissLoadingDialog();
        this.outer.dialogTitle = this.item.title;
        if (expandResult != null) {
            this.outer.dialogArtist = expandResult.artist;
            this.outer.dialogAlbum = expandResult.album;
            this.outer.dialogGenre = expandResult.genre;
        } else {
            this.outer.dialogArtist = "";
            this.outer.dialogAlbum = "";
            this.outer.dialogGenre = "";
        }
        this.outer.dialogComment = "";
        this.outer.dialogPath = this.item.path;
        this.outer.updateFavoriteMenuItem();
        this.outer.trackInfoDialogOpen = true;
        this.outer.updateLastAliveTime();
        this.outer.showDialog(2);
    }
}
