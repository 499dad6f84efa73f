/*
 * Interstitial form of the NativeX adapter. Session handling, loading, showing and event mapping
 * are all inherited, and a VIDEO_COMPLETED event reaches notifyOnVideoComplete, which does nothing
 * here.
 */
package com.privito.sdk.mediation.nativex;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;

import java.util.Map;

class InterstitialNativeXMediationAdapter extends NativeXMediationAdapter<InterstitialMediationListener> {

    InterstitialNativeXMediationAdapter(@NonNull Activity activity,
                                        @NonNull Map<String, String> settings,
                                        @NonNull InterstitialMediationListener mediationListener,
                                        @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        // Parses app_id and placement from settings, throwing when either is empty, and starts a
        // NativeX session.
        super(activity, settings, mediationListener, mediationLogger);
    }

    InterstitialNativeXMediationAdapter(@NonNull Activity activity,
                                        @NonNull InterstitialMediationListener mediationListener,
                                        @NonNull MediationLogger mediationLogger,
                                        @NonNull String appId, @NonNull String placement) {
        // Takes the values as given and requests no session; one is requested later only through
        // onActivityResumed.
        super(activity, mediationListener, mediationLogger, appId, placement);
    }

    /**
     * Intentionally empty: interstitials do not forward video completion to their listener.
     */
    @Override
    void notifyOnVideoComplete() {}
}
