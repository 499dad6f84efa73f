/*
 * Adapts the shared VunglePub SDK object to the video mediation interface. The constructor
 * validates app_id. loadAd then initializes the SDK, applies the close-button setting and
 * registers this object for events; it reports loaded at once when an ad is playable, and
 * otherwise waits for onAdPlayableChanged. SDK events are re-posted to the activity's UI thread
 * before reaching the listener, except for onAdStart's log call. After invalidateAd, loads and
 * events are ignored, but pause and resume are still forwarded to the SDK.
 */
package com.privito.sdk.mediation.vungle;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.Map;

class VungleVideoMediationAdapter implements VideoMediationAdapter,EventListener{

    /**
     * Value of app_id, passed to VunglePub.init on every load.
     */
    private final String vungleId;
    private final boolean closeButtonEnabled;
    @NonNull
    private final Activity activity;
    @NonNull
    private final VideoMediationListener mediationListener;
    @NonNull
    private final MediationLogger mediationLogger;
    @NonNull
    private final VunglePub vunglePub;

    /**
     * Set when loaded is reported. onAdPlayableChanged reports only while it is false, so an ad
     * that loadAd already found playable is not announced again by the event.
     */
    private boolean isNotified;
    private boolean isDestroyed;

    VungleVideoMediationAdapter(
            @NonNull Activity activity,
            @NonNull Map<String, String> params,
            boolean closeButtonEnabled,
            @NonNull VideoMediationListener mediationListener,
            @NonNull MediationLogger mediationLogger
    ) throws InvalidConfigurationException {
        super();
        this.mediationLogger = mediationLogger;
        // An invalid app_id throws InvalidConfigurationException here, before the remaining fields
        // are set, so no instance is created.
        final Args args = new Args.Builder(params).build();
        this.activity = activity;
        this.mediationListener = mediationListener;
        vungleId = args.appId;
        this.closeButtonEnabled = closeButtonEnabled;
        // Takes the shared SDK instance; the test constructor accepts one instead.
        this.vunglePub = VunglePub.getInstance();
    }

    /**
     * Skips parameter parsing and fixes closeButtonEnabled to true, so tests can inject a
     * VunglePub.
     */
    @VisibleForTesting
    VungleVideoMediationAdapter(
            @NonNull Activity activity,
            @NonNull VideoMediationListener mediationListener,
            @NonNull MediationLogger mediationLogger,
            @NonNull String vungleId,
            @NonNull VunglePub vunglePub
    ) {
        this.mediationLogger = mediationLogger;
        this.activity = activity;
        this.mediationListener = mediationListener;
        this.vungleId = vungleId;
        this.closeButtonEnabled = true;
        this.vunglePub = vunglePub;
    }

    @UiThread
    @Override

    public void onActivityPaused() {
        vunglePub.onPause();
    }

    @UiThread
    @Override
    public void onActivityResumed() {
        vunglePub.onResume();
    }

    @UiThread
    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @UiThread
    @Override
    public void loadAd() {
        if (!isDestroyed) {
            try {
                // Initialization, configuration and listener registration happen on every load,
                // not in the constructor. Any exception among them reports ERROR and ends the load
                // without onStartLoad.
                vunglePub.init(activity, vungleId);
                vunglePub.getGlobalAdConfig().setBackButtonImmediatelyEnabled(closeButtonEnabled);
                vunglePub.setEventListeners(this);
            } catch (Exception e) {
                mediationLogger.error("Vungle Banner Controller initialization error: ", e);
                mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                return;
            }

            // A playable ad means the load is already complete. Otherwise onStartLoad is sent, and
            // onAdPlayableChanged completes the load later.
            if (vunglePub.isAdPlayable()) {
                isNotified = true;
                mediationListener.onBannerLoaded();
                mediationLogger.info("Vungle Available");
            } else {
                mediationListener.onStartLoad();
            }
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @UiThread
    @Override
    public void showAd() {
        // Results of playback arrive through onAdStart and onAdEnd.
        vunglePub.playAd();
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
        // Removing this object as an event listener stops SDK events from reaching it.
        vunglePub.removeEventListeners(this);
    }

    @Override
    public void onAdEnd(final boolean wasSuccessfulView, final boolean wasCallToActionClicked) {
        if (!isDestroyed) {
            // The listener calls run in a fixed order: completion if the view was successful, then
            // click if the call to action was used, then close in every case. For example, a full
            // view without a click yields onVideoComplete followed by onBannerClose.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediationLogger.info("Vungle video was view. Is Completed View: " + wasSuccessfulView);
                    if (wasSuccessfulView) {
                        mediationListener.onVideoComplete();
                    }
                    mediationLogger.info("Vungle AdEnd Is Clicked View: " + wasCallToActionClicked);
                    if (wasCallToActionClicked) {
                        mediationListener.onBannerClicked();
                        mediationLogger.info("Vungle banner was clicked");
                    }
                    mediationListener.onBannerClose();
                }
            });
        }
    }

    @Override
    public void onAdStart() {
        if (!isDestroyed) {
            mediationLogger.info("Vungle AdStart");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediationListener.onBannerShow();
                }
            });
        }
    }

    @Override
    public void onAdUnavailable(final String reason) {
        // Called on the SDK thread: the failure is reported once, on the UI thread.
        if (!isDestroyed) {
            mediationLogger.info("Vungle is unavailable bacause: " + reason);
            // Invalidated before posting, so a later playable event cannot report loaded after
            // this failure.
            invalidateAd();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                }
            });
        }
    }

    @Override
    public void onAdPlayableChanged(final boolean isAdPlayable) {
        // Only the first change to playable while the adapter is live is reported; changes to not
        // playable are ignored.
        if (!isDestroyed && !isNotified && isAdPlayable) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediationListener.onBannerLoaded();
                    mediationLogger.info("Vungle Available");
                }
            });
            // Set on the calling thread right after posting, before the posted runnable has
            // necessarily run.
            isNotified = true;
        }
    }

    /**
     * Holds the validated app_id; tests can see it along with its Builder key.
     */
    @VisibleForTesting
    static final class Args {

        @NonNull
        private final String appId;

        private Args(@NonNull String appId) {
            this.appId = appId;
        }

        @VisibleForTesting
        static final class Builder {
            @NonNull
            @VisibleForTesting
            static final String APP_ID = "app_id";

            @Nullable
            private final String appId;

            private Builder(@NonNull Map<String, String> serverParameters) {
                appId = serverParameters.get(APP_ID);
            }

            @NonNull
            private Args build() throws InvalidConfigurationException {
                // Null and empty values both fail, so an absent key gives "Illegal parameter value
                // app_id=[null]".
                if (TextUtils.isEmpty(appId)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", APP_ID, appId));
                }
                return new Args(appId);
            }
        }
    }
}
