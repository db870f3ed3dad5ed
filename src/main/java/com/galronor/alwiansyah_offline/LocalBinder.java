package com.galronor.alwiansyah_offline;

import android.os.Binder;

/**
 * What onBind gives a client in this process: the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Works only for clients in the service's own process.
     */
    public T getService() {
        return service;
    }
}
