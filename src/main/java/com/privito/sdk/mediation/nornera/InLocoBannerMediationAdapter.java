/*
 * Shows a banner from the network SDK inside a host ViewGroup and reports its outcome to the
 * mediation layer. The constructor creates the AdView, picks its type from the banner size and
 * attaches an inner listener. loadAd sends a request built from Args, and the listener reports at
 * most one load result, on success replacing the host's children with the AdView. Activity
 * lifecycle calls are forwarded to the AdView, and invalidateAd detaches the listener so later SDK
 * callbacks no longer reach the mediation listener.
 */
package com.privito.sdk.mediation.nornera;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.view.ViewGroup;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.MediationLogger;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.AdView;
import com.nornera.android.ads.AdViewListener;

class InLocoBannerMediationAdapter extends NorneRaMediationAdapter implements BannerMediationAdapter {
    @NonNull @VisibleForTesting final AdView adView;
    @NonNull private final ViewGroup viewGroup;
    @NonNull private final BannerMediationListener mediationListener;
    @NonNull @VisibleForTesting final InLocoAdViewListener adListener;
    @NonNull private final Args args;

    InLocoBannerMediationAdapter(@NonNull ViewGroup viewGroup, @NonNull BannerSize bannerSize, @NonNull Args args,
                                 @NonNull BannerMediationListener mediationListener, @NonNull MediationLogger mediationLogger) {
        super(viewGroup.getContext(), mediationLogger);
        this.mediationListener = mediationListener;
        this.args = args;
        this.viewGroup = viewGroup;
        this.adListener = new InLocoAdViewListener();
        this.adView = new AdView(viewGroup.getContext());
        this.adView.setType(getAdType(bannerSize));
        // Loading on attach is turned off so that the request is sent only from loadAd, carrying
        // the targeting built by Args.
        this.adView.setLoadOnAttach(false);
        this.adView.setAdListener(this.adListener);
    }

    private static AdType getAdType(@NonNull BannerSize bannerSize) {
        // Only the 728x90 size maps to the tablet type; every other BannerSize value falls back to
        // the small banner.
        return bannerSize == BannerSize.BANNER_SIZE_728x90 ? AdType.DISPLAY_BANNER_TABLET : AdType.DISPLAY_BANNER_SMALL;
    }

    @Override
    public void onActivityResumed() {
        this.adView.resume();
    }

    @Override
    public void onActivityPaused() {
        this.adView.pause(false);
    }

    @Override
    public void onActivityDestroyed() {
        this.adView.destroy();
    }

    @Override
    public void loadAd() {
        this.adView.loadAd(this.args.buildAdRequest());
    }

    @Override
    public void interruptLoadAd() {
        // The listener is detached first so that a late SDK callback cannot report a second
        // outcome after the ERROR sent here.
        invalidateAd();
        this.mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    public void registerImpression() {
        // The impression comes from the mediation layer calling this method, not from an SDK
        // callback.
        this.mediationListener.onBannerShow();
    }

    @Override
    public void invalidateAd() {
        this.adView.setAdListener(null);
    }

    private class InLocoAdViewListener extends AdViewListener {
        /**
         * Set by the first ready or error callback, so the mediation listener gets at most one
         * load result from this adapter.
         */
        private boolean eventRegistered;

        @Override
        public void onAdViewReady(@NonNull AdView adView) {
            if (!this.eventRegistered) {
                this.eventRegistered = true;
                // onBannerLoaded is sent before the view is inserted; removeAllViews clears
                // whatever the host held, leaving the AdView as its only child.
                InLocoBannerMediationAdapter.this.mediationListener.onBannerLoaded();
                InLocoBannerMediationAdapter.this.viewGroup.removeAllViews();
                InLocoBannerMediationAdapter.this.viewGroup.addView(InLocoBannerMediationAdapter.this.adView);
            }
        }

        @Override
        public void onAdError(@NonNull AdView adView, @NonNull AdError adError) {
            if (InLocoBannerMediationAdapter.this.adView == adView && !this.eventRegistered) {
                this.eventRegistered = true;
                // NO_FILL is reported as EMPTY; every other SDK error counts as ERROR.
                switch (adError) {
                    case NO_FILL:
                        InLocoBannerMediationAdapter.this.mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                        break;
                    default:
                        InLocoBannerMediationAdapter.this.mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                        break;
                }
            }
        }

        @Override
        public void onAdLeftApplication(@NonNull AdView adView) {
            // Leaving the application is passed on as a click; it is not guarded by
            // eventRegistered, so each occurrence is reported.
            InLocoBannerMediationAdapter.this.mediationListener.onBannerClicked();
        }
    }
}
