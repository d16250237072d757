/*
 * Posted when reading tags throws. It removes dialog 3 and shows a toast, leaving showingTrackInfo
 * and the info fields unchanged.
 */
package com.renrilin.covermusicalbumoffline;

import android.widget.Toast;

final class Audio472459ErrorTask
        implements Runnable {

    final Audio472459 audio;

    Audio472459ErrorTask(Audio472459 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
