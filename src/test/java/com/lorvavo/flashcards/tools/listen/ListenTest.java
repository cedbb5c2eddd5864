/*
 * Checks that each deck keeps its own listen settings and that playback follows them. Opening the
 * settings screen creates a row for that deck only; picking the second side first on one deck
 * leaves another deck at the first side; playing then speaks the back, and after the side pause,
 * the front. Speech goes through the front and back TextToSpeech engines of the App's TTS
 * controller and is read back from their shadows.
 */
package com.lorvavo.flashcards.tools.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.AppTestBase;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.pojos.ListenSettings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListenTest extends AppTestBase {

    private String spoken(TextToSpeech engine) {
        // Null until the engine has spoken.
        return shadowOf(engine).getLastSpokenText();
    }

    @Test
    public void theDeckIsReadInTheOrderItsListenSettingsGive() throws Exception {
        buyUltimateEdition();
        openDashboard("EXAMPLE Flowers");
        click(top().getView().findViewById(R.id.buttonListen));
        // Index 1 of the compound drawables is the top one, so the play button must show an icon
        // above its text.
        assertNotNull(((TextView) top().getView().findViewById(R.id.tv_play)).getCompoundDrawables()[1]);
        menu(activity, R.id.action_listen_settings);
        long flowers = queryLong("select _id from decks where title = ?", "EXAMPLE Flowers");
        // Opening the settings screen stores a row for the open deck and for no other deck.
        assertEquals(1, queryLong("select count(*) from listen_settings"));
        assertEquals(1, queryLong("select count(*) from listen_settings where _id = ?", String.valueOf(flowers)));

        openDashboard("EXAMPLE Spanish 0-9");
        long spanish = queryLong("select _id from decks where title = ?", "EXAMPLE Spanish 0-9");
        long planets = queryLong("select _id from decks where title = ?", "EXAMPLE Planets");
        click(top().getView().findViewById(R.id.buttonListen));
        menu(activity, R.id.action_listen_settings);
        assertEquals(ListenSettingsFragment.class, top().getClass());
        // Choosing rb_side21 sets the second side first for this deck only; the other deck keeps
        // the first side.
        click(top().getView().findViewById(R.id.rb_side21));
        assertEquals(ListenSettingsFragment.SIDE_2ND, new ListenSettings(helper(), spanish).getSide());
        assertEquals(ListenSettingsFragment.SIDE_1ST, new ListenSettings(helper(), planets).getSide());

        // Going back to the listen screen and idling lets the engines be created before they are
        // read.
        activity.onBackPressed();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        App app = (App) activity.getApplication();
        TextToSpeech front = app.getTtsController().getTtsFront();
        TextToSpeech back = app.getTtsController().getTtsBack();
        click(top().getView().findViewById(R.id.tv_play));
        // With the second side first, the first card's back is spoken by the back engine while the
        // front engine has not spoken yet.
        assertEquals("0", spoken(back));
        assertNull(spoken(front));
        // The side pause (1 s) is measured on the wall clock from the first quiet poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Sleeps past the 1 s pause on the wall clock; the next looper run then lets the poll
        // speak the front.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("cero", spoken(front));
    }
}
