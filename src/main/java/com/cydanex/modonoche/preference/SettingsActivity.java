/*
 * Settings screen built on the toolbar preference activity. It loads its header list from XML,
 * chooses one or two panes from the screen configuration and handles the Up button. When the
 * framework asks to show a fragment, it accepts only known fragment classes.
 */
package com.cydanex.modonoche.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.cydanex.modonoche.R;

import java.util.List;

public class SettingsActivity extends ToolbarPreferenceActivity {
    // Constants
    private static final String LOG_TAG = "SettingsActivity";

    // Helper methods to deal with activity layout
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private static boolean isLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    private static boolean isLandscape(Context context){
        return context.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    /**
     * Set up the action bar, if it is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        // The superclass gets the first chance at Up; only if it does not handle the item does the
        // activity navigate to its parent, and the event is reported as consumed either way.
        if (id == android.R.id.home) {
            if (!super.onMenuItemSelected(featureId, item)) {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used when the screen size class is xlarge, or when it is at least normal
        // and the device is in landscape; otherwise headers and settings are shown one screen at a
        // time.
        return isXLargeTablet(this) || (isLargeTablet(this) && isLandscape(this));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any class name other than these three is rejected, and PreferenceActivity then refuses
        // to instantiate that fragment.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }
}
