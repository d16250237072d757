/*
 * Resolver callback for one tapped Audio472461 row. Success goes back into the activity's
 * tag-reading path, and two error codes record their message.
 */
package com.renrilin.covermusicalbumoffline;

final class Audio472461PlaylistListener implements PlaylistItemResolver.PlaylistListener
{
	final Audio472461 audio;
	final AudioItem item;

	Audio472461PlaylistListener(Audio472461 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemResolved(PlaylistItem playlistItem)
	{
		// A null playlistItem is passed on too, which leads to the title-and-path fallback.
		audio.showTrackInfoAfterPlaylistResolution(item, playlistItem);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes NOT_IN_PLAYLIST and NO_PLAYLIST record the message. All other codes are ignored.
		switch (code)
		{
		case PlaylistItemResolver.NOT_IN_PLAYLIST:
		case PlaylistItemResolver.NO_PLAYLIST:
			audio.errorMessage = message;
			break;
		default:
			// Returning here leaves errorMessage as it was.
			return;
		}
	}
}
