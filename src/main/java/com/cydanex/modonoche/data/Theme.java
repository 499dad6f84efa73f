package com.cydanex.modonoche.data;

/**
 * Defines possible app themes
 */
public enum Theme {
    /**
     * Declaration order is the ordinal order.
     */
    LIGHT,
    DARK
}
