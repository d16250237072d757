/*
 * Posted when reading tags throws. It removes dialog 3 and toasts the failure, and the track
 * fields stay as they were.
 */
package com.renrilin.covermusicalbumoffline;

import android.widget.Toast;

final class Audio472461ErrorTask implements Runnable
{
	final Audio472461 audio;

	Audio472461ErrorTask(Audio472461 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
