/*
 * Plays the memory game on a sample deck. It finds two cells holding the same card, turns them,
 * and checks both leave the board and a confidence row is stored; then it turns two cells holding
 * different cards and checks the face shows, is hidden again, and the cell stays on the board.
 * Cells are chosen by card id in the adapter's MemoryCard array, not by their position.
 */
package com.lorvavo.flashcards.tools.memory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.lorvavo.flashcards.AppTestBase;
import com.lorvavo.flashcards.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryTest extends AppTestBase {

    private static void turn(ImageAdapter board, int cell) {
        // Each cell's view is the adapter's item; clicking its button turns the cell.
        click(((View) board.getItem(cell)).findViewById(R.id.button));
    }

    @Test
    public void aMatchingPairIsTakenOffTheBoardAndAWrongPairTurnsBack() throws Exception {
        buyUltimateEdition();
        openDashboard("EXAMPLE Planets");
        click(top().getView().findViewById(R.id.buttonMemory));
        MemoryActivity game = started(MemoryActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        GridView grid = game.findViewById(R.id.gridview);
        laidOut(grid);
        ImageAdapter board = (ImageAdapter) grid.getAdapter();
        MemoryCard[] cells = board.getMemoryCards();
        // The board must hold 16 cells.
        assertEquals(16, cells.length);

        // pair is the first cell after 0 with the same card id, other the first cell that is
        // neither pair nor shares cell 0's card; e.g. ids [4,7,4,...] give pair 2 and other 1.
        int first = 0, pair = 1, other = 1;
        while (cells[pair].getCard().getID() != cells[first].getCard().getID()) pair++;
        while (other == pair || cells[other].getCard().getID() == cells[first].getCard().getID()) other++;
        turn(board, first);
        turn(board, pair);
        // 1100 ms of looper time covers the delay before a matched pair leaves the board.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.INVISIBLE, ((View) board.getItem(first)).getVisibility());
        assertEquals(View.INVISIBLE, ((View) board.getItem(pair)).getVisibility());
        // A matched pair stores one confidence row for its card.
        assertEquals(1, queryLong("select count(*) from mgf_confidence where _id = ?", String.valueOf(cells[pair].getCard().getID())));

        // Clicks are held back for half a second of wall-clock time after a pair.
        Thread.sleep(600);
        // wrongB is the lowest cell that is none of the three already used and whose card differs
        // from wrongA's.
        int wrongA = other, wrongB = 0;
        while (wrongB == first || wrongB == pair || wrongB == wrongA
                || cells[wrongB].getCard().getID() == cells[wrongA].getCard().getID()) wrongB++;
        turn(board, wrongA);
        turn(board, wrongB);
        View face = ((View) board.getItem(wrongA)).findViewById(R.id.webViewBack);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The turned face is still showing 500 ms after the wrong pair.
        assertEquals(View.VISIBLE, face.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s more the face is hidden again, while the cell itself stays visible on the
        // board.
        assertEquals(View.INVISIBLE, face.getVisibility());
        assertEquals(View.VISIBLE, ((View) board.getItem(wrongA)).getVisibility());
    }
}
