package com.belbelix.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.banner.listeners.BannerAdCallback;

/**
 * The banner that the app holds; the one that shows it may be replaced by the cache once its
 * activity is destroyed.
 */
class BannerAdWrapper implements BannerAd {
    /**
     * Not final: the cache puts a new impl in place through setImpl after the activity is
     * destroyed.
     */
    @NonNull
    private BannerAdImpl impl;
    @NonNull
    private final AdCache cache;
    /**
     * Kept here so that a replacement impl gets the same app callback.
     */
    @Nullable
    private BannerAdCallback callback;
    private boolean released;

    BannerAdWrapper(@NonNull final BannerAdImpl impl, @NonNull final AdCache cache) {
        this.impl = impl;
        this.cache = cache;
    }

    @NonNull
    String getAdUnitId() {
        return impl.adUnitId;
    }

    boolean isReleased() {
        return released;
    }

    /**
     * Passes the app's callback to the new impl and marks the wrapper live again.
     */
    void setImpl(@NonNull final BannerAdImpl impl) {
        this.impl = impl;
        impl.setCallback(callback);
        released = false;
    }

    @Override
    public void setCallback(@Nullable final BannerAdCallback callback) {
        this.callback = callback;
        impl.setCallback(callback);
    }

    @Override
    public void reloadAd() {
        impl.reloadAd();
    }

    @Override
    public void onActivityResumed() {
        impl.onActivityResumed();
    }

    @Override
    public void onActivityPaused() {
        impl.onActivityPaused();
    }

    /**
     * The banner stays cached; the next load for its ad unit builds it again.
     */
    @Override
    public void onActivityDestroyed() {
        impl.onActivityDestroyed();
        // The impl is destroyed first, outside the lock. The flag is then set while holding the
        // cache's monitor.
        synchronized (cache) {
            released = true;
        }
    }
}
