/*
 * Base for Facebook ad adapters. It forwards Facebook AdListener callbacks to a MediationListener.
 * The isDestroyed flag is set by invalidateAd and never cleared, and once set every later load
 * request or callback is dropped, which makes an instance single-use. The main constructor also
 * records the mediation service name and each test device id with Facebook's AdSettings. The
 * test-only constructor skips both.
 */
package com.belbelix.sdk.mediation.facebook;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationListener;
import com.belbelix.sdk.mediation.MediationLogger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;

public abstract class FacebookMediationAdapter<Listener extends MediationListener>
        implements MediationAdapter, AdListener {

    /**
     * Only invalidateAd writes this, and only ever sets it to true. Once set, every listener call
     * in this class is suppressed.
     */
    public boolean isDestroyed;
    @NonNull
    public final Listener mediationListener;
    @NonNull
    public final MediationLogger mediationLogger;

    public FacebookMediationAdapter(@NonNull final Args args,
                                    @NonNull final Listener mediationListener,
                                    @NonNull final MediationLogger mediationLogger) {
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;

        AdSettings.setMediationService("Belbelix");

        // Each id from Args is registered in turn, including the emulator and hashed ids that
        // buildArgs adds in test mode.
        for (String id : args.testDeviceIds) {
            AdSettings.addTestDevice(id);
        }
    }

    @VisibleForTesting
    public FacebookMediationAdapter(
            @NonNull final Listener mediationListener,
            @NonNull final MediationLogger mediationLogger
    ) {
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
    }

    @Override
    public void onActivityResumed() {
        // no-op
    }

    @Override
    public void onActivityPaused() {
        // no-op
    }

    @Override
    @CallSuper
    public void onActivityDestroyed() {
        // Destroying the activity invalidates the ad, so callbacks Facebook delivers afterwards
        // reach no listener.
        invalidateAd();
    }

    @CallSuper
    @Override
    public void loadAd() {
        if (!isDestroyed) {
            mediationListener.onStartLoad();
        }
    }

    @CallSuper
    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            // Invalidation happens before the failure is reported, so a Facebook callback arriving
            // after the interrupt is ignored. The listener therefore hears about this load only
            // once.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @CallSuper
    @Override
    public void invalidateAd() {
        isDestroyed = true;
    }

    @CallSuper
    @Override
    public void onError(final Ad ad, final AdError adError) {
        if (!isDestroyed) {
            invalidateAd();

            // Only NO_FILL_ERROR_CODE maps to EMPTY. Every other code, such as a network or
            // internal error, becomes ERROR.
            switch (adError.getErrorCode()) {
                case AdError.NO_FILL_ERROR_CODE:
                    mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                    break;
                default:
                    mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                    break;
            }
        }
    }

    @Override
    public void onAdLoaded(final Ad ad) {
        if (!isDestroyed) {
            // Reports onBannerLoaded whatever the ad format. Unlike most methods here it is not
            // marked @CallSuper, so subclasses may replace it outright.
            mediationListener.onBannerLoaded();
        }
    }

    @CallSuper
    @Override
    public void onAdClicked(final Ad ad) {
        if (!isDestroyed) {
            // Clicks are forwarded only while the adapter is live. A click after invalidation is
            // dropped.
            mediationListener.onBannerClicked();
        }
    }
}
