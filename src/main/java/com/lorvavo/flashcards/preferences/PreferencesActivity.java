/*
 * Shows the app's settings by placing a MainFragment into the activity's content view, and makes
 * the action bar's home button lead back.
 */
package com.lorvavo.flashcards.preferences;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * The settings screen: hosts MainFragment, which builds its entries in code.
 */
public class PreferencesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MainFragment()).commit();

        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar; then no Up button is set up.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
