/*
 * Hosts the legacy settings layout with a toolbar acting as the action bar, and turns back actions
 * into navigation up to the parent activity. The toolbar's navigation click and the back key both
 * end in NavUtils.navigateUpFromSameTask. Before API 21 it also supplies AppCompat widgets for
 * framework tags that the inflater leaves unresolved.
 */
package com.cydanex.modonoche.preference.legacy;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import com.cydanex.modonoche.BaseActivity;
import com.cydanex.modonoche.R;

/**
 * Activity that presents the application settings.
 */
public class SettingsActivity extends BaseActivity {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Looked up before setupActionBar, which uses the toolbar without a null check, so
        // activity_settings must contain it.
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setupActionBar();
    }

    private void setupActionBar() {
        setSupportActionBar(mToolbar);

        // getSupportActionBar returns the toolbar-backed bar here because setSupportActionBar ran
        // just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * On API < 21, inflates the AppCompat variants of framework widgets.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = super.onCreateView(name, context, attrs);
        // Only a null result from super is replaced; e.g. a CheckBox tag on API 19 yields an
        // AppCompatCheckBox, while on API 21 or higher, or for an unlisted name, null is returned
        // and the default inflation proceeds.
        if (view == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                switch (name) {
                    case "EditText":
                        return new AppCompatEditText(this, attrs);
                    case "Spinner":
                        return new AppCompatSpinner(this, attrs);
                    case "CheckBox":
                        return new AppCompatCheckBox(this, attrs);
                    case "RadioButton":
                        return new AppCompatRadioButton(this, attrs);
                    case "CheckedTextView":
                        return new AppCompatCheckedTextView(this, attrs);
                    case "Switch":
                        return new SwitchCompat(this, attrs);
                    default:
                        break;
                }
            }
            view = null;
        }
        return view;
    }

    @Override
    public void onBackPressed() {
        // Replaces the default finish with up navigation to the parent declared in the manifest,
        // so back leads to that parent rather than just closing this activity.
        NavUtils.navigateUpFromSameTask(this);
    }

}
