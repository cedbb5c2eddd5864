/*
 * Drives the two-player quiz on EXAMPLE Planets and reads the activity's private counters and item
 * list through reflection. Each game first needs both timer labels tapped and the countdown to
 * pass. Answers are views tagged with the player's colour and an index, hit with a single touch-up
 * event. The tests cover a deck too small to play, leaving before the clock starts, scoring, and
 * the wrong-answer penalty.
 */
package com.lorvavo.flashcards.games.q_battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorvavo.flashcards.AppTestBase;
import com.lorvavo.flashcards.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QBattleTest extends AppTestBase {

    private static Object field(QBattleActivity game, String name) throws Exception {
        Field field = QBattleActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    @SuppressWarnings("unchecked")
    private static int rightAnswer(QBattleActivity game, String player) throws Exception {
        List<QBattleItem> items = (List<QBattleItem>) field(game, "qBattleItemSparseArray");
        return items.get((int) field(game, "current" + player + "Item")).getRightAnswerIndex();
    }

    private static void touch(QBattleActivity game, String tag) {
        View answer = game.findViewById(android.R.id.content).findViewWithTag(tag);
        // A single ACTION_UP at 0,0 is sent, then the looper runs so the answer's effects show
        // before the assertions.
        answer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private void openQBattle(String title) {
        // The touchscreen feature is reported before the dashboard opens the game.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        openDashboard(title);
        click(top().getView().findViewById(R.id.buttonQBattle));
    }

    @Test
    public void aDeckOfTwoCardsGoesBackInsteadOfHanging() {
        start();
        long planets = queryLong("select _id from decks where title = ?", "EXAMPLE Planets");
        // Deletes the card at offset 2 until the query finds none, leaving exactly two cards; the
        // game must then finish instead of playing.
        for (long card; (card = queryLong("select _id from cards where deck_id = ? limit 1 offset 2", String.valueOf(planets))) > 0; ) {
            helper().deleteCard(card);
        }
        openQBattle("EXAMPLE Planets");
        assertTrue(started(QBattleActivity.class).isFinishing());
    }

    @Test
    public void leavingDuringTheCountdownStartsNoGameClock() {
        openQBattle("EXAMPLE Planets");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<QBattleActivity> game = Robolectric.buildActivity(QBattleActivity.class, intent).setup();
        click(game.get().findViewById(R.id.tv_timerBlue));
        click(game.get().findViewById(R.id.tv_timerRed));
        // Two seconds is still inside the countdown. The red timer's text is recorded here and
        // must stay unchanged through the 70 seconds after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView red = game.get().findViewById(R.id.tv_timerRed);
        String shown = red.getText().toString();
        game.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertEquals(shown, red.getText().toString());
    }

    @Test
    public void aRightAnswerScoresForThePlayerWhoTappedAndAWrongOneLocksThatPlayerForThePenalty() throws Exception {
        openQBattle("EXAMPLE Planets");
        QBattleActivity game = started(QBattleActivity.class);
        click(game.findViewById(R.id.tv_timerBlue));
        click(game.findViewById(R.id.tv_timerRed));
        // Five seconds lets the countdown end, so answers are accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        touch(game, "webViewBlue" + rightAnswer(game, "Blue"));
        assertEquals(1, field(game, "answeredBlue"));
        assertEquals(0, field(game, "answeredRed"));

        int redRight = rightAnswer(game, "Red");
        // (redRight + 1) % 3 always picks a different answer of the three; for example, a right
        // index of 2 gives 0.
        touch(game, "webViewRed" + (redRight + 1) % 3);
        assertEquals(0, field(game, "answeredRed"));
        // During the penalty the red answers take no taps, not even the right one.
        touch(game, "webViewRed" + rightAnswer(game, "Red"));
        assertEquals(0, field(game, "answeredRed"));
        // After 2.1 seconds the penalty has ended, so the right tap now counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        touch(game, "webViewRed" + rightAnswer(game, "Red"));
        assertEquals(1, field(game, "answeredRed"));
    }
}
