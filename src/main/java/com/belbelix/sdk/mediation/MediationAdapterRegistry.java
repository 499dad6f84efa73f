package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The mediation configs that the app added; ad requests offer the available ones to the server.
 */
public final class MediationAdapterRegistry {
    /**
     * Guarded by the class lock through the synchronized methods. Never cleared, and adding the
     * same config twice keeps both.
     */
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
        // Returns a fresh list, so callers can change it without touching the registry; an empty
        // registry gives an empty list.
        final List<MediationConfig> available = new ArrayList<>();
        for (final MediationConfig config : configs) {
            if (config.available()) {
                available.add(config);
            }
        }
        return available;
    }

    /**
     * Finds the adapter builder class that a config names; null where there is none, which is
     * how a network whose builder can't be built is told apart.
     */
    @Nullable
    public static Class<?> findAdapterBuilder(@Nullable final String className) {
        if (className == null) {
            return null;
        }
        try {
            // Class.forName also initializes the class, running its static initializers.
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            return null;
        }
    }
}
