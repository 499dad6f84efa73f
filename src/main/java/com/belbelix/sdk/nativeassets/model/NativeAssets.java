/*
 * Immutable holder that pairs the ad's JSON fields with the images fetched for it. The bitmaps are
 * fixed at construction, while every text and URL getter looks its key up in the JSON object on
 * each call.
 */
package com.belbelix.sdk.nativeassets.model;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * The parts of a native ad that the app lays out itself. An image is there when it was
 * prefetched; its URL always is, where the ad has one.
 */
public final class NativeAssets {
    /**
     * Keys read here are title, text, callToAction, clickUrl, iconUrl, imageUrl and
     * adChoiceIconUrl; this class ignores any other key.
     */
    @NonNull
    private final JSONObject assets;
    @Nullable
    private final Bitmap icon;
    @Nullable
    private final Bitmap image;
    @Nullable
    private final Bitmap adChoiceIcon;

    public NativeAssets(@NonNull final JSONObject assets, @Nullable final Bitmap icon,
                        @Nullable final Bitmap image, @Nullable final Bitmap adChoiceIcon) {
        this.assets = assets;
        this.icon = icon;
        this.image = image;
        this.adChoiceIcon = adChoiceIcon;
    }

    @Nullable
    public Bitmap getIcon() {
        return icon;
    }

    @Nullable
    public Bitmap getImage() {
        return image;
    }

    @Nullable
    public Bitmap getAdChoiceIcon() {
        return adChoiceIcon;
    }

    @Nullable
    public String getTitle() {
        // optString with a null fallback returns null when the key is absent, which is why every
        // text and URL getter is @Nullable.
        return assets.optString("title", null);
    }

    @Nullable
    public String getText() {
        return assets.optString("text", null);
    }

    @Nullable
    public String getCallToAction() {
        return assets.optString("callToAction", null);
    }

    @Nullable
    public String getClickUrl() {
        return assets.optString("clickUrl", null);
    }

    @Nullable
    public String getIconUrl() {
        return assets.optString("iconUrl", null);
    }

    @Nullable
    public String getImageUrl() {
        return assets.optString("imageUrl", null);
    }

    @Nullable
    public String getAdChoiceIconUrl() {
        return assets.optString("adChoiceIconUrl", null);
    }
}
