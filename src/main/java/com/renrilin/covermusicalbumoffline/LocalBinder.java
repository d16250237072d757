/*
 * Hands a bound client in the same process the service object it was built with.
 */
package com.renrilin.covermusicalbumoffline;

import android.os.Binder;

public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
