package com.belbelix.sdk.consts;

/**
 * The kinds of ad that the SDK asks its server for.
 */
public enum AdType {
    /**
     * The constant's name is part of the AdUnitStorage key, so renaming it changes the keys.
     */
    BANNER,
    NATIVE
}
