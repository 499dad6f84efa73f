/*
 * Wires the interstitial adapter to a Chartboost delegate. The production constructor builds the
 * delegate from the parsed args. It hands that delegate, the listener and the logger to the shared
 * base adapter, which starts the SDK. The delegate adds no behaviour, so every callback uses the
 * base filtering by location, destroyed flag and recorded impression.
 */
package com.privito.sdk.mediation.chartboost;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;

class ChartboostInterstitialMediationAdapter extends ChartboostMediationAdapter {

    ChartboostInterstitialMediationAdapter(@NonNull final Activity activity,
                                           @NonNull final Args args,
                                           @NonNull final InterstitialMediationListener mediationListener,
                                           @NonNull final MediationLogger mediationLogger) throws InvalidConfigurationException {
        // The delegate and the base adapter get the same listener and logger, so SDK callbacks and
        // direct load results reach one listener. The base constructor can throw
        // InvalidConfigurationException when the credentials do not match the running SDK.
        super(activity, args, new InterstitialChartboostDelegate(args.location, mediationListener, mediationLogger), mediationListener, mediationLogger);
    }

    @VisibleForTesting
    ChartboostInterstitialMediationAdapter(@NonNull final Activity activity,
                                           @NonNull final InterstitialChartboostDelegate interstitialChartboostDelegate,
                                           @NonNull final InterstitialMediationListener mediationListener,
                                           @NonNull final String location) {
        // Skips SDK startup and configuration entirely, so an injected delegate can be exercised
        // without calling Chartboost.
        super(activity, interstitialChartboostDelegate, mediationListener, location);
    }

    @VisibleForTesting
    static class InterstitialChartboostDelegate extends ChartboostMediationAdapter.BaseChartboostDelegate {

        @VisibleForTesting
        InterstitialChartboostDelegate(@NonNull final String location,
                                       @NonNull final InterstitialMediationListener listener,
                                       @NonNull final MediationLogger logger) {
            // Location, listener and logger are simply stored by the base delegate.
            super(location, listener, logger);
        }

    }

}
