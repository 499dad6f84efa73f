/*
 * Drives the Chartboost SDK for interstitial ads at one location. The constructor starts and
 * configures the SDK through static settings. loadAd then installs this adapter's delegate and
 * either reports a cached ad at once or asks the SDK to cache one. The delegate forwards SDK
 * callbacks to the listener only for its own location and while not destroyed. invalidateAd sets
 * destroyed flags on both the adapter and the delegate, after which loads do nothing and callbacks
 * are dropped. Because the SDK delegate is static, the adapter that loaded most recently receives
 * the callbacks.
 */
package com.privito.sdk.mediation.chartboost;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;

import com.privito.sdk.Privito;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

abstract class ChartboostMediationAdapter implements InterstitialMediationAdapter {

    @NonNull
    protected final Activity activity;

    @NonNull
    private final BaseChartboostDelegate chartboostDelegate;

    @NonNull
    private final InterstitialMediationListener mediationListener;

    @NonNull
    protected final String location;

    /**
     * Set only by invalidateAd and never cleared, so an adapter cannot load again once
     * invalidated.
     */
    private boolean isDestroyed;


    ChartboostMediationAdapter(@NonNull final Activity activity,
                               @NonNull final Args args,
                               @NonNull final BaseChartboostDelegate chartboostDelegate,
                               @NonNull final InterstitialMediationListener mediationListener,
                               @NonNull final MediationLogger mediationLogger) throws InvalidConfigurationException {
        this.activity = activity;
        this.chartboostDelegate = chartboostDelegate;
        this.mediationListener = mediationListener;
        this.location = args.location;
        // If the SDK reports credentials different from args, ignoring case, construction fails;
        // one process can serve only one Chartboost app ID and signature.
        final ChartboostWrapper chartboost = ChartboostWrapper.startWithAppId(activity, args.appId, args.appSignature);
        if (!chartboost.appId.equalsIgnoreCase(args.appId)) {
            throw new InvalidConfigurationException("Chartboost works only with one app ID.");
        }
        if (!chartboost.appSignature.equalsIgnoreCase(args.appSignature)) {
            throw new InvalidConfigurationException("Chartboost works only with one app signature.");
        }
        // With auto caching off, interstitials are cached only by the explicit cacheInterstitial
        // call in loadAd.
        Chartboost.setAutoCacheAds(false);
        // Debug mode shows all SDK logs; otherwise the SDK logs nothing.
        Chartboost.setLoggingLevel(mediationLogger.isDebugMode() ? CBLogging.Level.ALL : CBLogging.Level.NONE);
        Chartboost.setMediation(Chartboost.CBMediation.CBMediationOther, Privito.sdkVersion());
        // Called after the static settings so the SDK sees them when it starts its lifecycle.
        Chartboost.onCreate(activity);
    }

    @VisibleForTesting
    ChartboostMediationAdapter(@NonNull final Activity activity,
                               @NonNull final BaseChartboostDelegate chartboostDelegate,
                               @NonNull final InterstitialMediationListener mediationListener,
                               @NonNull final String location) {
        // Leaves SDK state untouched; used with an injected delegate.
        this.activity = activity;
        this.chartboostDelegate = chartboostDelegate;
        this.mediationListener = mediationListener;
        this.location = location;
    }

    @UiThread
    @Override
    public void onActivityPaused() {
        Chartboost.onPause(activity);
    }

    @UiThread
    @Override
    public void onActivityResumed() {
        Chartboost.onResume(activity);
    }

    @UiThread
    @Override
    public void onActivityDestroyed() {
        // Invalidates after forwarding, so any later loadAd or SDK callback for this adapter is
        // ignored.
        Chartboost.onDestroy(activity);
        invalidateAd();
    }

