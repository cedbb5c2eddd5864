/*
 * Shows the memory game settings for one deck, picked by the deck_id extra, in a preference
 * fragment. The fragment's widgets work on the preference manager's shared preferences. On
 * creation it loads them from the deck's own file, whose name is the Memory string plus "_" plus
 * the id. While resumed, it copies each change of the four game keys back into that deck file and
 * sets RESULT_OK, which makes MemoryActivity reload its settings.
 */
package com.lorvavo.flashcards.tools.memory;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import com.lorvavo.flashcards.R;

import java.lang.reflect.Field;

public class PreferencesActivity extends Activity {

    private static final String LOG_TAG = PreferencesActivity.class.getName();
    private long deck_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDeckId();

        SettingsFragment fragment = new SettingsFragment();
        // The fragment's onCreate runs after this commit and needs deck_id to find the deck file,
        // so it is set here first.
        fragment.deck_id = deck_id;
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

        initActionBar();
    }

    @SuppressLint("ApplySharedPref")
    private void initDeckId() {
        Log.d(LOG_TAG, "initDeckId()");
        // Guards against a missing intent, missing extras or a missing key; in each case deck_id
        // stays 0 and the activity backs out.
        if (this.getIntent() != null && this.getIntent().getExtras() != null &&
                this.getIntent().getExtras().containsKey("deck_id")) {
            deck_id = this.getIntent().getExtras().getLong("deck_id", 0);
        }
        if (deck_id == 0) {
            this.onBackPressed();
        }
    }

    private void initActionBar() {
        // Initialize the Action Bar
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            // ActionBar Back Navigation
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setActionBarVisible();
        }
    }

    /**
     * Same menu-key override as in MemoryActivity: the private field is forced to false, and any
     * exception is logged and ignored.
     */
    private void setActionBarVisible() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (null != ex.getMessage()) {
                Log.e(LOG_TAG, ex.getMessage());
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        private long deck_id;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_memory);

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.Memory) + "_" + deck_id, MODE_PRIVATE);

            String matrixText = sharedPreferences.getString(getResources().getString(R.string.pref_matrix),
                    getResources().getString(R.string.pref_memory_matrix_default));
            String reviewTimeText = sharedPreferences.getString(getResources().getString(R.string.pref_review_time),
                    getResources().getString(R.string.pref_memory_review_time_default));
            String playSoundText = sharedPreferences.getString(getResources().getString(R.string.pref_play_sound_key),
                    getResources().getString(R.string.pref_memory_sound_default));
            // These defaults match the ones MemoryActivity uses, so an untouched deck shows the
            // values the game plays with. The setValue and setChecked calls below also write to
            // the manager's preferences, but the listener is registered only in onResume, so they
            // are neither copied nor reported as a change.
            boolean colorText = sharedPreferences.getBoolean(getResources().getString(R.string.pref_colors), true);

            ((ListPreference)findPreference(getString(R.string.pref_matrix))).setValue(matrixText);
            ((ListPreference)findPreference(getString(R.string.pref_review_time))).setValue(reviewTimeText);
            ((ListPreference)findPreference(getString(R.string.pref_play_sound_key))).setValue(playSoundText);
            ((CheckBoxPreference)findPreference(getString(R.string.pref_colors))).setChecked(colorText);

        }

        @Override
        public void onResume() {
            super.onResume();
            // Set up a listener whenever a key changes
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            // Unregistering here pairs with onResume, so only edits made while the screen is shown
            // are copied.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @SuppressLint("ApplySharedPref")
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // Any change, even to a key not copied below, sets RESULT_OK, so MemoryActivity
            // reloads.
            getActivity().setResult(RESULT_OK);

            SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.Memory) + "_" + deck_id, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Only the four game keys are copied; each new value is read from the manager's
            // preferences with the same default that the game uses.
            if (key.equals(getString(R.string.pref_matrix))) {
                editor.putString(key, sharedPreferences.getString(key, getString(R.string.pref_memory_matrix_default)));
            }

            if (key.equals(getString(R.string.pref_review_time))) {
                editor.putString(key, sharedPreferences.getString(key, getString(R.string.pref_memory_review_time_default)));
            }

            if (key.equals(getString(R.string.pref_play_sound_key))) {
                editor.putString(key, sharedPreferences.getString(key, getString(R.string.pref_memory_sound_default)));
            }

            if (key.equals(getString(R.string.pref_colors))) {
                editor.putBoolean(key, sharedPreferences.getBoolean(key, true));
            }

            // commit() writes synchronously, so the deck file holds the value before this screen
            // can return to MemoryActivity.
            editor.commit();
        }
    }
}
