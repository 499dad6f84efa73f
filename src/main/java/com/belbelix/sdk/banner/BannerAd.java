package com.belbelix.sdk.banner;

import android.support.annotation.Nullable;

import com.belbelix.sdk.banner.listeners.BannerAdCallback;

/**
 * A banner placement, as {@link BannerAdPool} hands it out. The activity forwards its lifecycle.
 */
public interface BannerAd {
    /**
     * A null callback only stops event delivery; the banner still loads and shows ads.
     */
    void setCallback(@Nullable BannerAdCallback callback);

    /**
     * Asks the server for a new ad and shows it in the container.
     */
    void reloadAd();

    void onActivityResumed();

    void onActivityPaused();

    void onActivityDestroyed();
}
