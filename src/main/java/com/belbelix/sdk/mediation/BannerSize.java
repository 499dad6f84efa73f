/*
 * Lists the banner sizes the SDK supports, each holding its width and height in
 * density-independent pixels.
 */
package com.belbelix.sdk.mediation;

/**
 * Banner sizes, in density-independent pixels.
 */
public enum BannerSize {
    BANNER_SIZE_320x50(320, 50),
    BANNER_SIZE_728x90(728, 90),
    BANNER_SIZE_300x250(300, 250);

    public final int width;
    public final int height;

    BannerSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
