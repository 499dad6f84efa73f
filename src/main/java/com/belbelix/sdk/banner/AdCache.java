package com.belbelix.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.banner.factory.BannerAdFactory;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.HierarchyVisibilityChecker;

import java.util.HashMap;
import java.util.Map;

/**
 * The banners handed out, one per ad unit id. A banner whose activity was destroyed is built
 * again, in the same wrapper, with the next caller's activity and container.
 */
class AdCache {
    /**
     * Wrappers stay in the map after release, so one ad unit id always maps to the same wrapper
     * object.
     */
    private final Map<String, BannerAdWrapper> banners = new HashMap<>();

    @Nullable
    synchronized BannerAd get(@NonNull final String adUnitId, @NonNull final BannerAdFactory factory) {
        final BannerAdWrapper banner = banners.get(adUnitId);
        // Only a released banner is rebuilt. A live one is returned as it is, with its first
        // activity and container, even if the factory names others.
        if (banner != null && banner.isReleased()) {
            banner.setImpl(new BannerAdImpl(factory.activity, factory.containerView, adUnitId, factory.bannerSize,
                    new BannerAdCallbackAdapter(), new HierarchyVisibilityChecker(),
                    AdUnitStorage.getInstance(adUnitId, AdType.BANNER)));
        }
        // Null when no banner was added for this id; the factory is then unused.
        return banner;
    }

    synchronized void add(@NonNull final BannerAdWrapper banner) {
        // A second banner with the same ad unit id replaces the first.
        banners.put(banner.getAdUnitId(), banner);
    }
}
