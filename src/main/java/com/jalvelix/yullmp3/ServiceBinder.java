package com.jalvelix.yullmp3;

import android.os.Binder;

/**
 * A Binder that hands a bound client the service it wraps.
 *
 * @param <T> The type of the service
 */
public class ServiceBinder<T> extends Binder {

    /* The service handed to bound clients */
    private final T service;

    /**
     * Wraps the service.
     *
     * @param service The service bound clients receive.
     */
    public ServiceBinder(T service) {

        // Store the service
        this.service = service;
    }

    /**
     * Retrieve the service
     *
     * @return The service wrapped by this binder.
     */
    public T getService() {

        // Return the wrapped service
        return service;
    }
}
