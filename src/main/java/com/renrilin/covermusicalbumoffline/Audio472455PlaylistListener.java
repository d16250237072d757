/*
 * Bridges the resolver and Audio472455: any resolved item, null or not, goes back into
 * AlbumActivity with the tapped item, and errors only record a message.
 */
package com.renrilin.covermusicalbumoffline;

/**
 * Called back when resolving the playlist for one audio item.
 */
final class Audio472455PlaylistListener implements PlaylistItemResolver.PlaylistListener {
	final AudioItem item;
	final Audio472455 audio;

	Audio472455PlaylistListener(
		final Audio472455 audio,
		final AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}//c'tor

	@Override
	public final void onItemResolved(final PlaylistItem playlistItem) {
		// A null playlistItem also reaches the activity, which then posts the track task without
		// reading tags.
		audio.showTrackInfoAfterPlaylistResolution(item, playlistItem);
	}

	@Override
	public final void onError(final String message, final int status) {
		// Only statuses NOT_IN_PLAYLIST and NO_PLAYLIST record the message. Other codes are ignored.
		if (status == PlaylistItemResolver.NOT_IN_PLAYLIST || status == PlaylistItemResolver.NO_PLAYLIST) {
			// A later matching error replaces the earlier message.
			audio.lastError = message;
		}
	}
}
