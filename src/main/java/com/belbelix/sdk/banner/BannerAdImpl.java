/*
 * Turns each reloadAd into one load through this banner's Loader, whose outcome comes back to the
 * Loader.Callback methods here. A completed load replaces the current MRAIDView with one built
 * from the answer's html field, sized in dp from the banner size, and reports loaded or failed to
 * the adapter. The destroyed flag, set by onActivityDestroyed, makes later reloads do nothing and
 * late results report nothing.
 */
package com.belbelix.sdk.banner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belbelix.sdk.banner.listeners.BannerAdCallback;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.HierarchyVisibilityChecker;
import com.belbelix.sdk.mediation.MediationAdapterRegistry;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mraid.MRAIDNativeFeatureListener;
import com.belbelix.sdk.mraid.MRAIDView;
import com.belbelix.sdk.mraid.MRAIDViewListener;
import com.belbelix.sdk.network.AdLoadable;
import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.http.HttpClient;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Loads a banner's ads through the ad server and shows each, an HTML creative, in its container.
 * A container that is not visible loads nothing.
 */
class BannerAdImpl implements BannerAd, Loader.Callback {
    @NonNull
    private final Activity activity;
    @NonNull
    private final ViewGroup containerView;
    /**
     * Package-private so that BannerAdWrapper can read the ad unit id.
     */
    @NonNull
    final String adUnitId;
    @NonNull
    private final BannerSize bannerSize;
    @NonNull
    private final BannerAdCallbackAdapter callback;
    @NonNull
    private final HierarchyVisibilityChecker visibilityChecker;
    @NonNull
    private final AdUnitStorage adUnitStorage;
    @NonNull
    private final Loader loader = new Loader("Belbelix_BannerAd_Loader");
    /**
     * The creative in the container; null before the first fill, after the creative closes and
     * after destroy.
     */
    @Nullable
    private MRAIDView adView;
    /**
     * Set once and never cleared; the cache builds a new instance instead of reviving this one.
     */
    private boolean destroyed;

    BannerAdImpl(@NonNull final Activity activity, @NonNull final ViewGroup containerView,
                 @NonNull final String adUnitId, @NonNull final BannerSize bannerSize,
                 @NonNull final BannerAdCallbackAdapter callback,
                 @NonNull final HierarchyVisibilityChecker visibilityChecker,
                 @NonNull final AdUnitStorage adUnitStorage) {
        this.activity = activity;
        this.containerView = containerView;
        this.adUnitId = adUnitId;
        this.bannerSize = bannerSize;
        this.callback = callback;
        this.visibilityChecker = visibilityChecker;
        this.adUnitStorage = adUnitStorage;
    }

    @Override
    public void setCallback(@Nullable final BannerAdCallback callback) {
        this.callback.setCallback(callback);
    }

    @Override
    public void reloadAd() {
        // Checked on each call, so a banner whose container is hidden at that moment stays empty
        // until reloadAd is called again while it is visible.
        if (destroyed || !visibilityChecker.isVisible(containerView)) {
            Logger.debug("Banner " + adUnitId + " not loaded: destroyed or not visible");
            return;
        }
        // Each load carries a new handshake for this ad unit, with the adapters available now, the
        // banner type and this unit's shared storage.
        loader.startLoading(new AdLoadable(activity, new HandshakeCall(adUnitId, MediationAdapterRegistry.getAvailableAdapters(),
                AdType.BANNER, adUnitStorage, new HttpClient())), this);
    }

    @Override
    public void onActivityResumed() {
        if (adView != null) {
            adView.onResume();
        }
    }

    @Override
    public void onActivityPaused() {
        if (adView != null) {
            adView.onPause();
        }
    }

    @Override
    public void onActivityDestroyed() {
        // The flag is set before the release, so any result still handled afterwards is dropped.
        destroyed = true;
        loader.release();
        removeAdView();
    }

    @Override
    public void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
        // A missing ad and an ad without an html field both give null here, e.g. an answer of
        // {"network":"direct"} ends as NO_FILL.
        final JSONObject ad = ((AdLoadable) loadable).getAd();
        final String html = ad == null ? null : ad.optString("html", null);
        // Checked before any view or callback is touched, so a destroyed banner neither shows nor
        // reports a late result.
        if (destroyed) {
            return;
        }
        if (html == null) {
            callback.onAdFailed(this, ResponseStatus.NO_FILL);
            return;
        }
        // The old creative goes first, so the container holds at most one ad view.
        removeAdView();
        adView = new MRAIDView(activity, null, html, nativeFeatureListener, viewListener, false);
        // Sizes are converted from dp: a 320 by 50 size at density 2.0 gives a view of 640 by 100
        // pixels.
        containerView.addView(adView, new FrameLayout.LayoutParams(dp(bannerSize.width), dp(bannerSize.height)));
        callback.onAdLoaded(this);
    }

    /**
     * A canceled load reports nothing to the app.
     */
    @Override
    public void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
    }

    @Override
    public void onLoadError(@NonNull final Loader.Loadable loadable, @NonNull final IOException e) {
        // The error is logged even for a destroyed banner; only the callback is skipped.
        Logger.error("Banner " + adUnitId + " not loaded", e);
        if (!destroyed) {
            // The status is derived from the I/O error.
            callback.onAdFailed(this, ResponseStatus.of(e));
        }
    }

    private void removeAdView() {
        // The view is taken out of the container before it is destroyed; clearing the field makes
        // a second call do nothing.
        if (adView != null) {
            containerView.removeView(adView);
            adView.destroy();
            adView = null;
        }
    }

    private int dp(final int value) {
        // The cast truncates: 50 dp at density 1.33 is 66.5 pixels, which becomes 66.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    private final MRAIDViewListener viewListener = new MRAIDViewListener() {
        @Override
        public void mraidViewLoaded(final MRAIDView mraidView) {
        }

        @Override
        public void mraidViewExpand(final MRAIDView mraidView) {
        }

        @Override
        public void mraidViewClose(final MRAIDView mraidView) {
            // A creative that closes itself is removed, and the container stays empty until the
            // next reloadAd.
            removeAdView();
        }

        @Override
        public boolean mraidViewResize(final MRAIDView mraidView, final int width, final int height,
                                       final int offsetX, final int offsetY) {
            return false;
        }
    };

    /**
     * Of the device features, a banner opens links in the browser; it counts as the click.
     */
    private final MRAIDNativeFeatureListener nativeFeatureListener = new MRAIDNativeFeatureListener() {
        @Override
        public void mraidNativeFeatureOpenBrowser(final String url) {
            // The click is reported only after the activity starts; if no activity handles the
            // link, startActivity throws and no click is reported.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            callback.onAdClicked(BannerAdImpl.this);
        }

        // The other device features are ignored.
        @Override
        public void mraidNativeFeatureCallTel(final String url) {
        }

        @Override
        public void mraidNativeFeatureCreateCalendarEvent(final String parameters) {
        }

        @Override
        public void mraidNativeFeaturePlayVideo(final String url) {
        }

        @Override
        public void mraidNativeFeatureStorePicture(final String url) {
        }

        @Override
        public void mraidNativeFeatureSendSms(final String url) {
        }
    };
}
