package com.belbelix.sdk.video.mediation;

import com.belbelix.sdk.mediation.MediationListener;

/** Listener for video mediation ad events. */
public interface VideoMediationListener extends MediationListener
{
    /**
     * Called when the video plays to the end, in addition to the general mediation events.
     */
    void onVideoComplete();
}
