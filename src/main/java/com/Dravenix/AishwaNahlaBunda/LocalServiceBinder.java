/*
 * Gives an in-process client the service through a weak reference, which reads as null once the
 * service has been collected.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service in the same process. The reference is weak so a binder kept by
 * the system does not keep a destroyed service alive.
 */
public class LocalServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
