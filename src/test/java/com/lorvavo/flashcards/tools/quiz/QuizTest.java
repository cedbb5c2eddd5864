/*
 * Drives one quiz end to end through the app's own screens under Robolectric. It opens the EXAMPLE
 * Planets dashboard, starts the last quiz and answers every item, getting every second one wrong.
 * It then checks the result list, the score kept in the activity's preferences, the confidence
 * rows in the database, and that the mini quiz asks exactly the cards that were missed.
 * QuizController keeps the current item and the quiz set in fields that are read by reflection, so
 * the test knows the right answer and what the mini quiz holds.
 */
package com.lorvavo.flashcards.tools.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.AppTestBase;
import com.lorvavo.flashcards.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizTest extends AppTestBase {

    /**
     * The controller comes from the App object the activity runs in, so the reflection helpers
     * read the one the quiz screens use.
     */
    private QuizController controller() {
        return ((App) activity.getApplication()).getQuizController();
    }

    private QuizItem currentItem() throws Exception {
        // getDeclaredField with setAccessible reads the field whatever its access, so the test can
        // see the item on screen and its right answer.
        Field item = QuizController.class.getDeclaredField("quizItem");
        item.setAccessible(true);
        return (QuizItem) item.get(controller());
    }

    /** Answers every item, right when the position is even; returns the cards answered wrong. */
    private Set<Long> answerAll() throws Exception {
        Set<Long> wrong = new HashSet<>();
        // The loop runs as long as a quiz item is on top and ends when the quiz moves to another
        // screen; n counts the answers given.
        for (int n = 0; top() instanceof QuizFragment; n++) {
            QuizItem item = currentItem();
            int choice = item.getRightAnswerIndex();
            if (n % 2 == 1) {
                // Taking the next of four buttons always picks a wrong one: a right index of 3
                // gives 0, and 1 gives 2.
                choice = (choice + 1) % 4;
                wrong.add(item.getCard().getID());
            }
            click(top().getView().findViewWithTag("ToggleButton" + choice));
            // Advancing the main looper by 1.1 s runs work posted for that time, so the quiz can
            // move on before top() is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        return wrong;
    }

    @Test
    public void aQuizScoresTheAnswersShowsTheResultsAndAMiniQuizHoldsTheWrongOnes() throws Exception {
        openDashboard("EXAMPLE Planets");
        long deckId = queryLong("select _id from decks where title = ?", "EXAMPLE Planets");
        click(top().getView().findViewById(R.id.buttonQuiz));
        assertTrue(top() instanceof Quiz);
        click(top().getView().findViewById(R.id.buttonStartLastQuiz));
        Set<Long> wrong = answerAll();

        assertTrue(top() instanceof QuizResultFragment);
        // Eight items answered at n = 0..7, with n = 1, 3, 5 and 7 wrong, gives four distinct
        // wrong cards.
        assertEquals(4, wrong.size());
        ExpandableListView results = top().getView().findViewById(R.id.elv_decks);
        assertEquals(8, results.getExpandableListAdapter().getChildrenCount(0));
        // The scores are a JSON string in the preferences under "quiz" plus the deck id; the "{}"
        // default makes getDouble throw if nothing was saved.
        JSONObject scores = new JSONObject(activity.getPreferences(0).getString("quiz" + deckId, "{}"));
        // Four right out of eight gives 50.0 as the last score.
        assertEquals(50.0, scores.getDouble(activity.getString(R.string.lastScore)), 1e-9);
        // Every one of the deck's eight cards must have a confidence row after the quiz, right or
        // wrong.
        assertEquals(8, queryLong("select count(*) from mgf_confidence m join cards c on m._id = c._id where c.deck_id = ?", String.valueOf(deckId)));

        menu(activity, android.R.id.home);
        assertTrue(top() instanceof Quiz);
        assertEquals("50.0%", ((android.widget.TextView) top().getView().findViewById(R.id.totalScore)).getText().toString());
        click(top().getView().findViewById(R.id.buttonStartMiniQuiz));
        assertTrue(top() instanceof QuizFragment);
        Set<Long> asked = new HashSet<>();
        // Comparing sets checks that the mini quiz holds exactly the missed cards, in any order,
        // with none added or left out.
        for (QuizItem item : controller_items()) asked.add(item.getCard().getID());
        assertEquals(wrong, asked);
    }

    private QuizItem[] controller_items() throws Exception {
        Field set = QuizController.class.getDeclaredField("quizSetController");
        set.setAccessible(true);
        // The quiz set is read the same way as quizItem, and its items are taken with the argument
        // true.
        return ((QuizSetController) set.get(controller())).getQuizItems(true);
    }
}
