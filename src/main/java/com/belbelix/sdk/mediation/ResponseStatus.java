package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;

import com.belbelix.sdk.network.ServerException;

import java.io.IOException;

/**
 * Why an ad did not load.
 */
public enum ResponseStatus {
    /**
     * The server had no ad for the ad unit that this build can show.
     */
    NO_FILL,
    /**
     * The server could not be reached.
     */
    NETWORK_ERROR,
    /**
     * The server answered with an error.
     */
    SERVER_ERROR;

    /**
     * @return the status of a load that failed with the error
     */
    @NonNull
    public static ResponseStatus of(@NonNull final IOException error) {
        // Any IOException that is not a ServerException, timeouts included, counts as
        // NETWORK_ERROR; this method never returns NO_FILL.
        return error instanceof ServerException ? SERVER_ERROR : NETWORK_ERROR;
    }
}
