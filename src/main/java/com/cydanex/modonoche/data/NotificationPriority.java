package com.cydanex.modonoche.data;

/***
 * Defines possible values for the priority of the notification.
 */
public enum NotificationPriority {
    /**
     * Declaration order is the ordinal order.
     */
    MAX,
    NORMAL,
    MIN
}
