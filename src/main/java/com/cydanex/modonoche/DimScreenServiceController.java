package com.cydanex.modonoche;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

/**
 * Wraps binding and starting of DimScreenService; the binder field is set and cleared by
 * DimScreenServiceConnection, and cleared on unbind.
 */
public class DimScreenServiceController {

    private static final String LOG_TAG = "ServiceController";

    private final ServiceConnection serviceConnection = new DimScreenServiceConnection(this);
    private final Context context;
    private final Intent serviceIntent;

    DimScreenService.DimScreenBinder serviceBinder;
    DimScreenService.DimScreenChangedListener dimScreenChangedListener;
    private boolean bound;

    public DimScreenServiceController(Context context) {
        this.context = context;
        this.serviceIntent = new Intent(context, DimScreenService.class);
    }

    public void bindService() {
        Log.d(LOG_TAG, "Binding service");
        // Flags 0 binds without auto-creating the service, so the binder only arrives once the
        // service is started separately.
        bound = context.bindService(serviceIntent, serviceConnection, 0);
    }

    public void unbindService() {
        Log.d(LOG_TAG, "Unbinding service");
        // Skipped only when no binding was made; a binding whose binder never arrived is given
        // back too.
        if (!bound) {
            Log.d(LOG_TAG, "Service wasn't bound, skipping.");
            return;
        }

        bound = false;
        serviceBinder = null;
        context.unbindService(serviceConnection);
    }

    public void startService() {
        Log.d(LOG_TAG, "Starting service");
        context.startService(serviceIntent);
    }

    public void stopService() {
        Log.d(LOG_TAG, "Stopping service");
        context.stopService(serviceIntent);
    }

    public boolean isServiceRunning() {
        // Reflects only whether a binder is held, not whether the service process exists.
        return serviceBinder != null;
    }

    public boolean isDimming() {
        // The binder check comes first so the binder is never dereferenced while null.
        return isServiceRunning() && serviceBinder.isDimming();
    }

    /***
     * Sets the listener that each binder this controller receives reports to.
     */
    public void setDimScreenChangedListener(DimScreenService.DimScreenChangedListener listener) {
        this.dimScreenChangedListener = listener;
    }

    /***
     * Gets the {@link DimScreenService.DimScreenBinder} interface with which we can query the
     * state of the service.
     *
     * @return The binder interface or null if the service is not in binded mode.
     */
    public DimScreenService.DimScreenBinder getServiceBinder() {
        return this.serviceBinder;
    }
}
