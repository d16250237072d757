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
        // Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
