package com.renrilin.covermusicalbumoffline;

final class Audio472452PlaylistListener implements PlaylistItemResolver.PlaylistListener 
{
	final Audio472452 outer; final AudioItem item;
	Audio472452PlaylistListener(Audio472452 that, AudioItem item) { outer = that; this.item = item; }
	
	@Override
	public final void onItemResolved(PlaylistItem playlistItem) 
	{
		outer.showTrackInfoAfterPlaylistResolution(item, playlistItem);
	}

	@Override
	public final void onError(String path, int failure) 
	{
		switch (failure) 
		{
			// Only failure codes NOT_IN_PLAYLIST and NO_PLAYLIST store the path; any other code
			// leaves resolvedUrl as it was.
			case PlaylistItemResolver.NOT_IN_PLAYLIST: case PlaylistItemResolver.NO_PLAYLIST:
			{
				outer.resolvedUrl = path;
			}
			break;
		}
	}
}
