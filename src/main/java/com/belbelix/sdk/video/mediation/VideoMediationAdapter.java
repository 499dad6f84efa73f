package com.belbelix.sdk.video.mediation;

import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.MediationAdapter;

/** Base (common) interface for all video mediation adapters. */
public interface VideoMediationAdapter extends MediationAdapter
{
    /** Displays the ad. */
    @UiThread
    void showAd();
}
