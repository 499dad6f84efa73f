package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The mediation configs that the app added; ad requests offer the available ones to the server.
 */
public final class MediationAdapterRegistry {
    private static final List<MediationConfig> configs = new ArrayList<>();

    private MediationAdapterRegistry() {
    }

    public static synchronized void add(@NonNull final MediationConfig config) {
        configs.add(config);
    }

    /**
     * @return the added configs whose network can run on this device, in the order added
     */
    @NonNull
    public static synchronized List<MediationConfig> getAvailableAdapters() {
        final List<MediationConfig> available = new ArrayList<>();
        for (final MediationConfig config : configs) {
            if (config.available()) {
                available.add(config);
            }
        }
        return available;
    }
}
