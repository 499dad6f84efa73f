package com.cydanex.modonoche.data;

/***
 * Defines how auto mode ends once the screen turns on.
 */
public enum AutoModeType {
    /**
     * Declaration order is the ordinal order.
     */
    TIME_LAPSE,
    /**
     * Settings store the ordinal, so add new values after this one and never reorder them.
     */
    LOCK_SCREEN
}
