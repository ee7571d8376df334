package com.melrovik.accd;

import android.os.Binder;

// ServiceBinder hands a bound client the service it was bound to
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
