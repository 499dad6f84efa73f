/*
 * Turns the server parameter map for one ad request into an immutable set of three Chartboost
 * values. The nested builder copies the entries keyed app_id, location and signature when it is
 * constructed. build() checks them in that order and throws InvalidConfigurationException for the
 * first one that is missing or empty, naming the key and showing the raw value. It returns an Args
 * only when all three are present.
 */
package com.belbelix.sdk.mediation.chartboost;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.mediation.InvalidConfigurationException;

import java.util.Map;

public class Args {

    @NonNull
    public final String appId;
    @NonNull
    public final String location;
    @NonNull
    public final String appSignature;

    private Args(@NonNull final String appId, @NonNull final String location, @NonNull final String appSignature) {
        this.appId = appId;
        this.location = location;
        this.appSignature = appSignature;
    }

    static class Builder {

        @Nullable
        private final String appId;
        @Nullable
        private final String location;
        @Nullable
        private final String appSignature;

        /**
         * The map is read once here, so later changes to it are not seen by build(). An absent key
         * leaves its field null.
         */
        Builder(@NonNull final Map<String, String> serverParameters) {
            appId = serverParameters.get("app_id");
            location = serverParameters.get("location");
            appSignature = serverParameters.get("signature");
        }

        @NonNull
        Args build() throws InvalidConfigurationException {
            // TextUtils.isEmpty treats null and "" alike, so a missing key and an empty value fail
            // the same way. For example, with no app_id entry the message is Illegal parameter
            // value app_id=[null].
            if (TextUtils.isEmpty(appId)) {
                throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]",
                        "app_id", appId));
            }

            if (TextUtils.isEmpty(location)) {
                throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]",
                        "location", location));
            }

            if (TextUtils.isEmpty(appSignature)) {
                throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]",
                        "signature", appSignature));
            }

            // Each field is non-empty at this point, which is what the @NonNull fields of Args
            // rely on.
            return new Args(appId, location, appSignature);
        }
    }
}
