package com.belbelix.sdk.mediation;

/**
 * The user's gender, as an app may report it to improve ad responses.
 */
public enum Gender {
    /**
     * Declaration order gives MALE ordinal 0 and FEMALE ordinal 1.
     */
    MALE,
    FEMALE
}
