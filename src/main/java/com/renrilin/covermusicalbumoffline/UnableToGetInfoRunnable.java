/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * Audio472457 object as the context.
 */
package com.renrilin.covermusicalbumoffline;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio472457 outer;

    UnableToGetInfoRunnable(Audio472457 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
