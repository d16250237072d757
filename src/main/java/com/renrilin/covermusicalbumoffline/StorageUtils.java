/*
 * True only for external storage mounted read-write; MEDIA_MOUNTED_READ_ONLY and the unmounted
 * states give false.
 */
package com.renrilin.covermusicalbumoffline;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
