package com.mivorio.dev876742.app999136;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a local client: it holds the service, weakly, so a bound screen can call it
 * directly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