    @UiThread
    @Override
    public void loadAd() {
        if (!isDestroyed) {
            // Chartboost holds one static delegate, so it is set on every load to replace any
            // delegate left by another adapter.
            Chartboost.setDelegate(chartboostDelegate);
            Chartboost.onStart(activity);
            Chartboost.onResume(activity);
            mediationListener.onStartLoad();
            // A cached ad is reported as loaded immediately; otherwise the outcome arrives later
            // through didCacheInterstitial or didFailToLoadInterstitial.
            if (Chartboost.hasInterstitial(location)) {
                mediationListener.onBannerLoaded();
            } else {
                Chartboost.cacheInterstitial(location);
            }
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            // Invalidating first drops any late SDK callback, so the listener sees only this
            // ERROR; a second call does nothing because isDestroyed is already true.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @UiThread
    @Override
    public void showAd() {
        // Not gated by isDestroyed; display still depends on shouldDisplayInterstitial returning
        // true.
        Chartboost.onResume(activity);
        Chartboost.showInterstitial(location);
    }

    @Override
    public void invalidateAd() {
        // Only flags change here; no SDK call is made, and the delegate stays installed until
        // another load replaces it.
        isDestroyed = true;
        chartboostDelegate.setDestroyed(true);
    }

    static class BaseChartboostDelegate extends ChartboostDelegate {

        @NonNull
        protected final MediationLogger logger;

        @NonNull
        protected final InterstitialMediationListener listener;

        @NonNull
        protected final String location;

        /**
         * Set when this delegate's location is displayed. Afterwards the SDK is told not to
         * request or display more interstitials, and cache or failure callbacks are no longer
         * forwarded.
         */
        boolean impressionRecorded;

        protected boolean destroyed;


        BaseChartboostDelegate(@NonNull final String location,
                               @NonNull final InterstitialMediationListener listener,
                               @NonNull final MediationLogger logger) {
            this.logger = logger;
            this.listener = listener;
            this.location = location;
        }

        private void setDestroyed(boolean destroyed) {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].setDestroyed(" + destroyed + ")");
            this.destroyed = destroyed;
        }

        @Override
        public void didInitialize() {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].didInitialize()");
            super.didInitialize();
        }

        @Override
        public boolean shouldRequestInterstitial(final String location) {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].shouldRequestInterstitial(" + location + "):" + (!impressionRecorded));
            // Both should-callbacks ignore the location argument and use only impressionRecorded,
            // so one display blocks every location while this delegate is installed.
            return !impressionRecorded;
        }

        @Override
        public boolean shouldDisplayInterstitial(final String location) {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].shouldDisplayInterstitial(" + location + "):" + (!impressionRecorded));
            return !impressionRecorded;
        }

        @Override
        public void didCacheInterstitial(@NonNull final String location) {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].didCacheInterstitial(" + location + ")");
            // Location matching is case-sensitive equals, unlike the case-insensitive credential
            // check; any other location is only logged.
            if (!destroyed && this.location.equals(location)) {
                if (!impressionRecorded) {
                    listener.onBannerLoaded();
                }
            } else {
                logger.debug(String.format("Ad data not found for location: [%s] in [didCacheInterstitial]", location));
            }
        }

        @Override
        public void didFailToLoadInterstitial(@NonNull final String location, final CBError.CBImpressionError error) {
            logger.error("Chartboost[" + Integer.toHexString(hashCode()) + "].didFailToLoadInterstitial(" + location + ", " + error + ")");
            // A failure after an impression is swallowed, so the listener never gets a load
            // failure after onBannerShow.
            if (!destroyed && this.location.equals(location)) {
                if (!impressionRecorded) {
                    listener.onFailedToLoad(AdapterStatus.ERROR);
                }
            } else {
                logger.debug(String.format("Ad data not found for location: [%s] in [didFailToLoadInterstitial]", location));
            }
        }

        @Override
        public void didCloseInterstitial(@NonNull final String location) {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].didCloseInterstitial(" + location + ")");
            if (!destroyed && this.location.equals(location)) {
                // Close and click are forwarded regardless of impressionRecorded, since they
                // follow a display.
                listener.onBannerClose();
            } else {
                logger.debug(String.format("Ad data not found for location: [%s] in [didCloseInterstitial]", location));
            }
        }

        @Override
        public void didClickInterstitial(@NonNull final String location) {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].didClickInterstitial(" + location + ")");
            if (!destroyed && this.location.equals(location)) {
                listener.onBannerClicked();
            } else {
                logger.debug(String.format("Ad data not found for location: [%s] in [didClickInterstitial]", location));
            }
        }

        @Override
        public void didDisplayInterstitial(@NonNull final String location) {
            logger.debug("Chartboost[" + Integer.toHexString(hashCode()) + "].didDisplayInterstitial(" + location + ")");
            if (!destroyed && this.location.equals(location)) {
                // onBannerShow fires before the flag is set; a repeated display callback would
                // report a second show.
                listener.onBannerShow();
                impressionRecorded = true;
            } else {
                logger.debug(String.format("Ad data not found for location: [%s] in [didDisplayInterstitial]", location));
            }
        }

        @Override
        public void didFailToRecordClick(final String uri, CBError.CBClickError error) {
            logger.error("Chartboost[" + Integer.toHexString(hashCode()) + "].didFailToRecordClick(" + uri + ", " + error + ")");
            // Only logs at error level, then defers to the SDK's default handling; the listener is
            // not notified.
            super.didFailToRecordClick(uri, error);
        }
    }

}
