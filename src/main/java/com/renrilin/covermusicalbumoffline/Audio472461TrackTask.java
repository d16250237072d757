/*
 * Fallback for Audio472461 when no playlist item was resolved. It clears the dialogs, sets only
 * title and path, empties the other fields, and shows dialog 2.
 */
package com.renrilin.covermusicalbumoffline;

final class Audio472461TrackTask implements Runnable
{
	final Audio472461 audio;
	final AudioItem item;
	
	Audio472461TrackTask(Audio472461 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Without a lookup result, only the item's title and URL are known, so every other field
		// is blanked.
		audio.removeDialog(3);
		audio.dismissLoadingDialog();
		// Called before the fields are set, unlike in the expand listener.
		audio.updateLastAliveTime();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackDescription = "";
		audio.trackComment = "";
		audio.trackUrl = item.path;
		audio.updateFavoriteMenuItem();
		audio.showingTrackInfo = true;
		// Dialog 2 is created here from the fields just set.
		audio.showDialog(2);
	}
}
