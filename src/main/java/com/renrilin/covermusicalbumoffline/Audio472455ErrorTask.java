/*
 * Posted to the main thread when reading tags throws. The track fields keep the previous track's
 * values.
 */
package com.renrilin.covermusicalbumoffline;

import android.widget.Toast;

/**
 * Failure path: clears dialog 3 and shows a message.
 */
final class Audio472455ErrorTask implements Runnable {
	final Audio472455 audio;

	Audio472455ErrorTask(final Audio472455 audio) {
		this.audio = audio;
	}//c'tor

	@Override
	public final void run() {
		// Unlike the success paths, loaded is left unchanged here.
		audio.removeDialog(3);
		// The toast uses the activity as its context.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
