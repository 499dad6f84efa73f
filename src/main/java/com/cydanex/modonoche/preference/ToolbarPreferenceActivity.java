/*
 * Base preference activity that applies the stored application theme before its views are built,
 * places a support Toolbar above the framework's preference list and uses it as the action bar. It
 * recreates itself when the app theme key changes, listening from onCreate until onDestroy. Each
 * header's fragment opens as a new instance of the same activity class, with the header list
 * hidden.
 */
package com.cydanex.modonoche.preference;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cydanex.modonoche.MainActivity;
import com.cydanex.modonoche.R;
import com.cydanex.modonoche.data.Theme;

public class ToolbarPreferenceActivity extends AppCompatPreferenceActivity {
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the app theme key triggers recreate, which runs onCreate again and so picks up
            // the new theme; other keys are ignored here.
            if("pref_theme_app".equals(key)) {
                recreate();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Theme theme = PreferenceHelper.getInstance().getApplicationTheme();
        Log.d("BaseActivity", String.format("Creating activity with theme: %s", theme.toString()));
        final int themeId = theme == Theme.DARK ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
        // setTheme has to run before super.onCreate so that the views created there use the chosen
        // theme.
        setTheme(themeId);
        PreferenceHelper.getInstance().registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        super.onCreate(savedInstanceState);
        // Relies on the framework's preference layout: the view three parents above the list must
        // be a LinearLayout, or this cast fails.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        ViewGroup barLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        Toolbar bar = (Toolbar) barLayout.findViewById(R.id.toolbar);
        root.addView(barLayout, 0); // insert at top
        setSupportActionBar(bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceHelper.getInstance().unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Intent onBuildStartFragmentIntent(String fragmentName, Bundle args,
                                             int titleRes, int shortTitleRes) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // getClass makes subclasses such as SettingsActivity relaunch themselves; the title extras
        // are added only on API 14 and later.
        intent.setClass(this, getClass());
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmentName);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, titleRes);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_SHORT_TITLE, shortTitleRes);
        }

        return intent;
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The system bars are tinted before the framework inflates the layout.
        MainActivity.tintSystemBarCompat(this);
        super.setContentView(layoutResID);
    }
}
