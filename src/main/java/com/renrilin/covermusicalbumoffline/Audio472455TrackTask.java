/*
 * Posted when no playlist item was resolved. It fills Audio472455's fields with the item's title
 * and path, blanks the rest, and shows dialog 2.
 */
package com.renrilin.covermusicalbumoffline;

/**
 * Fallback path: shows the track with only its title and path.
 */
final class Audio472455TrackTask implements Runnable {
	final AudioItem item;
	final Audio472455 audio;

	Audio472455TrackTask(
		final Audio472455 audio,
		final AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}//c'tor

	@Override
	public final void run() {
		// Dialog 3 is removed rather than dismissed, so the next tap's showDialog(3) creates it
		// again.
		audio.removeDialog(3);
		audio.dismissLoadingDialog();
		audio.updateLastAliveTime();
		audio.title = item.title;
		// Blanking keeps the previous track's tags out of dialog 2.
		audio.artist = "";
		audio.album = "";
		audio.year = "";
		audio.genre = "";
		audio.path = item.path;
		audio.updateFavoriteMenuItem();
		audio.loaded = true;
		audio.showDialog(2);
	}//run
}
