/*
 * Receives the tag result on the main thread, writes Audio472461's track fields from the item and
 * the result, and shows dialog 2.
 */
package com.renrilin.covermusicalbumoffline;

final class Audio472461ExpandListener implements ExpandCallback
{
	final Audio472461 audio;
	final AudioItem item;

	Audio472461ExpandListener(Audio472461 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onExpanded(ExpandResult expandResult)
	{
		// Title and URL come from the item. Artist, album and description come from the result, or
		// are empty when it is null.
		audio.removeDialog(3);
		// The load dialog may still be up if the playlist broadcast has not arrived.
		audio.dismissLoadingDialog();
		audio.trackTitle = item.title;
		if (expandResult != null)
		{
			audio.trackArtist = expandResult.artist;
			audio.trackAlbum = expandResult.album;
			audio.trackDescription = expandResult.description;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackDescription = "";
		}
		// Emptied whether or not a result came, so an earlier track's comment never shows.
		audio.trackComment = "";
		audio.trackUrl = item.path;
		audio.updateFavoriteMenuItem();
		audio.showingTrackInfo = true;
		audio.updateLastAliveTime();
		// Every track field is set before dialog 2 is shown.
		audio.showDialog(2);
	}
}
