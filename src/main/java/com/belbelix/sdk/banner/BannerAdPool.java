package com.belbelix.sdk.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.belbelix.sdk.banner.factory.BannerAdFactory;
import com.belbelix.sdk.banner.listeners.BannerAdCallback;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.HierarchyVisibilityChecker;

/**
 * Static entry point that hands out one banner per ad unit id, backed by a single process-wide
 * cache shared by every caller.
 */
public class BannerAdPool {

    @NonNull
    private final static AdCache cache = new AdCache();

    private BannerAdPool() {
    }

    /**
     * Factory method which returns a {@link BannerAd} instance for the given <em>adUnitId</em>.
     * It will either return a new instance or a cached one depending on whether or not it has been
     * previously created.
     *
     * @param activity      Your current activity instance.
     * @param adUnitId      Identifier for this banner placement.
     * @param containerView Container to add the ad view in.
     * @param bannerSize    Size enum corresponding to the available banner size constraints
     * @return The Banner that was loaded for this placement. Null is never returned
     */

    @NonNull
    @UiThread
    public static BannerAd load(@NonNull Activity activity,
                                @NonNull String adUnitId,
                                @NonNull ViewGroup containerView,
                                @NonNull BannerSize bannerSize) {
        return load(activity, adUnitId, containerView, bannerSize, null);
    }

    /**
     * Factory method which returns a {@link BannerAd} instance for the given <em>adUnitId</em>.
     * It will either return a new instance or a cached one depending on whether or not it has been
     * previously created.
     *
     * @param activity      Your current activity instance.
     * @param adUnitId      Identifier for this banner placement.
     * @param containerView Container to add the ad view in.
     * @param bannerSize    Size enum corresponding to the available banner size constraints
     * @param callback      The optional callback object
     * @return The Banner that was loaded for this placement. Null is never returned
     */

    @NonNull
    @UiThread
    public static BannerAd load(@NonNull Activity activity,
                                @NonNull String adUnitId,
                                @NonNull ViewGroup containerView,
                                @NonNull BannerSize bannerSize,
                                @Nullable BannerAdCallback callback) {

        // TextUtils.isEmpty treats null and "" alike, so both are rejected here before the cache
        // is touched.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }

        // Only these three sizes are accepted; any other BannerSize value fails fast instead of
        // reaching the factory or the cache.
        if (bannerSize != BannerSize.BANNER_SIZE_320x50 &&
                bannerSize != BannerSize.BANNER_SIZE_728x90 &&
                bannerSize != BannerSize.BANNER_SIZE_300x250) {

            throw new IllegalArgumentException("Wrong bannerSize for BannerAd: "
                    + bannerSize + "; Should be BANNER_SIZE_320x50, BANNER_SIZE_728x90 or BANNER_SIZE_300x250");
        }

        // A hit reuses the banner already cached for this id, so the activity, container and size
        // given here may not be the ones it was built with.
        BannerAd bannerAd = cache.get(adUnitId, new BannerAdFactory(activity, containerView, bannerSize));

        if (bannerAd == null) {

            // Storage is looked up per id and ad type, so the same id used as a banner and as
            // another ad type keeps separate state.
            final AdUnitStorage adUnitStorage = AdUnitStorage.getInstance(adUnitId, AdType.BANNER);
            final BannerAdImpl bannerAdImpl = new BannerAdImpl(activity, containerView, adUnitId, bannerSize,
                        new BannerAdCallbackAdapter(), new HierarchyVisibilityChecker(), adUnitStorage);

            // The wrapper keeps a reference to the cache so it can act on its own entry later.
            final BannerAdWrapper bannerAdWrapper = new BannerAdWrapper(bannerAdImpl, cache);

            // The entry is stored before the first load, so a second call with the same id finds
            // this instance instead of making another.
            cache.add(bannerAdWrapper);

            bannerAd = bannerAdWrapper;

        }

        // The callback is replaced on every call, cached or new; passing null removes the previous
        // caller's callback.
        bannerAd.setCallback(callback);
        // A reload runs on every call, so even a cache hit fetches a fresh ad.
        bannerAd.reloadAd();

        return bannerAd;
    }
}
