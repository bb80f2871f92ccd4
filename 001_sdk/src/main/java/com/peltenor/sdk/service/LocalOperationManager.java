/*
 * Base for in-process service listeners: each instance registers itself with the service under its
 * runtime class name when constructed, and close() removes that registration. A null service skips
 * both steps.
 */
package com.peltenor.sdk.service;

public abstract class LocalOperationManager implements IPeltenorSDKServiceCallback {
    public final String APP_CLASS_NAME = getClass().getName();

    protected final PeltenorSDKService service;

    public LocalOperationManager(PeltenorSDKService service) {
        this.service = service;
        if(this.service != null)
            this.service.registerLocalCallback(APP_CLASS_NAME, this);
    }

    public void close() {
        if(service != null)
            service.unregisterLocalCallback(APP_CLASS_NAME);
    }
}
