/*
 * Runnable that removes dialog 3 and the loading dialog, and sets the outer info fields to the
 * item's title and path with artist, album, genre and comment blank. It then shows dialog 2.
 */
package com.renrilin.covermusicalbumoffline;

final class Audio472452TrackTask implements Runnable
{
	final Audio472452 outer; final AudioItem item;
	Audio472452TrackTask(Audio472452 that, AudioItem item) { outer = that; this.item = item; }
	
	@Override
	@SuppressWarnings("deprecation")
	public final void run()
	{
		outer.removeDialog(3);
		outer.dismissLoadingDialog();
		outer.updateLastAliveTime();
		outer.infoTitle = item.title; outer.infoArtist = ""; outer.infoAlbum = ""; outer.infoGenre = ""; outer.infoComment = ""; 
		outer.infoPath = item.path; outer.updateFavoriteMenuItem(); outer.showingInfo = true;
		outer.showDialog(2);
	}
}
