/*
 * Checks that settings screens write where their readers look. The legacy review mode set in the
 * main preferences becomes the helper's static flag and is read back from storage after the
 * singletons are reset. The memory game's grid size is saved per deck and shapes the grid the next
 * time that deck's game opens. The tap helper clicks a preference row through the list, so the
 * preference's own click handling runs.
 */
package com.lorvavo.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.preferences.PreferencesActivity;
import com.lorvavo.flashcards.tools.memory.MemoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /**
     * Finds the row whose adapter item is this very preference object, clicks it and lets the main
     * looper run. A preference with no row fails the test, naming its key.
     */
    private static void tap(PreferenceFragment fragment, Preference preference) {
        ListView list = laidOut((ListView) fragment.getView().findViewById(android.R.id.list));
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    @Test
    public void theLegacyModeChosenInTheSettingsIsWhatTheReviewReads() throws Exception {
        start();
        click(activity.findViewById(R.id.btn_settings));
        PreferencesActivity settings = started(PreferencesActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference legacy = (CheckBoxPreference) fragment.findPreference(settings.getString(R.string.LegacyMode));
        // Legacy mode starts off, so one tap must turn both the checkbox and the static flag on.
        assertFalse(FlashcardsHelper.isReviewLegacyMode());
        tap(fragment, legacy);
        assertTrue(legacy.isChecked());
        assertTrue(FlashcardsHelper.isReviewLegacyMode());

        // A new process reads the choice back from the stored settings.
        FlashcardsHelper.setReviewLegacyMode(false);
        // The static flag and the singletons are cleared before helper() is called, so the stored
        // setting is the only way the flag can come back true.
        resetSingletons();
        helper();
        assertTrue(FlashcardsHelper.isReviewLegacyMode());
    }

    @Test
    public void memorySettingsSavedForADeckAreWhatTheGameReadsForThatDeck() {
        // The memory game is a paid tool, so the purchase is recorded first.
        buyUltimateEdition();
        start();
        long deck = queryLong("select _id from decks where title = ?", "EXAMPLE Planets");
        long other = queryLong("select _id from decks where title = ?", "EXAMPLE Flowers");
        MemoryActivity game = Robolectric.buildActivity(MemoryActivity.class,
                new Intent(activity, MemoryActivity.class).putExtra("deck_id", deck)).setup().get();
        menu(game, R.id.action_settings);
        com.lorvavo.flashcards.tools.memory.PreferencesActivity settings = started(com.lorvavo.flashcards.tools.memory.PreferencesActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference(settings.getString(R.string.pref_matrix))).setValue("12");
        idle();

        String key = activity.getString(R.string.pref_matrix);
        // Memory settings live in a preferences file named from the Memory string, an underscore
        // and the deck id. The other deck's file therefore has no value for the same key.
        assertEquals("12", activity.getSharedPreferences(activity.getString(R.string.Memory) + "_" + deck, 0).getString(key, null));
        assertEquals(null, activity.getSharedPreferences(activity.getString(R.string.Memory) + "_" + other, 0).getString(key, null));
        MemoryActivity replay = Robolectric.buildActivity(MemoryActivity.class,
                new Intent(activity, MemoryActivity.class).putExtra("deck_id", deck)).setup().get();
        idle();
        // Reopening the game for the same deck reads "12" and lays out a grid of 3 columns.
        assertEquals(3, replay.<android.widget.GridView>findViewById(R.id.gridview).getNumColumns());
    }
}
