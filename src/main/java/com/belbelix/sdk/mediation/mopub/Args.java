/*
 * Turns a string map of mediation extras into an immutable Args holding an ad unit id read from
 * the "adunitid" key. Callers make a Builder from the map and then call build(), which rejects a
 * missing or empty value; the public constructor does no such check.
 */
package com.belbelix.sdk.mediation.mopub;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.mediation.InvalidConfigurationException;

import java.util.Map;

public class Args {

    @NonNull
    public final String adUnitId;

    public Args(@NonNull String adUnitId){
        this.adUnitId = adUnitId;
    }

    public static class Builder {

        @Nullable
        private String adUnitId;

        public Builder(@NonNull Map<String,String> extras) {
            adUnitId = extras.get("adunitid");
        }

        @NonNull
        public Args build() throws InvalidConfigurationException{
            // TextUtils.isEmpty is true for both null and "", so a map without the key and a key
            // mapped to "" both throw, with a message such as "Illegal parameter value
            // adunitid=[null]".
            if (TextUtils.isEmpty(this.adUnitId)) {
                throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]", "adunitid", this.adUnitId));
            }
            return new Args(adUnitId);
        }
    }

}
