/*
 * Static helpers that ask the package manager and the connectivity service again on every call;
 * nothing is cached.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * What the SDK reads about the app and the device at the moment it asks.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    @Nullable
    public static String getAppVersion(@NonNull final Context context) {
        // If the package manager does not know this package, the version is null.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @NonNull
    public static ConnectionType getConnectionType(@NonNull final Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service, no active network and a network that is not connected
        // all count as NONE.
        final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return ConnectionType.NONE;
        }
        // Ethernet counts as WIFI, mobile data as MOBILE, and any other connected network type as
        // OTHER.
        switch (network.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.MOBILE;
            default:
                return ConnectionType.OTHER;
        }
    }

    /**
     * NONE means no connected network at the moment of the call.
     */
    public enum ConnectionType {
        NONE,
        WIFI,
        MOBILE,
        OTHER
    }
}
