/*
 * getService returns the instance given at construction, typed as T, so a client bound in-process
 * calls the service directly.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.os.Binder;

/**
 * The binder a service returns from onBind: it hands the service itself to whoever binds.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder ( T service ) {
        this.service = service;
    }

    public T getService () {
        return service;
    }
}
