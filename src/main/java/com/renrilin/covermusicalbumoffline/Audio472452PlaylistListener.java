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
			// Only failure codes -3 and -1 store the path; any other code leaves resolvedUrl as it
			// was.
			case -3: case -1: 
			{
				outer.resolvedUrl = path;
			}
			break;
		}
	}
}
