/*
 * Shared NativeX adapter for interstitial and video ads, built on MonetizationManager's static API
 * and keyed by appId and placement. Loading depends on a NativeX session, which the settings
 * constructor and onActivityResumed request. If loadAd runs before a session id exists, it sets
 * isWaitingForSession, and sessionListener later calls loadAd again on success or reports ERROR on
 * failure. NativeX AdEvents arrive through onEvent and are mapped to listener calls, with
 * isNotified keeping onBannerLoaded to one call per load attempt. isDestroyed, set by
 * invalidateAd, stops further loads and event forwarding, and each subclass decides what video
 * completion does.
 */
package com.privito.sdk.mediation.nativex;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationListener;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.Map;

abstract class NativeXMediationAdapter<Listener extends MediationListener> implements
        InterstitialMediationAdapter, VideoMediationAdapter, OnAdEventV2 {

    /**
     * Package-private so subclasses can call callbacks specific to their listener type, such as
     * onVideoComplete.
     */
    @NonNull
    final Listener mediationListener;

    @NonNull
    private final Activity activity;

    @NonNull
    private final MediationLogger mediationLogger;

    private final String appId;

    private final String placement;

    /**
     * Set when loadAd finds no session id yet. sessionListener consumes it to resume the load once
     * the session succeeds.
     */
    private boolean isWaitingForSession;

    /**
     * Never reset, so after invalidateAd neither loadAd nor onEvent does any work.
     */
    private boolean isDestroyed;

    /**
     * Cleared at the start of each load that has a session. It keeps the already-ready path and a
     * later FETCHED event from both reporting onBannerLoaded.
     */
    private boolean isNotified;

    @Nullable
    private final SessionListener sessionListener = new SessionListener() {
        @Override
        public void createSessionCompleted(boolean isSuccess, boolean wallOfferEnabled,
                                           String message) {
            if (isSuccess) {
                if (isWaitingForSession) {
                    // Cleared before loadAd, which sets it again if the session id is still empty.
                    isWaitingForSession = false;
                    loadAd();
                }
            } else {
                invalidateAd();
                isWaitingForSession = false;
                mediationListener.onFailedToLoad(AdapterStatus.ERROR);
            }
        }
    };

    NativeXMediationAdapter(@NonNull Activity activity, @NonNull Listener mediationListener,
                            @NonNull MediationLogger mediationLogger,
                            @NonNull String appId, @NonNull String placement) {
        this.mediationLogger = mediationLogger;
        this.activity = activity;
        this.mediationListener = mediationListener;
        this.appId = appId;
        this.placement = placement;
    }

    NativeXMediationAdapter(@NonNull Activity activity, @NonNull Map<String, String> settings,
                            @NonNull Listener mediationListener,
                            @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        this.mediationLogger = mediationLogger;
        final Args args = new Args.Builder(settings).build();
        this.activity = activity;
        this.mediationListener = mediationListener;
        appId = args.appId;
        placement = args.placement;

        // The session is requested at construction so it may already exist when loadAd first runs.
        // Its outcome arrives asynchronously through sessionListener.
        MonetizationManager.update(activity);
        MonetizationManager.createSession(activity.getApplicationContext(), appId, sessionListener);
        MonetizationManager.enableLogging(this.mediationLogger.isDebugMode());
    }

    @UiThread
    @Override
    public void onActivityPaused() { }

    @UiThread
    @Override
    public void onActivityResumed() {
        // Each resume asks for a session again. If a load was waiting, a successful session lets
        // it proceed.
        MonetizationManager.createSession(activity.getApplicationContext(), appId, sessionListener);
    }

    @UiThread
    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @UiThread
    @Override
    public void loadAd() {
        if (isDestroyed) return;
        // A null or empty session id means the session is not established yet, so the load is
        // deferred.
        final String sessionId = MonetizationManager.getSessionId();
        if (!TextUtils.isEmpty(sessionId)) {
            isNotified = false;
            // With a session but no initialized manager, the load fails immediately with ERROR and
            // no fetch is made.
            if (MonetizationManager.isInitialized()) {
                if (MonetizationManager.isAdReady(placement)) {
                    if (!isNotified) {
                        mediationListener.onBannerLoaded();
                        isNotified = true;
                    }
                } else {
                    // The ad is not cached yet. The fetch result comes back through onEvent as
                    // FETCHED, NO_AD or ERROR, with this adapter as the event listener.
                    mediationListener.onStartLoad();
                    MonetizationManager.fetchAd(activity, placement, this);
                }
            } else {
                mediationLogger.error("NativeX don't find Ad already");
                mediationListener.onFailedToLoad(AdapterStatus.ERROR);
            }
        } else {
            // Nothing is reported to the listener yet; onStartLoad or a result comes only after
            // sessionListener re-runs loadAd.
            isWaitingForSession = true;
        }
    }

    @Override
    public void interruptLoadAd() {
        if (isDestroyed) return;
        invalidateAd();
        // Clears any pending session wait so that a later session callback does not try to resume
        // this load.
        isWaitingForSession = false;
        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @UiThread
    @Override
    public void showAd() {
        // Not gated on isDestroyed. When shown, DISPLAYED, DISMISSED and navigation events come
        // back through onEvent, because this adapter is passed as the listener.
        if (MonetizationManager.isAdReady(placement)) {
            MonetizationManager.showReadyAd(activity, placement, this);
        } else mediationLogger.error(String.format("NativeX cann't find Ad for showing [%s]", placement));
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
        // Asks NativeX to dismiss any ad for this placement; after this, onEvent ignores all
        // events.
        MonetizationManager.dismissAd(placement);
    }

    @Override
    public void onEvent(AdEvent adEvent, AdInfo adInfo, String s) {
        if (isDestroyed) return;
        // FETCHED reports loaded at most once per load, NO_AD maps to EMPTY, and ERROR maps to
        // ERROR. DISPLAYED, DISMISSED and USER_NAVIGATES_OUT_OF_APP map to show, close and click.
        // VIDEO_COMPLETED goes to the subclass hook, and any other event is ignored.
        switch (adEvent) {
            case FETCHED:
                if (!isNotified) {
                    mediationListener.onBannerLoaded();
                    isNotified = true;
                }
                break;
            case NO_AD: mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                break;
            case ERROR: mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                break;
            case DISPLAYED: mediationListener.onBannerShow();
                break;
            case DISMISSED: mediationListener.onBannerClose();
                break;
            case USER_NAVIGATES_OUT_OF_APP: mediationListener.onBannerClicked();
                break;
            case VIDEO_COMPLETED:
                notifyOnVideoComplete();
                break;
            default: break;
        }
    }

    /**
     * Hook run on VIDEO_COMPLETED while the adapter is not destroyed; each subclass decides
     * whether its listener hears of it.
     */
    abstract void notifyOnVideoComplete();

    /**
     * Holds an appId and placement pair that build() has checked to be non-empty.
     */
    @VisibleForTesting
    static final class Args {

        @NonNull
        private final String appId;

        @NonNull
        private final String placement;

        private Args(@NonNull String appId, @NonNull String placement) {
            this.appId = appId;
            this.placement = placement;
        }

        @VisibleForTesting
        static final class Builder {

            @NonNull
            @VisibleForTesting static final String APP_ID = "app_id";

            @NonNull
            @VisibleForTesting static final String PLACEMENT = "placement";

            @Nullable
            private final String appId;

            @Nullable
            private final String placement;

            /**
             * Missing keys leave the fields null, and build() then rejects them.
             */
            private Builder(@NonNull Map<String, String> params) {
                this.appId = params.get(APP_ID);
                this.placement = params.get(PLACEMENT);
            }

            @NonNull
            private Args build() throws InvalidConfigurationException {
                // TextUtils.isEmpty is true for both null and empty strings. A missing key
                // therefore fails with the message "Illegal parameter value app_id=[null]".
                if (TextUtils.isEmpty(appId)) {
                    throw new InvalidConfigurationException(
                            String.format("Illegal parameter value %s=[%s]", APP_ID, appId));
                }
                // appId is checked first, so when both values are bad, only the app_id error is
                // reported.
                if (TextUtils.isEmpty(placement)) {
                    throw new InvalidConfigurationException(
                            String.format("Illegal parameter value %s=[%s]", PLACEMENT, placement));
                }
                return new Args(appId, placement);
            }
        }
    }
}
