/*
 * Runnable that removes dialog 3 from the outer object, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.renrilin.covermusicalbumoffline;

import android.widget.Toast;

final class Audio472452ErrorTask implements Runnable
{
	final Audio472452 outer;
	Audio472452ErrorTask(Audio472452 that) { outer = that; }
	
	@Override
	@SuppressWarnings("deprecation")
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
