/*
 * Adapts the NativeX monetization SDK to the mediation listener contract for one app id and
 * placement. The extras constructor validates both values through the nested Args builder, then
 * updates MonetizationManager with the activity, starts a session with sessionListener and sets
 * SDK logging from the logger's debug mode. loadAd either reports an already ready ad or fetches
 * one, and SDK events arrive in onEvent, which turns them into listener callbacks. Three flags are
 * shared by these paths: isWaitingForSession, isNotified and isDestroyed, the last of which, once
 * set by invalidateAd, is never cleared and silences loading and events. Subclasses supply
 * notifyOnVideoComplete.
 */
package com.belbelix.sdk.mediation.nativex;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.Pinkamena;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationListener;
import com.belbelix.sdk.mediation.MediationLogger;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.Map;

public abstract class NativeXMediationAdapter<Listener extends MediationListener> implements MediationAdapter, OnAdEventV2 {

    @NonNull
    private final MediationLogger mediationLogger;

    @NonNull
    private final Activity activity;

    @NonNull
    public final Listener mediationListener;

    /**
     * appId and placement come either straight from the first constructor or from validated Args;
     * placement keys every MonetizationManager call about the ad.
     */
    private final String appId;
    private final String placement;

    /**
     * Set when loadAd finds no session id yet; cleared by sessionListener or interruptLoadAd.
     */
    private boolean isWaitingForSession;
    /**
     * Ensures onBannerLoaded fires at most once per loadAd call; loadAd resets it to false before
     * checking readiness.
     */
    private boolean isNotified;
    /**
     * Set only by invalidateAd and never reset, so the adapter is single-use after it.
     */
    private boolean isDestroyed;

    /**
     * Stores the values without validation and, unlike the extras constructor, makes no
     * MonetizationManager calls, so no session starts here; one is requested on onActivityResumed.
     */
    public NativeXMediationAdapter(@NonNull Activity activity,
                                   @NonNull Listener mediationListener,
                                   @NonNull MediationLogger mediationLogger,
                                   @NonNull String appId,
                                   @NonNull String placement) {
        this.mediationLogger = mediationLogger;
        this.activity = activity;
        this.mediationListener = mediationListener;
        this.appId = appId;
        this.placement = placement;
    }

