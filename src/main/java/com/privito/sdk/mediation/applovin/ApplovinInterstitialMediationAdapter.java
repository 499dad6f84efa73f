/*
 * Connects the AppLovin interstitial ad service to the mediation interstitial interfaces. The base
 * class checks the sdk key, then this constructor checks the placement and creates a dialog that
 * reports displays to TrackImpressions and clicks to the adapter. loadAd asks the ad service for
 * the next interstitial, with the adapter as load listener. adReceived stores the ad and reports
 * it loaded, and only after that can showAd render it with the placement. invalidateAd sets the
 * shared destroyed flag and copies it into TrackImpressions, which silences every later callback.
 * Nothing shown here clears that flag, so an invalidated adapter stays inert.
 */
package com.privito.sdk.mediation.applovin;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import java.util.Map;

class ApplovinInterstitialMediationAdapter extends BaseApplovinMediationAdapter<InterstitialMediationListener>
        implements InterstitialMediationAdapter, AppLovinAdClickListener, AppLovinAdLoadListener {

    /**
     * Server-parameter key whose value is passed to showAndRender as the placement when the ad is
     * shown.
     */
    @NonNull
    @VisibleForTesting
    private static final String PLACEMENT = "placement";

    /**
     * Null when AppLovinInterstitialAd.create returns null or when the test constructor is used,
     * and in both cases showAd does nothing.
     */
    @Nullable
    private final AppLovinInterstitialAdDialog adDialog;
    /**
     * Gets display callbacks from the dialog and keeps its own destroyed flag, so invalidateAd has
     * to set that flag too.
     */
    @NonNull
    private final TrackImpressions trackImpressions;
    @NonNull
    private final String placement;
    /**
     * Set by adReceived, and adClicked compares it by identity with the clicked ad.
     */
    @Nullable
    private AppLovinAd currentAd;

    ApplovinInterstitialMediationAdapter(@NonNull Activity activity,
                                         @NonNull Map<String, String> adRequestData,
                                         @NonNull InterstitialMediationListener mediationListener,
                                         @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        // The base constructor checks sdkKey first, so a request missing both keys fails on the
        // sdk key.
        super(activity, adRequestData, mediationListener, mediationLogger);
        this.placement = adRequestData.get(PLACEMENT);
        // TextUtils.isEmpty is true for both null and "", so a missing key gives the message
        // "Illegal parameter value placement=[null]!".
        if (TextUtils.isEmpty(placement)) {
            throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]!", PLACEMENT, placement));
        }

        trackImpressions = new TrackImpressions(mediationListener);
        adDialog = AppLovinInterstitialAd.create(sdk, activity);
        // Listeners are attached only when create returns a dialog.
        if (adDialog != null) {
            adDialog.setAdDisplayListener(trackImpressions);
            adDialog.setAdClickListener(this);
        }
    }

    /**
     * Test constructor that skips key checks, sets an empty placement and no dialog, and supplies
     * the ad directly.
     */
    @VisibleForTesting
    ApplovinInterstitialMediationAdapter(@NonNull InterstitialMediationListener mediationListener,
                                         @NonNull MediationLogger mediationLogger,
                                         @NonNull AppLovinSdk sdk,
                                         @NonNull TrackImpressions trackImpressions,
                                         @NonNull AppLovinAd currentAd) {
        super(mediationListener, mediationLogger, sdk);
        this.placement = "";
        this.trackImpressions = trackImpressions;
        this.adDialog = null;
        this.currentAd = currentAd;
    }

    @Override
    public void onActivityResumed() {
    }

    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    public void loadAd() {
        if (!isDestroyed) {
            // Registers this adapter as the load listener, so the result arrives in adReceived or
            // failedToReceiveAd.
            sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
            mediationListener.onStartLoad();
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            // The adapter is marked destroyed before the failure is reported, so callbacks from
            // the request still in flight are ignored.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void showAd() {
        // Does nothing until an ad has been received and a dialog exists.
        if (currentAd != null && adDialog != null) {
            adDialog.showAndRender(currentAd, placement);
        }
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
        // Without this, the dialog's show and close callbacks would still reach the listener after
        // invalidation.
        trackImpressions.isDestroyed = true;
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        if (!isDestroyed) {
            currentAd = appLovinAd;
            // onBannerLoaded is reported only for a non-null ad.
            if (currentAd != null) {
                mediationListener.onBannerLoaded();
            }
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        if (!isDestroyed) {
            invalidateAd();
            // The error code is mapped through getResponseStatus, so 204 reports EMPTY and other
            // codes report ERROR.
            mediationListener.onFailedToLoad(getResponseStatus(errorCode));
        }
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        // Clicks on any ad other than the one stored in currentAd are ignored.
        if (!isDestroyed && currentAd == appLovinAd) {
            mediationListener.onBannerClicked();
        }
    }

    /**
     * Turns AppLovin display and hide events into onBannerShow and onBannerClose, as long as its
     * own flag is not set.
     */
    @VisibleForTesting
    static class TrackImpressions implements AppLovinAdDisplayListener {

        @NonNull
        private final InterstitialMediationListener mediationListener;
        private boolean isDestroyed;

        @VisibleForTesting
        TrackImpressions(@NonNull InterstitialMediationListener mediationListener) {
            this.mediationListener = mediationListener;
        }

        @Override
        public void adDisplayed(@NonNull AppLovinAd appLovinAd) {
            if (!isDestroyed) {
                mediationListener.onBannerShow();
            }
        }

        @Override
        public void adHidden(@NonNull AppLovinAd appLovinAd) {
            if (!isDestroyed) {
                mediationListener.onBannerClose();
            }
        }
    }

}
