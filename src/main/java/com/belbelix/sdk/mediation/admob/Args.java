package com.belbelix.sdk.mediation.admob;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.mediation.Gender;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationLogger;
import com.google.android.gms.ads.AdRequest;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Releated to the AdMob arguments used within the Belbelix adapters.
 */
public class Args {

    @NonNull
    public final String adUnitId;
    @NonNull
    final Set<String> testDeviceIds;
    @Nullable
    final Location location;
    @Nullable
    final Date birthday;
    @Nullable
    final Integer gender;

    /**
     * Simple Constructor.
     *
     * @param serverArgs     The server arguments of the request. Cannot be null.
     * @param localArgs The local arguments of the request. Cannot be null.
     */
    Args(@NonNull ServerArgs serverArgs, @NonNull LocalArgs localArgs) {
        // ServerArgs is only created by its validating builder, so adUnitId is never null or empty
        // here.
        adUnitId = serverArgs.adUnitId;
        // The same read-only set held by localArgs, not a copy.
        testDeviceIds = localArgs.testDeviceIds;
        location = localArgs.location;
        birthday = localArgs.birthday;
        gender = localArgs.gender;
    }

    /**
     * @param mediationLogger An instance of {@link MediationLogger}
     *
     * @return The new AdRequest.
     */
    @NonNull
    public AdRequest buildAdRequest(@NonNull MediationLogger mediationLogger) {

        final AdRequest.Builder builder = new AdRequest.Builder();

        // The ids come from a set, so each is added once.
        for (String testDeviceId : testDeviceIds) {
            builder.addTestDevice(testDeviceId);
        }

        // Each optional value is applied and logged only when present; a null leaves it off the
        // request.
        if (location != null) {
                // Sets the location of current user.
                builder.setLocation(location);
                mediationLogger.debug("This location setted in AdMob: " + location);
            }

        if (birthday != null) {
            // Sets the birth date of current user.
            builder.setBirthday(birthday);

            mediationLogger.debug("This user birthday setted in AdMob from Birthday field: " + birthday);
        }

        if (gender != null) {
            // Holds 0, 1 or 2 as mapped in LocalArgs.Builder.setGender.
            builder.setGender(gender);

            mediationLogger.debug("This user GENDER setted in AdMob: " + gender);
        }

        return builder.build();
    }

    /**
     * Represents the server side parameters.
     */
    static class ServerArgs {

        @NonNull
        final String adUnitId;

        /**
         * Creates a new instance.
         *
         * @param adUnitId The adUnitId.
         */
        private ServerArgs(@NonNull String adUnitId) {
            this.adUnitId = adUnitId;
        }

        /**
         * A fluent builder for {@link ServerArgs}.
         */
        static class Builder {
            @Nullable
            private String adUnitId;

            /**
             * Simple constructor.
             */
            public Builder() {
            }

            /**
             * Creates a new instance. It parses the provided server settings.
             *
             * @param settings The settings as provided by the Ad Server. Cannot be null.
             */
            Builder(@NonNull Map<String, String> settings) {
                // The key must match "adunitid" exactly; a missing entry leaves null, which
                // build() rejects.
                adUnitId = settings.get("adunitid");
            }

            /**
             * @return The new ServerArgs.
             */
            @NonNull
            ServerArgs build() throws InvalidConfigurationException {
                // Rejects both null and "". A missing key gives the message "Illegal parameter
                // value adunitid=[null]".
                if (TextUtils.isEmpty(adUnitId)) {
                    throw new InvalidConfigurationException(
                            String.format("Illegal parameter value %s=[%s]", "adunitid", adUnitId));
                }

                return new ServerArgs(adUnitId);
            }
        }
    }

    /**
     * Represents the runtime local parameters.
     */
    static class LocalArgs {

        @NonNull
        final Set<String> testDeviceIds;
        @Nullable
        final Location location;
        @Nullable
        final Date birthday;
        @Nullable
        final Integer gender;


