package com.cydanex.modonoche.preference;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.cydanex.modonoche.R;

/**
 * This fragment shows general preferences only.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GeneralPreferenceFragment extends BasePreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the home button.
        setHasOptionsMenu(true);

        // Add 'general' preferences.
        addPreferencesFromResource(R.xml.pref_general);

        // Bind the summaries of EditText/List/Dialog/Ringtone preferences to their values.
        // When their values change, their summaries are updated to reflect the new value.
        PreferenceHelper
                .getInstance()
                .bindPreferenceSummaryToValue(findPreference(R.string.pref_keep_screen_on_key));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (up) acts like back so the fragment leaves the way the system back would.
        if (item.getItemId() == android.R.id.home) {
            // Handle the back click
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
