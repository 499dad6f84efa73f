/*
 * Combines two sources of Facebook settings for one ad request. ServerArgs carries the required
 * placement_id taken from server parameters. LocalArgs carries a set of test device ids, which can
 * be built up in code or parsed from a JSON array. The outer Builder joins a ServerArgs.Builder
 * and a LocalArgs.Builder and builds both, filling in a no-argument builder for either one left
 * unset. Because of that default, leaving out the server builder means an empty placement id, so
 * build() throws.
 */
package com.belbelix.sdk.mediation.facebook;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.mediation.InvalidConfigurationException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class Args {

    @NonNull
    public final String placementId;
    /**
     * Package-private and taken from LocalArgs, so it is an unmodifiable view that the adapter
     * only reads.
     */
    @NonNull
    final Set<String> testDeviceIds;

    private Args(@NonNull final ServerArgs serverArgs,
                 @NonNull final LocalArgs localArgs) {
        this.placementId = serverArgs.placementId;
        this.testDeviceIds = localArgs.testDeviceIds;
    }

    static class ServerArgs {
        @NonNull
        final String placementId;

        private ServerArgs(@NonNull final String placementId) {
            this.placementId = placementId;
        }

        static class Builder {
            @NonNull
            private static final String PLACEMENT_ID = "placement_id";
            @Nullable
            private String placementId;

            /**
             * Leaves placementId null, so build() on a builder made this way always throws.
             * Args.Builder uses it when no server builder was set.
             */
            Builder() {
                // no op
            }

            Builder(@NonNull final Map<String, String> serverParameters) {
                this.placementId = serverParameters.get(PLACEMENT_ID);
            }

            @NonNull
            ServerArgs build() throws InvalidConfigurationException {
                if (TextUtils.isEmpty(placementId)) {
                    throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]",
                            PLACEMENT_ID,
                            placementId));
                }
                return new ServerArgs(placementId);
            }
        }

    }

    static class LocalArgs {
        @NonNull
        private static final String TEST_DEVICE_IDS = "testDeviceIds";
        @NonNull
        final Set<String> testDeviceIds;

        private LocalArgs(@NonNull final Set<String> testDeviceIds) {
            // Wraps the builder's set without copying it. newBuilder() makes a fresh HashSet
            // before anything is added.
            this.testDeviceIds = Collections.unmodifiableSet(testDeviceIds);
        }

        @NonNull
        Builder newBuilder() {
            return new Builder(this);
        }

        static class Builder {
            @Nullable
            private Set<String> testDeviceIds;

            public Builder() {
                // no op
            }

            /**
             * Expects a JSON array string under "testDeviceIds". A missing value, or a malformed
             * one that throws JSONException, leaves the set null; build() then turns that into an
             * empty set.
             */
            Builder(@NonNull final Map<String, String> serverParameters) {
                final String value = serverParameters.get(TEST_DEVICE_IDS);
                if (value == null) {
                    return;
                }
                try {
                    final HashSet<String> list = new HashSet<>();
                    final JSONArray json = new JSONArray(value);

                    if (json.length() > 0) {
                        for (int i = 0; i < json.length(); i++) {
                            // The HashSet collapses duplicates, so ["a","b","a"] yields {a, b}.
                            list.add(json.getString(i));
                        }
                    }

                    // Assigned only after the whole array has parsed, so a JSONException partway
                    // through leaves the field null rather than holding a partial set.
                    this.testDeviceIds = list;
                } catch (final JSONException e) {
                    // SWALLOW
                }
            }

            public Builder(@NonNull final LocalArgs localArgs) {
                this.testDeviceIds = new HashSet<>(localArgs.testDeviceIds);
            }

            @NonNull
            public Builder addTestDevice(@NonNull final String deviceId) {
                // The set is created lazily for builders that started from the no-argument
                // constructor, or whose JSON was missing or malformed.
                if (testDeviceIds == null) {
                    testDeviceIds = new HashSet<>();
                }
                this.testDeviceIds.add(deviceId);
                return this;
            }

            @NonNull
            LocalArgs build() {
                if (testDeviceIds == null) {
                    // An empty set is substituted here, so LocalArgs never holds null even when no
                    // device was ever added.
                    testDeviceIds = Collections.emptySet();
                }
                return new LocalArgs(testDeviceIds);
            }
        }
    }

    static class Builder {
        @Nullable
        private ServerArgs.Builder serverArgs;
        @Nullable
        private LocalArgs.Builder localArgs;

        @NonNull
        Builder setServerArgs(@Nullable final ServerArgs.Builder serverArgs) {
            this.serverArgs = serverArgs;
            return this;
        }

        @NonNull
        Builder setLocalArgs(@Nullable final LocalArgs.Builder localArgs) {
            this.localArgs = localArgs;
            return this;
        }

        @NonNull
        Args build() throws InvalidConfigurationException {
            // Defaults apply only to unset builders. A missing server builder leads to the
            // throwing path, while a missing local builder gives an empty test device set.
            if (serverArgs == null) {
                serverArgs = new ServerArgs.Builder();
            }
            if (localArgs == null) {
                localArgs = new LocalArgs.Builder();
            }
            // serverArgs.build() runs first, so an invalid placement id throws before the local
            // arguments are built.
            return new Args(serverArgs.build(), localArgs.build());
        }
    }
}
