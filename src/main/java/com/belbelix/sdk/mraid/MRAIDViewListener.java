package com.belbelix.sdk.mraid;

/**
 * Hears what an {@link MRAIDView}'s creative asks of its container.
 */
public interface MRAIDViewListener {
    void mraidViewLoaded(MRAIDView mraidView);

    /**
     * Every call passes the view that asked, so one listener can serve several views.
     */
    void mraidViewExpand(MRAIDView mraidView);

    void mraidViewClose(MRAIDView mraidView);

    /**
     * @return whether the container took the new size (pixels) and offset
     */
    boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY);
}
