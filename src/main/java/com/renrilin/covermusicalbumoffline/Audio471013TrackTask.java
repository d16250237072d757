package com.renrilin.covermusicalbumoffline;

final class Audio471013TrackTask implements Runnable
{
	final Audio471013 outer; final AudioItem item;
	Audio471013TrackTask(Audio471013 that, AudioItem item) { outer = that; this.item = item; }
	
	@Override
	@SuppressWarnings("deprecation")
	public final void run()
	{
		// Dialog 3 is removed first, then dialog 2 is shown with only the title and path.
		outer.removeDialog(3);
		Audio471013.access$5300(outer);
		Audio471013.access$5500(outer);
		outer.infoTitle = item.title; outer.infoArtist = ""; outer.infoAlbum = ""; outer.infoGenre = ""; outer.infoComment = ""; 
		outer.infoPath = item.path; Audio471013.access$5100(outer); outer.showingInfo = true;
		outer.showDialog(2);
	}
}
