/*
 * Callback that, once expansion reports back, removes dialog 3 and the loading dialog, and fills
 * the outer object's info fields from the item and the result. It then marks info as showing and
 * shows dialog 2.
 */
package com.renrilin.covermusicalbumoffline;

final class Audio472452ExpandListener implements ExpandCallback
{
	final Audio472452 outer; final AudioItem item;
	Audio472452ExpandListener(Audio472452 that, AudioItem item) { outer = that; this.item = item; }

	@Override
	@SuppressWarnings("deprecation")
	public final void onExpanded(ExpandResult info) 
	{
		outer.removeDialog(3);
		outer.dismissLoadingDialog();
		outer.infoTitle = item.title;
		// A null result blanks artist, album and genre, so values left from an earlier track never
		// show.
		if (info != null) { outer.infoArtist = info.artist; outer.infoAlbum = info.album; outer.infoGenre = info.genre; }
		else { outer.infoArtist = ""; outer.infoAlbum = ""; outer.infoGenre = ""; }
		outer.infoComment = ""; outer.infoPath = item.path; outer.updateFavoriteMenuItem(); outer.showingInfo = true;
		outer.updateLastAliveTime();
		outer.showDialog(2);
	}
}
