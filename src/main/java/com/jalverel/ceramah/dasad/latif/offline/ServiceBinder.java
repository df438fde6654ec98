package com.jalverel.ceramah.dasad.latif.offline;

import android.os.Binder;

/**
 * Binder handing a local service on to the clients of the same package that bind to it.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Handed over as the object itself, so this only serves clients in the same process.
     */
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
