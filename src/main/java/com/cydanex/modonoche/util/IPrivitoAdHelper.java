/*
 * Lifecycle callbacks that an ad helper receives from its hosting activity.
 */
package com.cydanex.modonoche.util;

public interface IPrivitoAdHelper {
    void onActivityDestroyed();

    void onActivityPaused();

    void onActivityResumed();
}
