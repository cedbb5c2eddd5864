package com.lorvavo.flashcards.games.q_battle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lorvavo.flashcards.AppTestBase;
import com.lorvavo.flashcards.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        answer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    @Test
    public void aRightAnswerScoresForThePlayerWhoTappedAndAWrongOneLocksThatPlayerForThePenalty() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        openDashboard("EXAMPLE Planets");
        click(top().getView().findViewById(R.id.buttonQBattle));
        QBattleActivity game = started(QBattleActivity.class);
        click(game.findViewById(R.id.tv_timerBlue));
        click(game.findViewById(R.id.tv_timerRed));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        touch(game, "webViewBlue" + rightAnswer(game, "Blue"));
        assertEquals(1, field(game, "answeredBlue"));
        assertEquals(0, field(game, "answeredRed"));

        int redRight = rightAnswer(game, "Red");
        touch(game, "webViewRed" + (redRight + 1) % 3);
        assertEquals(0, field(game, "answeredRed"));
        // During the penalty the red answers take no taps, not even the right one.
        touch(game, "webViewRed" + rightAnswer(game, "Red"));
        assertEquals(0, field(game, "answeredRed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        touch(game, "webViewRed" + rightAnswer(game, "Red"));
        assertEquals(1, field(game, "answeredRed"));
    }
}
