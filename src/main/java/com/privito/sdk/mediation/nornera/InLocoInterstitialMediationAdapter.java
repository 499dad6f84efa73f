/*
 * Loads and shows a full-screen ad from the network SDK and turns its callbacks into mediation
 * events. The constructor creates the InterstitialAd and registers an inner listener; loadAd sends
 * a request built from Args, showAd displays the ad, and invalidateAd removes the listener. The
 * listener ignores callbacks for any other ad instance and reports at most one load result, while
 * open, close and leave-application events are passed on every time. Activity lifecycle calls need
 * no handling here and do nothing.
 */
package com.privito.sdk.mediation.nornera;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.MediationLogger;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.interstitial.InterstitialAd;
import com.nornera.android.ads.interstitial.InterstitialAdListener;

class InLocoInterstitialMediationAdapter extends NorneRaMediationAdapter implements InterstitialMediationAdapter {
    @NonNull private final InterstitialAd interstitialAd;
    @NonNull private final InterstitialMediationListener mediationListener;
    @NonNull @VisibleForTesting final InLocoInterstitialAdListener adListener;
    @NonNull private final Args args;

    InLocoInterstitialMediationAdapter(@NonNull Context context, @NonNull Args args,
                                       @NonNull InterstitialMediationListener mediationListener, @NonNull MediationLogger logger) {
        super(context, logger);
        this.mediationListener = mediationListener;
        this.args = args;
        this.adListener = new InLocoInterstitialAdListener();
        this.interstitialAd = new InterstitialAd(context);
        this.interstitialAd.setInterstitialAdListener(this.adListener);
    }

    @Override
    public void onActivityResumed() {
    }

    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onActivityDestroyed() {
    }

    @Override
    public void loadAd() {
        this.interstitialAd.loadAd(this.args.buildAdRequest());
    }

    @Override
    public void interruptLoadAd() {
        // The listener is removed before reporting so that a late ready or error callback cannot
        // add a second load result after this ERROR.
        invalidateAd();
        this.mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    public void showAd() {
        // Nothing here checks that a load finished; the caller is expected to call this only after
        // onBannerLoaded was reported.
        this.interstitialAd.show();
    }

    @Override
    public void invalidateAd() {
        this.interstitialAd.setInterstitialAdListener(null);
    }

    @VisibleForTesting
    InterstitialAd getInLocoInterstitialAd() {
        return this.interstitialAd;
    }

    private class InLocoInterstitialAdListener extends InterstitialAdListener {
        /**
         * Set by the first ready or error callback for this ad, so only one load result ever
         * reaches the mediation listener.
         */
        private boolean eventRegistered;

        @Override
        public void onAdReady(@Nullable InterstitialAd ad) {
            // The identity check drops callbacks for any other InterstitialAd instance, and a null
            // ad never matches.
            if (!this.eventRegistered && InLocoInterstitialMediationAdapter.this.interstitialAd == ad) {
                this.eventRegistered = true;
                InLocoInterstitialMediationAdapter.this.mediationListener.onBannerLoaded();
            }
        }

        @Override
        public void onAdError(@Nullable InterstitialAd ad, @Nullable AdError error) {
            if (!this.eventRegistered && InLocoInterstitialMediationAdapter.this.interstitialAd == ad) {
                this.eventRegistered = true;
                // NO_FILL is reported as EMPTY; any other error, including null, is reported as
                // ERROR.
                if (error == AdError.NO_FILL) {
                    InLocoInterstitialMediationAdapter.this.mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                } else {
                    InLocoInterstitialMediationAdapter.this.mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                }
            }
        }

        @Override
        public void onAdOpened(@Nullable InterstitialAd ad) {
            if (InLocoInterstitialMediationAdapter.this.interstitialAd == ad) {
                // Opening the ad is reported through onBannerShow, the same callback the banner
                // adapter uses for impressions.
                InLocoInterstitialMediationAdapter.this.mediationListener.onBannerShow();
            }
        }

        @Override
        public void onAdClosed(@Nullable InterstitialAd ad) {
            if (InLocoInterstitialMediationAdapter.this.interstitialAd == ad) {
                // Closing is forwarded on every call for this ad, independent of the load flag.
                InLocoInterstitialMediationAdapter.this.mediationListener.onBannerClose();
            }
        }

        @Override
        public void onAdLeftApplication(@Nullable InterstitialAd ad) {
            if (InLocoInterstitialMediationAdapter.this.interstitialAd == ad) {
                // Leaving the application is passed on as a click each time it happens.
                InLocoInterstitialMediationAdapter.this.mediationListener.onBannerClicked();
            }
        }
    }
}
