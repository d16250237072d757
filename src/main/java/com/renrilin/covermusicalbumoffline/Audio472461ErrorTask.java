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
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
