package com.renrilin.covermusicalbumoffline;

final class ExpandResultCallback implements ExpandCallback {
    final Audio472457 outer;
    final AudioItem item;

    ExpandResultCallback(Audio472457 audio472457, AudioItem audioItem) {
        this.outer = audio472457;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ExpandResult expandResult) {
        // Dialog 3 is removed before dialog 2 is shown, and showDialog comes last, after every
        // dialog field is set.
        this.outer.removeDialog(3);
        Audio472457.access$5300(this.outer);
        this.outer.dialogTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre left blank.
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
        Audio472457.access$5100(this.outer);
        this.outer.trackInfoDialogOpen = true;
        Audio472457.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
