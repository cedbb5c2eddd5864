/*
 * Opens the Explore grid of a sample deck and runs it without a real web engine. renderPages plays
 * each card's WebView until every card shows as an ImageView; the test then rates the first card
 * and checks the stored confidence, the card's i_know flag and the colour the card is redrawn in.
 */
package com.lorvavo.flashcards.tools.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.lorvavo.flashcards.AppTestBase;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.tools.cardview.JSInterface;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest extends AppTestBase {

    /**
     * Plays the part of the web engine, which Robolectric lacks: each loaded page reports its end,
     * card.js tells the bridge that the text is laid out, and the page's picture is handed to its
     * card where the engine would have drawn it.
     */
    @SuppressWarnings("unchecked")
    private static void renderPages(ExploreFragment explore, int cards) throws Exception {
        // The fragment's private items list is read by reflection to reach each card's controller.
        Field field = ExploreFragment.class.getDeclaredField("items");
        field.setAccessible(true);
        View grid = explore.getView();
        // Stops once the grid holds the expected number of ImageViews, or after 1000 rounds of at
        // least 10 ms of sleep and 300 ms of looper time; the caller then asserts the count.
        for (int round = 0; round < 1000 && find(grid, ImageView.class).size() < cards; round++) {
            Thread.sleep(10);
            for (WebView page : find(grid, WebView.class)) {
                JSInterface bridge = (JSInterface) shadowOf(page).getJavascriptInterface("Android");
                // Each page is finished once; the bridge's text-loaded flag marks pages already
                // handled.
                if (bridge != null && !bridge.isTextLoaded()) {
                    shadowOf(page).getWebViewClient().onPageFinished(page, "");
                    bridge.setTextLoaded(true);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Only the first controller without a bitmap gets one each round, so cards become
            // images one at a time.
            for (CardController card : (List<CardController>) field.get(explore)) {
                if (card.getBitmap() == null) {
                    // Any non-null bitmap serves; its size is not checked.
                    card.setBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
                    break;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void theGridShowsEveryCardInItsConfidenceColourAndARatingIsStored() throws Exception {
        buyUltimateEdition();
        openDashboard("EXAMPLE Planets");
        click(top().getView().findViewById(R.id.buttonExplore));
        assertTrue(top() instanceof ExploreFragment);
        View grid = top().getView();
        // Waits for the 8 images the test expects the sample deck to produce.
        renderPages((ExploreFragment) top(), 8);
        assertEquals(8, find(grid, ImageView.class).size());

        // The cell tagged 0 is the first card in the grid.
        ImageView first = grid.findViewWithTag(0);
        click(first);
        Dialog rating = ShadowDialog.getLatestDialog();
        assertNotNull(rating);
        Button full = null;
        // Picks the rating dialog's button labelled 100%; if none matches, full stays null.
        for (Button b : find(rating.getWindow().getDecorView(), Button.class)) if ("100%".contentEquals(b.getText())) full = b;
        click(full);
        // The deck's card with the lowest id is taken as the one shown in the first cell.
        long cardId = queryLong("select c._id from cards c join decks d on c.deck_id = d._id where d.title = ? order by c._id limit 1", "EXAMPLE Planets");
        assertEquals(1, queryLong("select count(*) from mgf_confidence where _id = ? and confidence > 0", String.valueOf(cardId)));
        // Rating the card also sets its i_know flag to 1.
        assertEquals(1, queryLong("select i_know from cards where _id = ?", String.valueOf(cardId)));

        // The card is drawn again in the colour of its new confidence.
        WebView redrawn = find(grid, WebView.class).get(find(grid, WebView.class).size() - 1);
        assertTrue(shadowOf(redrawn).getLastLoadDataWithBaseURL().data.contains("background-color: rgba(51,133,255,0.2);"));
    }
}
