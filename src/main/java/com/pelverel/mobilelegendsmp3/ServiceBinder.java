package com.pelverel.mobilelegendsmp3;

import android.os.Binder;

/**
 * Hands a bound service back to the caller in the same process.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
