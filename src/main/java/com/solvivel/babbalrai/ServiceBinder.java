package com.solvivel.babbalrai;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by a local service, through which a bound client reaches the service itself.
 * The reference is weak, so a binder a client still holds does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected; check the result before each use.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
