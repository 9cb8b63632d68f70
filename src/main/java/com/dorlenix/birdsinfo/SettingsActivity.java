/*
 * Hosts the app's preference screen and tells the launching screen whether search-related settings
 * changed. SettingsFragment loads the preference XML and binds seven keys to one static listener.
 * The listener refreshes list summaries, applies the fact-notification toggle after a 500 ms
 * delay, and flags changes to the search field, search condition and nearby-hotspots range. It
 * reaches the activity through the static instance set in onCreate. On back, a flagged change, or
 * a hotspot range different from the one read at creation, returns RESULT_OK.
 */
package com.dorlenix.birdsinfo;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.MenuItem;

import core.base.app.preference.BasePreferenceActivity;

import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.AppUtils;

/**
 * @description: 设置
 */
public class SettingsActivity extends BasePreferenceActivity {
    /**
     * Set in onCreate. The static listener uses it as the Context for notification calls and to
     * set settingsChanged.
     */
    private static SettingsActivity instance;
    private boolean settingsChanged = false;
    /**
     * Hotspot range read at creation, compared with the stored value on back.
     */
    private int initialNearbyHotspotsRange;

    /**
     * Returning true lets every new value be saved.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, Object value) {
            String prefValue = value.toString();
            updateSummary(preference, prefValue);
            String key = preference.getKey();
            if (key.equals("recordfactnotification")) {
                Handler handler = new Handler();
                // Apply the notification setting after a short delay
                final boolean enableNotification = prefValue.equalsIgnoreCase("true");
                // Turning the setting on stores the flag before scheduling. Turning it off cancels
                // before clearing the flag. Errors are only logged.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (enableNotification) {
                                AppPreferences.getInstance().setNotificationOn(true);
                                AppUtils.scheduleFactNotification(instance);
                            } else {
                                AppUtils.cancelFactNotification(instance);
                                AppPreferences.getInstance().setNotificationOn(false);
                            }
                        } catch (Exception e) {
                            Log.e("SettingsActivity", "Error - ", e);
                        }

                    }
                }, 500);
            } else if (key.equals("searchfield") || key.equals("searchcondition")
                    || key.equals("nearbyhotspotsrange")) {
                // These three keys mark the session as changed, so back returns RESULT_OK.
                instance.settingsChanged = true;
            }
            return true;
        }
    };

    /**
     * Shows the stored value's label as soon as the screen opens, before any change fires the
     * listener.
     */
    private static void bindPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        updateSummary(preference, AppPreferences.getInstance().getPreferenceValue(preference.getKey()));
    }

    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Only ListPreference summaries are updated; other preference types keep theirs. A value not
     * among the entry values gives index -1, which clears the summary.
     */
    private static void updateSummary(Preference preference, String stringValue) {
        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the base PreferenceFragment and SettingsFragment may be loaded into this activity
        // by class name.
        return PreferenceFragment.class.getName().equals(fragmentName) || SettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBackPressed() {
        // Even without a flagged change, a hotspot range that differs from the one captured in
        // onCreate counts as changed.
        if (!settingsChanged) {
            if (initialNearbyHotspotsRange != AppPreferences.getInstance().getNearbyHotspotsRange()) {
                settingsChanged = true;
            }
        }
        // Return a result code when settings changed
        if (settingsChanged) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            super.onBackPressed();
        }
        AppUtils.finishTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance is assigned before the fragment is attached, because the static listener
        // dereferences it on the first preference change.
        instance = this;
        setupActionBar();
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        initialNearbyHotspotsRange = AppPreferences.getInstance().getNearbyHotspotsRange();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Each key must exist in the preference XML, because findPreference's result goes
            // straight into bindPreference.
            addPreferencesFromResource(R.xml.preferences);
            // Bind the summary values to their preferences.
            bindPreference(findPreference("viewtype"));
            bindPreference(findPreference("searchfield"));
            bindPreference(findPreference("searchcondition"));
            bindPreference(findPreference("recordwidgetlanguage"));
            bindPreference(findPreference("sizeunit"));
            bindPreference(findPreference("recordfactnotification"));
            bindPreference(findPreference("nearbyhotspotsrange"));
        }
    }
}
