/*
 * Checks the review screen under Robolectric, each test opening a deck's dashboard, pressing
 * Review and working on the ReviewActivity that starts. The tests cover storing a rating and its
 * effect on the dashboard chart, the legacy I-know button, paging, flipping and bookmarking,
 * turning the screen, and speaking the side shown. They read reviewHistory, currentCardIndex and
 * cardPagerAdapter straight from the activity, since the test shares its package, to learn which
 * card is shown and which page holds it.
 */
package com.lorvavo.flashcards.tools.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.View;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.AppTestBase;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.tools.srs.ArcChart;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest extends AppTestBase {

    private ReviewActivity review(String deck) {
        openDashboard(deck);
        click(top().getView().findViewById(R.id.buttonReview));
        return started(ReviewActivity.class);
    }

    private static Card current(ReviewActivity review) {
        // The card shown is the entry of reviewHistory at currentCardIndex.
        return review.reviewHistory.get(review.currentCardIndex);
    }

    private static void rate(ReviewActivity review, int button) {
        click(review.findViewById(button));
        // 400 ms of main-looper time lets the work a rating posts run before the database or the
        // next card is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void aRatingIsStoredAndShowsOnTheDashboardChart() {
        ReviewActivity review = review("EXAMPLE Planets");
        Card rated = current(review);
        rate(review, R.id.fc_srs100);
        // A rating on the top button must leave a confidence above zero and count the card as
        // known once.
        assertEquals(1, queryLong("select count(*) from mgf_confidence where _id = ? and confidence > 0", String.valueOf(rated.getID())));
        assertEquals(1, queryLong("select i_know from cards where _id = ?", String.valueOf(rated.getID())));
        // After the rating the review shows another card.
        assertNotEquals(rated.getID(), current(review).getID());

        click(review.findViewById(R.id.fc_back));
        // onResume is called by hand on the dashboard, so its chart is built from the new rating
        // before it is read.
        top().onResume();
        ArcChart chart = top().getView().findViewById(R.id.arcChartConfidence);
        // 7f / 8 is 0.875, the first value the chart must hold after one card has been rated.
        assertEquals(7f / 8, chart.getValues()[0], 1e-6);
    }

    @Test
    public void inLegacyModeIKnowCountsUp() {
        // Legacy mode is set through a static setter, so finally turns it off again and the other
        // tests run in normal mode.
        FlashcardsHelper.setReviewLegacyMode(true);
        try {
            ReviewActivity review = review("EXAMPLE Spanish 0-9");
            Card card = current(review);
            // The I-know button only has to be visible in legacy mode.
            assertEquals(View.VISIBLE, review.findViewById(R.id.fc_i_know).getVisibility());
            rate(review, R.id.fc_i_know);
            assertEquals(1, queryLong("select i_know from cards where _id = ?", String.valueOf(card.getID())));
        } finally {
            FlashcardsHelper.setReviewLegacyMode(false);
        }
    }

    @Test
    public void pagingFlippingAndBookmarkingActOnTheCardShown() {
        ReviewActivity review = review("EXAMPLE Planets");
        // One step forward from the first card moves the index from 0 to 1.
        click(review.findViewById(R.id.fc_forward));
        assertEquals(1, review.currentCardIndex);
        Card second = current(review);
        // The adapter's page for the current index holds the front and back views of the card
        // shown.
        CardViewFragment page = (CardViewFragment) review.cardPagerAdapter.getItem(review.currentCardIndex);
        View front = page.getView().findViewById(R.id.webViewFront);
        View back = page.getView().findViewById(R.id.webViewBack);
        click(page.getView().findViewById(R.id.button));
        // Visibility is checked only after a second of main-looper time, so the flip's posted work
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, back.getVisibility());
        // The front becomes INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, front.getVisibility());

        click(page.getView().findViewById(R.id.bookmarkImageView));
        assertEquals(1, queryLong("select bookmark from cards where _id = ?", String.valueOf(second.getID())));
        // Exactly one bookmarked card in the deck shows the click marked only the card shown.
        assertEquals(1, queryLong("select count(*) from cards c join decks d on c.deck_id = d._id where d.title = ? and bookmark = 1", "EXAMPLE Planets"));
    }

    @Test
    public void turningTheScreenKeepsTheCardShown() {
        ReviewActivity review = review("EXAMPLE Planets");
        click(review.findViewById(R.id.fc_forward));
        Card second = current(review);
        // Passing the current configuration to onConfigurationChanged mimics a turn without
        // recreating the activity; idle() then runs what that posts.
        review.onConfigurationChanged(review.getResources().getConfiguration());
        idle();
        assertEquals(second.getID(), current(review).getID());
    }

    @Test
    public void withSidesSwitchedSpeakReadsTheSideShown() {
        ReviewActivity review = review("EXAMPLE Planets");
        // Switching sides puts the answer in front, so speaking must read the answer through the
        // back speech engine.
        click(review.findViewById(R.id.fc_side));
        CardViewFragment page = (CardViewFragment) review.cardPagerAdapter.getItem(review.currentCardIndex);
        click(page.getView().findViewById(R.id.fc_speak));
        TextToSpeech back = ((App) review.getApplication()).getTtsController().getTtsBack();
        // Html.fromHtml(...).toString() strips the answer's markup, the text the speech engine is
        // expected to have been given last.
        assertEquals(Html.fromHtml(current(review).getAnswer()).toString(), shadowOf(back).getLastSpokenText());
    }
}
