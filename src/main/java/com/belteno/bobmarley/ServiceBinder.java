/*
 * Wraps a service object in a Binder so a client in the same process can cast the binder and call
 * the service directly.
 */
package com.belteno.bobmarley;

import android.os.Binder;

/**
 * The binder a service returns from onBind. A bound client in the same process takes the service
 * itself from it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(final T boundService) {
        service = boundService;
    }

    public T getService() {
        return service;
    }
}
