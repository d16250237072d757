package com.renrilin.covermusicalbumoffline;

final class Audio471013PlaylistListener implements PlaylistItemResolver.PlaylistListener 
{
	final Audio471013 outer; final AudioItem item;
	Audio471013PlaylistListener(Audio471013 that, AudioItem item) { outer = that; this.item = item; }
	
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
