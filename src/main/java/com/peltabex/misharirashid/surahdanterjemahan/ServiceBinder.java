/*
 * Holds the service only weakly, so the binder doesn't keep it alive; serviceReference.get()
 * returns null once the service has been collected.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; callers in the same process read the service
 * through {@link #serviceReference}.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
