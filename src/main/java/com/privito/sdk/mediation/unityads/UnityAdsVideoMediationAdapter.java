/*
 * Wraps the static UnityAds SDK as a video adapter. The constructor validates the server
 * parameters, initializes the SDK and registers itself as the SDK-wide listener; after that, SDK
 * callbacks are filtered and forwarded to the VideoMediationListener. The isDestroyed flag, set by
 * invalidateAd, silences later load calls and SDK events, and a finish event invalidates the
 * adapter, so each instance serves one ad. Because the SDK holds a single listener, the most
 * recently constructed adapter receives the events.
 */
package com.privito.sdk.mediation.unityads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.privito.sdk.Privito;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

public class UnityAdsVideoMediationAdapter implements VideoMediationAdapter, IUnityAdsListener {

    @NonNull
    private final Activity mActivity;
    @NonNull
    private final VideoMediationListener mMediationListener;
    @NonNull
    private final String placementId;
    @NonNull
    private final MediationLogger mMediationLogger;
    /**
     * Set by invalidateAd and never cleared; load, interrupt and every SDK callback check it
     * first.
     */
    private boolean isDestroyed;
    /**
     * Set after a finish event; onUnityAdsStart reports a show only while this is still false.
     */
    private boolean isShown;

    public UnityAdsVideoMediationAdapter(
            @NonNull Activity activity,
            @NonNull Map<String, String> params,
            @NonNull VideoMediationListener mediationListener,
            @NonNull MediationLogger mediationLogger
    ) throws InvalidConfigurationException {
        // Parsed before any field is assigned or the SDK is called, so invalid parameters throw
        // without touching the SDK.
        final Args args = new Args.Builder(params).build();
        mActivity = activity;
        mMediationListener = mediationListener;
        mMediationLogger = mediationLogger;
        placementId = args.placementId;
        UnityAds.setDebugMode(mediationLogger.isDebugMode());
        // Test mode follows the global Privito setting, and this adapter is passed as the
        // initialization listener.
        UnityAds.initialize(activity, args.gameId, this, Privito.isTestMode());
        // Registered again explicitly, so this adapter replaces any listener an earlier instance
        // left on the SDK.
        UnityAds.setListener(this);
    }

    @UiThread
    @Override
    public void onActivityPaused() {
    }

    @UiThread
    @Override
    public void onActivityResumed() {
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
            // If the placement is already ready, the load completes at once; otherwise
            // onUnityAdsReady reports it later.
            if (UnityAds.isReady(placementId)) {
                mMediationListener.onBannerLoaded();
            } else {
                mMediationListener.onStartLoad();
            }
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            // Invalidates before reporting, so no late ready event can follow the failure.
            invalidateAd();
            mMediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @UiThread
    @Override
    public void showAd() {
        // Readiness is checked per placement. When nothing is ready, or show throws, the outcome
        // goes only to the logger and the listener hears nothing.
        if (UnityAds.isReady(placementId)) {
            try {
                UnityAds.show(mActivity, placementId);
                mMediationLogger.info("VideoBanner UnityAds showing");
            } catch (Exception ex) {
                mMediationLogger.error("Video banner UnityAds throw exception: ", ex);
            }
        } else {
            mMediationLogger.error("Video banner UnityAds haven't content for this placement: " + placementId);
        }
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
        // Clears the SDK-wide listener only while it is this adapter, so an adapter that
        // registered after this one keeps its events.
        if (UnityAds.getListener() == this) {
            UnityAds.setListener(null);
        }
    }

    @Override
    public void onUnityAdsReady(final String placement) {
        // Ready events can name any placement; only the one matching this adapter, compared
        // ignoring case, counts as loaded.
        if (!isDestroyed && placementId.equalsIgnoreCase(placement)) {
            mMediationLogger.info("UnityAds banner with placement " + placement + " Loaded");
            mMediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onUnityAdsStart(final String placement) {
        // Unlike the ready event, the start event is not filtered by placement.
        if (!isDestroyed && !isShown) {
            mMediationLogger.info("VideoBanner UnityAds onVideoStarted ");
            mMediationListener.onBannerShow();
        }
    }

    @Override
    public void onUnityAdsFinish(final String placement, final UnityAds.FinishState finishState) {
        if (!isDestroyed) {
            // Invalidating first drops any further events for this instance and releases the SDK
            // listener.
            invalidateAd();
            mMediationLogger.info("VideoBanner UnityAds finished.");
            // Close is reported for every finish state, but onVideoComplete only for COMPLETED. A
            // skip or a playback error therefore yields a close without a completion.
            mMediationListener.onBannerClose();
            if (finishState == UnityAds.FinishState.SKIPPED) {
                mMediationLogger.info("UnityAds banner: video skipped");
            } else if (finishState == UnityAds.FinishState.COMPLETED) {
                mMediationLogger.info("VideoBanner UnityAds onVideoFinished ");
                mMediationListener.onVideoComplete();
            } else if (finishState == UnityAds.FinishState.ERROR) {
                mMediationLogger.info("UnityAds banner: Failed to play.");
            }
            isShown = true;
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String description) {
        // The adapter stays live after an error, so every error the SDK reports while it is live
        // reaches the listener.
        if (!isDestroyed) {
            mMediationLogger.error("UnityAds banner: Fetch Failed with description: " + description);
            mMediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    /**
     * Holds the two required server parameters once they have been validated.
     */
    private static final class Args {

        @NonNull
        private final String gameId;
        @NonNull
        private final String placementId;

        private Args(@NonNull String gameId, @NonNull String placementId) {
            this.gameId = gameId;
            this.placementId = placementId;
        }

        private static final class Builder {

            @NonNull
            private static final String GAME_ID = "gameid";
            @NonNull
            private static final String PLACEMENT_ID = "zoneid";

            @Nullable
            private final String gameId;
            @Nullable
            private final String placementId;

            private Builder(@NonNull Map<String, String> serverParameters) {
                gameId = serverParameters.get(GAME_ID);
                placementId = serverParameters.get(PLACEMENT_ID);
            }

            @NonNull
            private Args build() throws InvalidConfigurationException {
                // TextUtils.isEmpty also rejects null, so a missing key fails. gameid is checked
                // first, so when both keys are absent the message is "Illegal parameter value
                // gameid=[null]!".
                if (TextUtils.isEmpty(gameId)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]!", GAME_ID, gameId));
                }
                if (TextUtils.isEmpty(placementId)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]!", PLACEMENT_ID, placementId));
                }
                return new Args(gameId, placementId);
            }
        }

    }
}
