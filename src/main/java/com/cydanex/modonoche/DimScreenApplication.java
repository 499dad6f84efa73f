/*
 * Prepares process-wide state once when the app starts. It first writes preference defaults from
 * two XML screens, then sets up the app's helpers.
 */
package com.cydanex.modonoche;

import android.app.Application;
import android.preference.PreferenceManager;

import com.cydanex.modonoche.preference.PreferenceHandler;
import com.cydanex.modonoche.preference.PreferenceHelper;
import com.cydanex.modonoche.util.FlurryHelper;
import com.cydanex.modonoche.util.PrivitoHelper;

public class DimScreenApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The second screen reads again: the first call already marked the defaults as set.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        PreferenceManager.setDefaultValues(this, R.xml.pref_notification, true);
        // The defaults are written first, so they are present before any of the helpers below is
        // set up.
        PreferenceHelper.initialize(this);
        FlurryHelper.initialize(this);
        PrivitoHelper.onApplicationCreated(this);
        PreferenceHandler.initialize(this);
    }

    /**
     * Static, so it needs no instance; returns the versionName of this build from BuildConfig.
     */
    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }
}
