package com.renrilin.covermusicalbumoffline;

final class Audio472461$16 implements PlaylistItemResolver.PlaylistListener
{
	final /* synthetic */ Audio472461 audio;
	final /* synthetic */ AudioItem item;

	Audio472461$16(Audio472461 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemResolved(PlaylistItem playlistItem)
	{
		audio.showTrackInfoAfterPlaylistResolution(item, playlistItem);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the message. All other codes are ignored.
		switch (i)
		{
		case -3:
		case -1:
			audio.errorMessage = s;
			break;
		default:
			return;
		}
	}
}
