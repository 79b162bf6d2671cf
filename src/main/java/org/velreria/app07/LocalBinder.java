package org.velreria.app07;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a local service returns from onBind: clients in the same process get the service
 * itself through getService().
 */
public class LocalBinder<T extends Service> extends Binder {
    private final T mService;

    public LocalBinder(T service) {
        mService = service;
    }

    public T getService() {
        return mService;
    }
}
