/*
 * Receives the bind callbacks for DimScreenService and writes the binder into the owning
 * controller's package-visible serviceBinder field, which the controller reads to report whether
 * the service is running and dimming.
 */
package com.cydanex.modonoche;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class DimScreenServiceConnection implements ServiceConnection {

    private static final String LOG_TAG = "ServiceConnection";

    final DimScreenServiceController controller;

    DimScreenServiceConnection(DimScreenServiceController controller) {
        this.controller = controller;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d(LOG_TAG, "Connected");
        // Only a DimScreenBinder is stored; a null or foreign binder is just logged and leaves the
        // field unchanged.
        if (binder instanceof DimScreenService.DimScreenBinder) {
            this.controller.serviceBinder = (DimScreenService.DimScreenBinder) binder;
            Log.d(LOG_TAG, "Binder is valid");
            // A listener set before the connection arrived is attached now and notified once, so
            // it can react to the state at connection time.
            if (controller.dimScreenChangedListener != null) {
                controller.serviceBinder.setDimScreenChangedListener(controller.dimScreenChangedListener);
                controller.dimScreenChangedListener.onDimScreenChanged();
            }
        } else if (binder == null) {
            Log.w(LOG_TAG, "Binder was null");
        } else {
            Log.w(LOG_TAG, String.format("Binder not valid, type found: [%s]", binder.getClass()));
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(LOG_TAG, "Disconnected");
        // Clearing the binder makes the controller report the service as not running.
        controller.serviceBinder = null;
    }
}
