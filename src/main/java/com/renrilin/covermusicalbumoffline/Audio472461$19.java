package com.renrilin.covermusicalbumoffline;

import android.widget.Toast;

final class Audio472461$19 implements Runnable
{
	final /* synthetic */ Audio472461 audio;

	Audio472461$19(Audio472461 audio)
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
