/*
 * Wraps a service in a Binder, so a client in the same process can reach the service object
 * itself.
 */
package com.mivorio.dev230101.app298731;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service. Clients take the service from serviceRef; the reference is weak so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // serviceRef.get() returns null once the service has been garbage collected.
        serviceRef = new WeakReference<T>(service);
    }
}
