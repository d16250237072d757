/*
 * Receives the tag result on the main thread, copies it together with the item's title and path
 * into Audio472455's fields, then shows dialog 2, which trackInfo builds from those fields.
 */
package com.renrilin.covermusicalbumoffline;

/**
 * Fills the track fields once expansion finishes.
 */
final class Audio472455ExpandListener implements ExpandCallback {
	final AudioItem item;
	final Audio472455 audio;

	Audio472455ExpandListener(
		final Audio472455 audio,
		final AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}//c'tor

	@Override
	public final void onExpanded(final ExpandResult expandResult) {
		// Dialogs are cleared before dialog 2 is shown with the new fields.
		audio.removeDialog(3);
		// The load dialog may still be up if the playlist broadcast has not arrived yet.
		audio.dismissLoadingDialog();
		audio.title = item.title;
		if (expandResult != null) {
			audio.artist = expandResult.artist;
			audio.album = expandResult.album;
			audio.year = expandResult.year;
		} else {
			audio.artist = "";
			audio.album = "";
			audio.year = "";
		}
		// Genre is always cleared here.
		audio.genre = "";
		audio.path = item.path;
		audio.updateFavoriteMenuItem();
		audio.loaded = true;
		audio.updateLastAliveTime();
		// This comes last because dialog 2 reads the fields only when it is created.
		audio.showDialog(2);
	}
}
