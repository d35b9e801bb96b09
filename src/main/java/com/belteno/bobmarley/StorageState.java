/*
 * A static check only: MEDIA_MOUNTED means readable and writable, so read-only storage counts as
 * unavailable.
 */
package com.belteno.bobmarley;

import android.os.Environment;

/**
 * This tells whether the external storage that holds the cache folder can be used.
 */
final class StorageState {

    private StorageState() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
