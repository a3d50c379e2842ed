/*
 * The service is held by a weak reference, so holding the binder does not keep the service
 * reachable; get() then returns null.
 */
package com.ixviRex.myapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its clients in the same process. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
