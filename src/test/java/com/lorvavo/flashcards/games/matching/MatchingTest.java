/*
 * Plays the matching game on EXAMPLE Planets and checks the controller's private front and back
 * sets through reflection. A wrong pair leaves the question in play and records confidence rows. A
 * right pair marks both slots -1. Clearing all five questions deals a fresh set.
 */
package com.lorvavo.flashcards.games.matching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.LongSparseArray;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.AppTestBase;
import com.lorvavo.flashcards.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchingTest extends AppTestBase {

    @SuppressWarnings("unchecked")
    private LongSparseArray<Integer> set(String name) throws Exception {
        Field field = MatchingController.class.getDeclaredField(name);
        field.setAccessible(true);
        return (LongSparseArray<Integer>) field.get(((App) activity.getApplication()).getMatchingController());
    }

    /**
     * Slots 0 to 4 are questions and 5 to 9 are answers, found by their ToggleButton tag.
     */
    private void tap(int slot) {
        click(top().getView().findViewWithTag("ToggleButton" + slot));
    }

    /**
     * Returns the first uncleared answer whose value equals the question's when right is true, or
     * differs from it when false. For example, answers 3, -1, 5 with a question value of 5 give
     * index 2 for a right match and 0 for a wrong one.
     */
    private int answerOf(int question, boolean right) throws Exception {
        for (int a = 0; a < 5; a++) {
            if (set("backSet").get(a) > -1 && (set("backSet").get(a).equals(set("frontSet").get(question)) == right)) return a;
        }
        throw new AssertionError();
    }

    @Test
    public void tappingAQuestionAndItsAnswerMatchesThemAndAClearedSetStartsANewOne() throws Exception {
        openDashboard("EXAMPLE Planets");
        click(top().getView().findViewById(R.id.buttonMatching));
        assertTrue(top() instanceof MatchingFragment);

        int wrong = answerOf(0, false);
        tap(0);
        tap(5 + wrong);
        assertTrue(set("frontSet").get(0) > -1);
        assertEquals(2, queryLong("select count(*) from mgf_confidence"));

        int right = answerOf(0, true);
        tap(0);
        tap(5 + right);
        assertEquals(-1, (int) set("frontSet").get(0));
        assertEquals(-1, (int) set("backSet").get(right));

        for (int q = 1; q < 5; q++) {
            int a = answerOf(q, true);
            tap(q);
            tap(5 + a);
        }
        // After the last pair, none of the five questions is -1, so a new set was dealt.
        for (int q = 0; q < 5; q++) assertNotEquals(-1, (int) set("frontSet").get(q));
    }
}
