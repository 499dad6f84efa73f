/*
 * Bridges a MoPubInterstitial to the SDK's interstitial adapter contract. The adapter registers
 * itself as MoPub's listener and turns load, failure, show, click and dismiss callbacks into the
 * matching mediationListener calls. A single isDestroyed flag, set by invalidateAd, blocks loadAd,
 * interruptLoadAd and every callback once the ad is invalidated. invalidateAd also detaches the
 * listener, destroys the MoPub object and nulls it, so showAd does nothing afterwards.
 */
package com.privito.sdk.mediation.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.MediationLogger;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

class MopubInterstitialMediationAdapter implements InterstitialMediationAdapter,
        MoPubInterstitial.InterstitialAdListener {

    @NonNull
    private final InterstitialMediationListener mediationListener;

    @Nullable
    private MoPubInterstitial mopubInterstitial;

    /**
     * Never reset to false, so once invalidated the adapter stays inert and a new adapter is
     * needed for another load.
     */
    private boolean isDestroyed;

    MopubInterstitialMediationAdapter(@NonNull Args args, @NonNull Activity activity,
                                      @NonNull InterstitialMediationListener mediationListener) {
        this.mediationListener = mediationListener;
        this.mopubInterstitial = new MoPubInterstitial(activity, args.adUnitId);
        this.mopubInterstitial.setInterstitialAdListener(this);
    }

    /**
     * Does not call setInterstitialAdListener on mopubAd, so MoPub events reach this adapter only
     * when a test invokes the callbacks directly.
     */
    @VisibleForTesting
    MopubInterstitialMediationAdapter(@NonNull InterstitialMediationListener mediationListener,
                                      @NonNull MediationLogger mediationLogger,
                                      @NonNull MoPubInterstitial mopubAd) {
        this.mopubInterstitial = mopubAd;
        this.mediationListener = mediationListener;
    }

    @Override
    public void onActivityResumed() { }

    @Override
    public void onActivityPaused() { }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
        if (mopubInterstitial != null) mopubInterstitial.destroy();
    }

    @Override
    public void loadAd() {
        if (isDestroyed) return;
        // onStartLoad is reported before load() is requested, so the listener hears of the start
        // before any MoPub result callback.
        mediationListener.onStartLoad();
        if (mopubInterstitial != null) mopubInterstitial.load();
    }

    @Override
    public void interruptLoadAd() {
        if (isDestroyed) return;
        // Invalidating first sets isDestroyed and detaches the MoPub listener, so a late load
        // result cannot follow the ERROR reported here.
        invalidateAd();
        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    public void showAd() {
        // If the ad is not ready, or has already been invalidated, the call does nothing and
        // reports nothing.
        if (mopubInterstitial != null && mopubInterstitial.isReady()) {
            mopubInterstitial.show();
        }
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
        if (mopubInterstitial != null) {
            mopubInterstitial.setInterstitialAdListener(null);
            mopubInterstitial.destroy();
            mopubInterstitial = null;
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        if (isDestroyed) return;
        mediationListener.onBannerLoaded();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        if (isDestroyed) return;
        // Invalidation happens before the listener is told of the failure, so the adapter is
        // already inert when the listener reacts.
        invalidateAd();

        // NETWORK_NO_FILL and VIDEO_NOT_AVAILABLE are reported as EMPTY (no ad to serve); every
        // other MoPub error code is reported as ERROR.
        switch (errorCode) {
            case NETWORK_NO_FILL:
            case VIDEO_NOT_AVAILABLE: mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                break;
            default: mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        if (isDestroyed) return;
        mediationListener.onBannerShow();
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        if (isDestroyed) return;
        mediationListener.onBannerClicked();
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        if (isDestroyed) return;
        mediationListener.onBannerClose();
    }
}
