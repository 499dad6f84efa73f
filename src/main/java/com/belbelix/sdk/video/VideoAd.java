package com.belbelix.sdk.video;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.base.Ad;
import com.belbelix.sdk.base.LifecycleCallback;
import com.belbelix.sdk.video.listeners.VideoAdCallback;

/**
 * Video ad that can also receive lifecycle callbacks; obtain instances through VideoAdPool so that
 * ads are reused per ad unit id.
 */
public interface VideoAd extends Ad, LifecycleCallback
{
    /** Reloads the Ad and shows it. */
    @UiThread
    void reloadAndShowAd();

    /** Shows the Ad. */
    @UiThread
    void showAd();

    /** Whether the close button is enabled. */
    boolean isCloseButtonEnabled();

    /** To set the callback to be notified of events. */
    void setCallback(@Nullable VideoAdCallback callback);
}