    public NativeXMediationAdapter(@NonNull Activity activity,
                                   @NonNull Map<String, String> extras,
                                   @NonNull Listener mediationListener,
                                   @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {
        this.mediationLogger = mediationLogger;
        // Validation runs first, so a bad map throws before any MonetizationManager call is made.
        final Args args = new Args.Builder(extras).build();
        this.activity = activity;
        this.mediationListener = mediationListener;
        this.appId = args.appId;
        this.placement = args.placement;
        MonetizationManager.update(this.activity);
        // sessionListener is initialised by its field initializer, which Java runs before this
        // constructor body, so it is non-null here even though it is declared further down.
        MonetizationManager.createSession(activity.getApplicationContext(), appId, sessionListener);
        MonetizationManager.enableLogging(mediationLogger.isDebugMode());
    }

    @Override
    @UiThread
    public void onActivityPaused() {
    }

    @Override
    @UiThread
    public void onActivityResumed() {
        // Each resume requests a session again with the same listener, so each completion goes
        // through sessionListener and can resume a load that was waiting for a session.
        MonetizationManager.createSession(activity.getApplicationContext(), appId, sessionListener);
    }

    @Override
    @UiThread
    public void onActivityDestroyed() {
        // Reuses invalidateAd, so after the activity is destroyed this adapter ignores further
        // loads and SDK events.
        invalidateAd();
    }

    @Override
    @UiThread
    public void loadAd() {
        // Decision path: no session id means wait for sessionListener; an initialised SDK with a
        // ready ad reports loaded at once; an initialised SDK without one reports onStartLoad and
        // fetches, with the result arriving in onEvent; an uninitialised SDK only logs an error
        // and sends no listener callback.
        if (!isDestroyed) {
            String sessionId = MonetizationManager.getSessionId();
            if (!TextUtils.isEmpty(sessionId)) {
                isNotified = false;
                if (MonetizationManager.isInitialized()) {
                    if (MonetizationManager.isAdReady(placement)) {
                        if (!isNotified) {
                            mediationListener.onBannerLoaded();
                            isNotified = true;
                        }
                    } else {
                        mediationListener.onStartLoad();
                        // Passes this as the event listener, so FETCHED, NO_AD or ERROR for this
                        // fetch come back through onEvent.
                        MonetizationManager.fetchAd(activity, placement, this);
                    }

                }else {
                    mediationLogger.error("NativeX don't find Ad already");
                }
            } else {
                // No listener callback yet; the request stays pending until sessionListener sees
                // the session result.
                isWaitingForSession = true;
            }
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            // invalidateAd sets isDestroyed, so an interrupted adapter can never load again; the
            // pending session wait is dropped and ERROR is reported once.
            invalidateAd();
            isWaitingForSession = false;
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @UiThread
    public void showAd(){
        // Readiness is asked of the SDK itself, and this adapter is passed as event listener so
        // DISPLAYED, DISMISSED and click events reach onEvent.
        if (MonetizationManager.isAdReady(placement)){
            MonetizationManager.showReadyAd(activity, placement, this);
        } else {
            mediationLogger.error(String.format("NativeX cann't find Ad for showing [%s]",
                    placement));
        }
    }

    @Override
    public void invalidateAd() {
        // Marks the adapter dead before dismissing, so any event raised during dismissal is
        // dropped by onEvent.
        isDestroyed = true;
        MonetizationManager.dismissAd(placement);
    }

    @Override
    public void onEvent(AdEvent event, AdInfo adInfo, String dataErrorMsg) {
        // Events after invalidateAd are dropped; otherwise DISMISSED closes, DISPLAYED shows,
        // ERROR and NO_AD fail with ERROR and EMPTY respectively, USER_NAVIGATES_OUT_OF_APP counts
        // as a click, VIDEO_COMPLETED goes to the subclass, and any other event is ignored.
        if (!isDestroyed) {
            switch (event) {
                case DISMISSED:
                    mediationListener.onBannerClose();
                    break;
                case DISPLAYED:
                    mediationListener.onBannerShow();
                    break;
                case ERROR:
                    mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                    break;
                case FETCHED:
                    // If loadAd already reported a ready ad, a later FETCHED for the same load is
                    // not reported again.
                    if (!isNotified) {
                        mediationListener.onBannerLoaded();
                        isNotified = true;
                    }
                    break;
                case NO_AD:
                    mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                    break;
                case USER_NAVIGATES_OUT_OF_APP:
                    mediationListener.onBannerClicked();
                    break;
                case VIDEO_COMPLETED:
                    notifyOnVideoComplete();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called from onEvent on VIDEO_COMPLETED while the adapter is not destroyed.
     */
    public abstract void notifyOnVideoComplete();

    @Nullable
    private final SessionListener sessionListener = new SessionListener() {
        @Override
        public void createSessionCompleted(boolean sessionCreated, boolean offerwallCreated, String sessionId) {
            if (sessionCreated) {
                if (isWaitingForSession) {
                    Pinkamena.DianePie();
                    isWaitingForSession = false;
                }
            } else {
                invalidateAd();
                isWaitingForSession = false;
                mediationListener.onFailedToLoad(AdapterStatus.ERROR);
            }
        }
    };

    /**
     * Holds the validated pair; the constructor is private, so instances come only from
     * Builder.build.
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

            @Nullable
            private final String appId;

            @Nullable
            private final String placement;

            /**
             * Reads "app_id" and "placement"; a missing key leaves the field null, which build
             * rejects.
             */
            private Builder(@NonNull Map<String, String> extras) {
                appId = extras.get("app_id");
                placement = extras.get("placement");
            }

            @NonNull
            private Args build() throws InvalidConfigurationException {
                // app_id is checked first, so when both values are missing the exception names
                // app_id.
                if (TextUtils.isEmpty(appId)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", "app_id", appId));
                }
                if (TextUtils.isEmpty(placement)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", "placement", placement));
                }
                return new Args(appId, placement);
            }
        }
    }
}
