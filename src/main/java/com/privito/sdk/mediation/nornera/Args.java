/*
 * Holds the settings for one ad request to the network SDK. It merges the server-supplied app id
 * and ad unit id with locally set test devices, keywords, birthday and gender. ServerArgs and
 * LocalArgs each come from their own Builder, and Args.Builder combines them, creating empty
 * builders for any part not set. Its build throws InvalidConfigurationException when either server
 * id is empty. A finished Args feeds buildAdRequest on each load and toOptions during SDK setup,
 * while LocalArgs can be flattened to a string map with asSettings and rebuilt from it, with both
 * sets stored as JSON arrays.
 */
package com.privito.sdk.mediation.nornera;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.privito.sdk.mediation.Gender;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.NorneRaOptions;
import com.nornera.android.ads.profile.UserProfile;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class Args {
    @NonNull private final String appId;
    @NonNull private final String adUnitId;
    @NonNull private final Set<String> testDeviceIds;
    @Nullable private final Set<String> keywords;
    @Nullable private final Date birthday;
    @Nullable private final UserProfile.Gender gender;

    /**
     * Private, so instances come only from Args.Builder after both parts have passed their own
     * build step; the sets are kept by reference here, not copied.
     */
    private Args(@NonNull ServerArgs serverArgs, @NonNull LocalArgs localArgs) {
        this.appId = serverArgs.appId;
        this.adUnitId = serverArgs.adUnitId;
        this.testDeviceIds = localArgs.testDeviceIds;
        this.keywords = localArgs.keywords;
        this.birthday = localArgs.birthday;
        this.gender = localArgs.gender;
    }

    @NonNull
    AdRequest buildAdRequest() {
        // A profile is attached to every request; a birthday or gender that is null is simply not
        // set on it.
        UserProfile profile = new UserProfile();
        if (this.birthday != null) {
            profile.setBirthdate(this.birthday);
        }
        if (this.gender != null) {
            profile.setGender(this.gender);
        }

        AdRequest adRequest = new AdRequest();
        adRequest.setAdUnitId(this.adUnitId);
        adRequest.setUserProfile(profile);
        // Never null at this point, because LocalArgs.Builder.build substitutes an empty set for
        // unset keywords.
        adRequest.setKeywords(this.keywords);
        return adRequest;
    }

    @NonNull
    NorneRaOptions toOptions(@NonNull NorneRaOptions options) {
        // Changes the given options in place and returns the same instance, so a caller can pass
        // NorneRaOptions.getInstance straight through.
        options.setAdsKey(this.appId);
        // The array follows the set's iteration order, which for a HashSet is not defined; for
        // example, devices {"a","b"} become a two-element array in either order.
        options.setDevelopmentDevices(this.testDeviceIds.toArray(new String[this.testDeviceIds.size()]));
        return options;
    }

    static final class ServerArgs {
        @NonNull final String appId;
        @NonNull final String adUnitId;

        private ServerArgs(@NonNull String appId, @NonNull String adUnitId) {
            this.appId = appId;
            this.adUnitId = adUnitId;
        }

        static class Builder {
            @NonNull private static final String APP_ID = "app_id";
            @NonNull private static final String AD_UNIT_ID = "ad_unit_id";

            @Nullable private String appId;
            @Nullable private String adUnitId;

            Builder() {
            }

            /**
             * A key missing from the map leaves its field null, which build then rejects.
             */
            Builder(@NonNull final Map<String, String> settings) {
                this.appId = settings.get(APP_ID);
                this.adUnitId = settings.get(AD_UNIT_ID);
            }

            @NonNull
            ServerArgs build() throws InvalidConfigurationException {
                // TextUtils.isEmpty rejects both null and "", and app_id is checked first, so a
                // map missing both keys reports only app_id; the message embeds the value, for
                // example app_id=[null].
                if (TextUtils.isEmpty(this.appId)) {
                    throw new InvalidConfigurationException("Illegal parameter value " + APP_ID + "=[" + this.appId + "]");
                }
                if (TextUtils.isEmpty(this.adUnitId)) {
                    throw new InvalidConfigurationException("Illegal parameter value " + AD_UNIT_ID + "=[" + this.adUnitId + "]");
                }
                return new ServerArgs(this.appId, this.adUnitId);
            }
        }
    }

    static final class LocalArgs {
        @NonNull private static final String TEST_DEVICE_IDS = "testDeviceIds";
        @NonNull private static final String KEYWORDS = "keywords";

        @NonNull final Set<String> testDeviceIds;
        @NonNull final Set<String> keywords;
        @Nullable final Date birthday;
        @Nullable final UserProfile.Gender gender;

        private LocalArgs(@NonNull Set<String> testDeviceIds, @NonNull Set<String> keywords, @Nullable Date birthday, @Nullable UserProfile.Gender gender) {
            // Device ids are exposed through a read-only view; to change them, callers go through
            // newBuilder, which copies.
            this.testDeviceIds = Collections.unmodifiableSet(testDeviceIds);
            this.keywords = keywords;
            this.birthday = birthday;
            this.gender = gender;
        }

        /**
         * The returned builder starts from copies of this instance's sets and birthday, so edits
         * to it never change this LocalArgs.
         */
        @NonNull
        Builder newBuilder() {
            return new Builder(this);
        }

        @NonNull
        Map<String, String> asSettings() {
            final Map<String, String> settings = new HashMap<>();
            settings.put(TEST_DEVICE_IDS, new JSONArray(this.testDeviceIds).toString());
            settings.put(KEYWORDS, new JSONArray(this.keywords).toString());
            return settings;
        }

        static class Builder {
            @Nullable private Set<String> testDeviceIds;
            @Nullable private Set<String> keywords;
            @Nullable private Date birthday;
            @Nullable private UserProfile.Gender gender;

            Builder() {

            }

            Builder(@NonNull LocalArgs origin) {
                this.testDeviceIds = new HashSet<>(origin.testDeviceIds);
                this.keywords = new HashSet<>(origin.keywords);
                // Date is mutable, so a new Date with the same millisecond value is made instead
                // of sharing the origin's instance.
                this.birthday = origin.birthday == null ? null : new Date(origin.birthday.getTime());
                this.gender = origin.gender;
            }

            /**
             * Reads only the two set entries, leaving birthday and gender null; parse turns an
             * absent or unparsable value into an empty set, never null.
             */
            Builder(@NonNull Map<String, String> settings) {
                this.testDeviceIds = parse(settings, TEST_DEVICE_IDS);
                this.keywords = parse(settings, KEYWORDS);
            }

            @NonNull
            private static Set<String> parse(@NonNull Map<String, String> settings, @NonNull String key) {
                Set<String> set;
                try {
                    set = new HashSet<>();
                    // A missing key and malformed JSON both end up as an empty set.
                    String value = settings.get(key);
                    if (value == null) {
                        return set;
                    }
                    JSONArray json = new JSONArray(value);
                    if (json.length() > 0) {
                        for (int i = 0; i < json.length(); i++) {
                            // Entries go into a set, so duplicates collapse: ["a","a","b"] yields
                            // two entries.
                            set.add(json.getString(i));
                        }
                    }
                } catch (JSONException ignore) {
                    // Replaces any partly filled set, so one bad element discards the whole list.
                    set = new HashSet<>();
                }
                return set;
            }

            @NonNull
            Builder setBirthday(@Nullable Date birthday) {
                this.birthday = birthday;
                return this;
            }

            /**
             * Maps the mediation layer's gender onto the SDK enum, with OTHER becoming UNDEFINED;
             * a null argument or any other constant leaves the earlier gender in place instead of
             * clearing it.
             */
            @NonNull
            Builder setGender(@Nullable Gender gender) {
                if (gender != null) {
                    switch (gender) {
                        case MALE:
                            this.gender = UserProfile.Gender.MALE;
                            break;
                        case FEMALE:
                            this.gender = UserProfile.Gender.FEMALE;
                            break;
                        case OTHER:
                            this.gender = UserProfile.Gender.UNDEFINED;
                            break;
                        default:
                            break;
                    }
                }
                return this;
            }

            @NonNull
            Builder addTestDevice(@NonNull String deviceId) {
                if (testDeviceIds == null){
                    this.testDeviceIds = new HashSet<>();
                }
                testDeviceIds.add(deviceId);
                return this;
            }

            @NonNull
            Builder addKeyword(@NonNull String keyword) {
                if (keywords == null){
                    this.keywords = new HashSet<>();
                }
                keywords.add(keyword);
                return this;
            }

            @NonNull
            LocalArgs build() {
                // Unset collections become empty sets so a built LocalArgs never holds null for
                // either.
                if (testDeviceIds == null){
                    testDeviceIds = Collections.emptySet();
                }
                if (keywords == null) {
                    keywords = Collections.emptySet();
                }
                return new LocalArgs(testDeviceIds, keywords, birthday, gender);
            }
        }
    }

    static class Builder {
        @Nullable private ServerArgs.Builder serverArgs;
        @Nullable private LocalArgs.Builder localArgs;

        /**
         * Null is accepted; build then falls back to an empty ServerArgs.Builder, which always
         * fails validation for lack of ids.
         */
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
            if (this.serverArgs == null) {
                this.serverArgs = new ServerArgs.Builder();
            }

            if (this.localArgs == null) {
                this.localArgs = new LocalArgs.Builder();
            }

            return new Args(this.serverArgs.build(), this.localArgs.build());
        }
    }
}