        /**
         * Creates a new instance.
         */
        private LocalArgs(@NonNull Set<String> testDeviceIds, @Nullable Location location,
                          @Nullable Date birthday, @Nullable Integer gender) {
            // The builder's set is wrapped as a read-only view, not copied, so later additions
            // through the same builder would show through here.
            this.testDeviceIds = Collections.unmodifiableSet(testDeviceIds);
            this.location = location;
            this.birthday = birthday;
            this.gender = gender;
        }

        /**
         * @return A Builder for this instance.
         */
        @NonNull
        Builder newBuilder() {
            return new Builder(this);
        }

        /**
         * A fluent builder for {@link LocalArgs}.
         */
        static class Builder {

            @Nullable
            private Set<String> testDeviceIds;
            @Nullable
            private Location location;
            @Nullable
            private Date birthday;
            @Nullable
            private Integer gender;


            /**
             * Simple constructor.
             */
            public Builder() {

            }

            /**
             * Constructor from a previous LocalArgs.
             *
             * @param origin The origin LocalArgs. Cannot be null.
             */
            public Builder(@NonNull LocalArgs origin) {
                // Only the test devices are carried over, into a fresh mutable set. Location,
                // birthday and gender start out null.
                this.testDeviceIds = new HashSet<>(origin.testDeviceIds);
            }

            @NonNull
            public Builder setLocation(@Nullable Location location) {
                this.location = location;
                return this;
            }

            @NonNull
            public Builder setBirthday(@Nullable Date birthday) {
                this.birthday = birthday;
                return this;
            }

            @NonNull
            public Builder setGender(@Nullable Gender gender) {
                // A null gender keeps any value set earlier. MALE, FEMALE and OTHER map to 1, 2
                // and 0, the integers later passed to AdRequest.Builder.setGender.
                if (gender != null) {
                    switch (gender) {
                        case MALE:
                            this.gender = 1;
                            break;
                        case FEMALE:
                            this.gender = 2;
                            break;
                        case OTHER:
                            this.gender = 0;
                            break;
                    }
                }
                return this;
            }

            /**
             * Add a test device
             *
             * @param deviceId The test device ID.
             *
             * @return The Builder itself.
             */
            @NonNull
            public Builder addTestDevice(@NonNull String deviceId) {
                // Created on first use; build() falls back to an empty set if no device was ever
                // added.
                if (testDeviceIds == null) {
                    testDeviceIds = new HashSet<>();
                }
                testDeviceIds.add(deviceId);
                return this;
            }

            /**
             * @return The final LocalArgs object.
             */
            @NonNull
            LocalArgs build() {
                // With no devices added an empty set is used, so testDeviceIds is never null.
                if (testDeviceIds == null) {
                    testDeviceIds = Collections.emptySet();
                }
                return new LocalArgs(testDeviceIds,location,birthday,gender);
            }
        }
    }

    /**
     * A builder for {@link Args}
     */
    static class Builder {
        @Nullable
        private ServerArgs.Builder serverArgs;
        @Nullable
        private LocalArgs.Builder localArgs;

        @NonNull
        Builder setServerArgs(@Nullable ServerArgs.Builder serverArgs) {
            this.serverArgs = serverArgs;
            return this;
        }

        @NonNull
        Builder setLocalArgs(@Nullable LocalArgs.Builder localArgs) {
            this.localArgs = localArgs;
            return this;
        }

        @NonNull
        Args build() throws InvalidConfigurationException {
            // Without server args an empty builder is used, and its build() always throws because
            // adUnitId is null.
            if (serverArgs == null) {
                serverArgs = new ServerArgs.Builder();
            }
            if (localArgs == null) {
                localArgs = new LocalArgs.Builder();
            }
            // Server args are built first, so an invalid configuration throws before any local
            // args are built.
            return new Args(serverArgs.build(), localArgs.build());
        }
    }
}
