package com.app.tonosdellamada;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself; the services run in the app's process.
 */
final class ServiceBinder extends Binder {
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    /**
     * Clients cast the result to the concrete service class they bound.
     */
    Service getService() {
        return service;
    }
}
