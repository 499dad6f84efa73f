/*
 * Adds string-resource overloads for finding and removing preferences on top of
 * PreferenceFragment, so subclasses refer to preferences by key resource id.
 */
package com.cydanex.modonoche.preference;

import android.annotation.TargetApi;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.StringRes;

/**
 * A base abstract preference fragment only containing common fragment methods.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class BasePreferenceFragment extends PreferenceFragment {

    /**
     * Resolves the resource id to its key string, then looks the preference up by that key.
     */
    protected Preference findPreference(@StringRes int resourceId) {
        return findPreference(getString(resourceId));
    }

    protected void removePreference(@StringRes int resourceId) {
        removePreference(findPreference(resourceId));
    }

    protected void removePreference(Preference pref) {
        // A preference that isn't found, such as one already removed, is ignored.
        if (pref == null) return;

        PreferenceScreen prefs = getPreferenceScreen();
        prefs.removePreference(pref);
    }
}
