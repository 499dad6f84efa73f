package com.cydanex.modonoche.data;

/***
 * Defines the working mode of the application.
 */
public enum WorkingMode {
    /**
     * Declaration order is the ordinal order.
     */
    MANUAL,
    SCHEDULED,
    AUTO
}
