/*
 * Initializes the ad library once the application is created, and switches it to test mode when
 * the build flag asks for test ads.
 */
package com.cydanex.modonoche.util;

import android.app.Application;

import com.belbelix.sdk.Belbelix;
import com.cydanex.modonoche.BuildConfig;

public class PrivitoHelper {
    public static void onApplicationCreated(Application application) {
        Belbelix.onApplicationCreated(application);

        if (BuildConfig.USE_TEST_ADS) {
            Belbelix.setTestMode(true);
        }
    }
}
