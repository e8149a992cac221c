/*
 * Generic Binder that carries a service reference for same-process clients; getService returns it
 * unchanged.
 */
package com.brivinex.ro9yatatfal;

import android.os.Binder;

/**
 * What onBind returns: a client bound in the same process gets the service from it.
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
