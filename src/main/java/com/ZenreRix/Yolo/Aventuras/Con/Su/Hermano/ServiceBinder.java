package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.os.Binder;

/**
 * Hands a bound client the service itself; the client runs in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Clients cast the IBinder they receive to ServiceBinder to reach this.
     */
    public T getService() {
        return this.service;
    }
}
