package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the services' onBind. Clients read the service instance through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
