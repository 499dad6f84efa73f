/*
 * Keeps one shared instance per ad type and ad unit in a static map, so every caller asking for
 * the same pair gets the same object and sees the ads stored last.
 */
package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of one ad unit for one ad type: the ads of the server's last answer for it.
 */
public final class AdUnitStorage {
    private static final Map<String, AdUnitStorage> storages = new HashMap<>();

    /**
     * Volatile, so that a thread reading the ads sees the array most recently set by another
     * thread.
     */
    @Nullable
    private volatile JSONArray ads;

    private AdUnitStorage() {
    }

    @NonNull
    public static synchronized AdUnitStorage getInstance(@NonNull final String adUnitId, @NonNull final AdType adType) {
        // For instance BANNER and "unit1" give the key "BANNER:unit1"; the same id as NATIVE is a
        // separate storage.
        final String key = adType + ":" + adUnitId;
        AdUnitStorage storage = storages.get(key);
        if (storage == null) {
            storage = new AdUnitStorage();
            storages.put(key, storage);
        }
        return storage;
    }

    @Nullable
    public JSONArray getAds() {
        return ads;
    }

    public void setAds(@Nullable final JSONArray ads) {
        this.ads = ads;
    }
}
