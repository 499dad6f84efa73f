/*
 * Applies the user's saved light or dark theme to every activity that extends it.
 */
package com.cydanex.modonoche;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.cydanex.modonoche.data.Theme;
import com.cydanex.modonoche.preference.PreferenceHelper;

/**
 * An activity in the app theme that the user chose.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Theme theme = PreferenceHelper.getInstance().getApplicationTheme();
        Log.d("BaseActivity", String.format("Creating activity with theme: %s", theme.toString()));
        // Must run before super.onCreate so AppCompat builds the window with this theme. DARK
        // picks the dark style, and any other value picks the light one.
        setTheme(theme == Theme.DARK ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        super.onCreate(savedInstanceState);
    }
}
