package com.belbelix.sdk.mediation;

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
    SERVER_ERROR
}
