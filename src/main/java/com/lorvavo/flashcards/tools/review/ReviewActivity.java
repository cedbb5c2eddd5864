/*
 * Runs a flashcard review of one deck, showing each card of a review history list as a page of a
 * ViewPager. onCreate calls init, which inflates the layout, finds the views, loads the deck, sets
 * the speech locales, restores the saved card and toggles, builds the card set and draws the
 * controls. Swipes, buttons, D-pad keys and long-press scrolling all move currentCardIndex and
 * keep currentSharedId in step with it. onPause stores currentSharedId under the deck id so the
 * next review opens at the same card. Rating buttons save an answer on the current card and then
 * move on after a delay. The order, filter and side toggles rebuild the whole card set through
 * initCardSet.
 */
package com.lorvavo.flashcards.tools.review;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.CardEditActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.DeckReviewController;
import com.lorvavo.flashcards.pojos.DeckSharingInfo;
import com.lorvavo.flashcards.preferences.PreferencesActivity;
import com.lorvavo.flashcards.tools.srs.MGFConfidence;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static com.lorvavo.flashcards.billing.Installation.IS_DEBUG;

public class ReviewActivity extends FragmentActivity implements View.OnClickListener, KeyEvent.Callback {

    private static final String LOG_TAG = ReviewActivity.class.getName();
    /**
     * Request code for CardEditActivity, matched again in onActivityResult.
     */
    private final int ACTIVITY_EDIT_CARD = 1;
    /**
     * Holder of the card fragments, looked up by index. It is cleared whenever the card set is
     * rebuilt and when the review finishes.
     */
    final CardViewContainer cardViewContainer = CardViewContainer.getInstance();
    Deck deck;
    long deckNumber;
    FlashcardsHelper flashcardsHelper;
    App app;
    ViewPager cardViewPager;
    Bundle extras;
    CardFragmentPagerAdapter cardPagerAdapter;
    /**
     * Cards backing the pager adapter, taken from DeckReviewController. In adaptive order it grows
     * by one card each time the last card is reached (see setNavigationCounts).
     */
    ArrayList<Card> reviewHistory;
    FragmentManager fragmentManager;
    private ActionBar actionBar;
    private RelativeLayout cardViewLayout;
    private TextView fc_backward;
    private TextView fc_forward;
    private TextView fc_backward_back;
    private TextView fc_forward_back;
    private Button fc_edit;
    private Button fc_settings;
    private Button fc_hide;
    private TextView fc_filter;
    private TextView fc_side;
    private TextView fc_order;
    TextView tv_scrollPageNumber;
    private TextView fc_i_know;
    private TextView fc_srs100;
    private TableLayout table_layout_srs;
    /**
     * Position in reviewHistory of the card on screen. prev and next set it before moving the
     * pager, and onPageSelected sets it after a swipe.
     */
    int currentCardIndex;
    private boolean isReviewLegacyMode = false;
    private boolean hideControls = true;
    /**
     * Shared id of the card on screen. It is saved per deck in preferences so the position can be
     * restored.
     */
    int currentSharedId;
    int cardSide;
    /**
     * At most one scroll task is kept; it is cancelled before a new one starts and when the finger
     * lifts.
     */
    ScrollAsyncTask scrollAsyncTask = null;
    /**
     * Handed to each new pager adapter; it is saved and restored through preferences together with
     * hideControls.
     */
    private boolean switchSide = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        // The review screen uses its own control bar, so the system action bar is hidden when
        // there is one.
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        init();
        fragmentManager = getSupportFragmentManager();
    }

    private void init() {
        // The order matters: initUIElements sets app and flashcardsHelper, which initDeck needs.
        // The deck is needed by initTTS and by getSharedPreferences, whose key is the deck id. The
        // restored currentSharedId and switchSide are then used by initCardSet. Any exception
        // leaves the screen through onBackPressed.
        try {
            setContentView(R.layout.flashcards_card_view);
            initUIElements();
            initDeck();
            initTTS();
            getSharedPreferences();
            initCardSet();
            initUI();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    private void initUIElements() {
        fc_backward = (TextView) findViewById(R.id.fc_backward);
        fc_forward = (TextView) findViewById(R.id.fc_forward);
        fc_backward_back = (TextView) findViewById(R.id.fc_backward_back);
        fc_forward_back = (TextView) findViewById(R.id.fc_forward_back);
        cardViewLayout = (RelativeLayout) findViewById(R.id.cardViewLayout);
        cardViewPager = (ViewPager) findViewById(R.id.cardViewPager);
        fc_edit = (Button) findViewById(R.id.fc_edit);
        fc_settings = (Button) findViewById(R.id.fc_settings);
        fc_hide = (Button) findViewById(R.id.fc_hide);
        fc_i_know = (TextView) findViewById(R.id.fc_i_know);
        fc_filter = (TextView) findViewById(R.id.fc_filter);
        fc_side = (TextView) findViewById(R.id.fc_side);
        fc_order = (TextView) findViewById(R.id.fc_order);
        tv_scrollPageNumber = (TextView) findViewById(R.id.tv_scrollPageNumber);
        fc_srs100 = (TextView) findViewById(R.id.fc_srs100);
        table_layout_srs = (TableLayout) findViewById(R.id.table_layout_srs);
        app = (App) this.getApplication();
        flashcardsHelper = app.getFlashcardsHelper();
        isReviewLegacyMode = FlashcardsHelper.isReviewLegacyMode();
    }

    private void initTTS() {
        try {
            // A locale the speech engine rejects only shows a toast, and the review carries on
            // without that speech.
            app.getTtsController().getTtsFront().setLanguage(deck.getFrontLocale());
            app.getTtsController().getTtsBack().setLanguage(deck.getBackLocale());
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
            flashcardsHelper.sendToast(getString(R.string.WrongTTS));
        }
    }

    private void initCardViewPager() {
        // A new adapter is built on each call over the current reviewHistory. This happens from
        // initCardSet and when returning from an overlaid fragment.
        cardPagerAdapter = new CardFragmentPagerAdapter(this, getSupportFragmentManager(), reviewHistory);
        cardPagerAdapter.setSwitchSide(switchSide);
        cardViewPager.setAdapter(cardPagerAdapter);
        // Clearing first stops listeners from stacking up, since this method runs again on every
        // rebuild.
        cardViewPager.clearOnPageChangeListeners();
        final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                if (IS_DEBUG) {
                    Log.d(LOG_TAG, "onPageSelected() : start");
                }
                if (IS_DEBUG) {
                    Log.d(LOG_TAG, "currentCardIndex = " + currentCardIndex + " \t position = " + position);
                }
                // prev, next and initCardSet set currentCardIndex before moving the pager, so a
                // programmatic move ends here. Those callers refresh the navigation buttons
                // themselves.
                if (currentCardIndex == position) {
                    if (IS_DEBUG) {
                        Log.d(LOG_TAG, "onPageSelected() : end");
                    }
                    return;
                }
                // Stops speech on the card being left before the index moves on.
                CardViewFragment cardFragment = cardViewContainer.getCardFragment(currentCardIndex);
                if (cardFragment != null) {
                    cardFragment.stopSpeak();
                }
                currentCardIndex = position;
                if (IS_DEBUG) {
                    Log.d(LOG_TAG, "currentCardIndex = " + currentCardIndex + " \t position = " + position);
                }
                Card reviewedCard = reviewHistory.get(currentCardIndex);
                if (IS_DEBUG) {
                    Log.d(LOG_TAG, "reviewHistory.size() = " + reviewHistory.size());
                }

                if (IS_DEBUG) {
                    Log.d(LOG_TAG, "reviewedCard = " + reviewedCard);
                }
                // Keeps the saved position in step with swipes, so onPause stores the card now
                // shown.
                currentSharedId = reviewedCard.getShared_id();
                if (IS_DEBUG) {
                    Log.d(LOG_TAG, "currentSharedId = " + currentSharedId);
                }
                // This can also append a card to reviewHistory in adaptive order, when the new
                // position is the last one.
                initiateNavigationButtons();
                if (IS_DEBUG) {
                    Log.d(LOG_TAG, "onPageSelected() : end");
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When the pager starts settling, the fragment that currentCardIndex points to at
                // that moment goes back to its default side.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    CardViewFragment cardFragment = cardViewContainer.getCardFragment(currentCardIndex);
                    if (cardFragment != null) {
                        cardFragment.setDefaultSide();
                    }
                }
            }

        };
        cardViewPager.addOnPageChangeListener(onPageChangeListener);
        // Clicks on the pager go to ReviewPagerClickListener; the swipe speed is then replaced by
        // initViewPagerScroll.
        final View.OnClickListener onClickListener = new ReviewPagerClickListener(this);
        cardViewPager.setOnClickListener(onClickListener);
        initViewPagerScroll();
    }

    private void initViewPagerScroll() {
        try {
            // Uses reflection to set the private mScroller field of the support ViewPager to a
            // FixedSpeedScroller, which changes the page animation speed. If the field is missing
            // or cannot be set, the error is only logged and the default scroller stays in place.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            FixedSpeedScroller scrollerO = new FixedSpeedScroller(cardViewPager.getContext());
            scroller.set(cardViewPager, scrollerO);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.d(LOG_TAG, e.getMessage());
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.d(LOG_TAG, e.getMessage());
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.d(LOG_TAG, e.getMessage());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the current card and the two toggles whenever the screen leaves the foreground,
        // including before finish and before editing.
        setSharedPreferences();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The legacy flag is read again on every resume, not only at creation, and the controls
        // and indicators are redrawn to match it.
        isReviewLegacyMode = FlashcardsHelper.isReviewLegacyMode();
        initUI();
        refreshActiveCardsSRSIndicator();
    }

    private void refreshActiveCardsSRSIndicator() {
        // The current page and its two neighbours are refreshed, since the pager keeps adjacent
        // pages built. At the ends the index can be -1 or one past the last page; a null from
        // getItem is skipped.
        int currentItem = cardViewPager.getCurrentItem();
        refreshCardSRSIndicator(currentItem);
        refreshCardSRSIndicator(currentItem - 1);
        refreshCardSRSIndicator(currentItem + 1);
    }

    private void refreshCardSRSIndicator(int currentItem) {
        CardViewFragment cardViewFragment = (CardViewFragment) cardPagerAdapter.getItem(currentItem);
        if (cardViewFragment == null) {
            return;
        }
        if (isReviewLegacyMode) {
            cardViewFragment.setIKnowImage();
        } else {
            cardViewFragment.refreshSRSIndicator();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    protected void getSharedPreferences() {
        // Uses preferences private to this activity. The card is keyed by the deck id as text, for
        // example deck 42 uses key "42", and a missing key gives shared id 0. Controls default to
        // visible on ChromeOS and hidden elsewhere.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        currentSharedId = preferences.getInt(String.valueOf(deck.getId()), 0);
        if (App.isChromeOS()) {
            hideControls = preferences.getBoolean("HideControls", false);
        } else {
            hideControls = preferences.getBoolean("HideControls", true);
        }
        switchSide = preferences.getBoolean("switchSide", false);
    }

    protected void setSharedPreferences() {
        SharedPreferences.Editor preferences = getPreferences(MODE_PRIVATE).edit();
        preferences.putInt(String.valueOf(deck.getId()), currentSharedId);
        preferences.putBoolean("HideControls", hideControls);
        preferences.putBoolean("switchSide", switchSide);
        preferences.apply();
    }


    /**
     * A true state disables a button, so the backward button is disabled only at index 0.
     * setNavigationCounts runs first because in adaptive order it may append a card, so the index
     * is no longer the last.
     */
    void initiateNavigationButtons() {
        setNavigationCounts();
        boolean forwardButtonState = currentCardIndex == (0);
        activateNavigationButton(fc_backward, forwardButtonState);

        boolean backButtonState = true;
        // The forward button is disabled when the filter leaves no cards, and on the last card
        // unless the order is adaptive. For example, with 5 cards at index 4 in succession order
        // it is disabled, while at index 2 it is enabled.
        if (DeckReviewController.getFilteredReviewCards(deck).size() == 0) {
            backButtonState = true;
        } else if (currentCardIndex == reviewHistory.size() - 1) {
            // order type 1: more cards are added on demand, so forward stays enabled
            if(deck.getOrderType() == DeckReviewController.ORDER_RANDOM) {
                backButtonState = false;
            }
        }else{
            backButtonState = false;
        }
        activateNavigationButton(fc_forward, backButtonState);
    }

    /**
     * true disables the view and dims it to half opacity; false enables it at full opacity.
     */
    private void activateNavigationButton(TextView backward, boolean b) {
        if (b) {
            backward.setEnabled(false);
            backward.setAlpha(0.5f);
        } else {
            backward.setEnabled(true);
            backward.setAlpha((float) 1.0);
        }
    }

    private void initUI() {
        // The side is read from the deck again on each draw, so a change made in the deck settings
        // applies on resume.
        cardSide = deck.getDeckFrontSide();
        setCardSide(cardSide);
        drawOrder();
        drawFilter();
        drawSide();
        if (FlashcardsHelper.isReviewLegacyMode()) {
            fc_i_know.setVisibility(View.VISIBLE);
            fc_srs100.setVisibility(View.GONE);
            table_layout_srs.setVisibility(View.GONE);
        } else {
            fc_i_know.setVisibility(View.GONE);
            fc_srs100.setVisibility(View.VISIBLE);
            table_layout_srs.setVisibility(View.VISIBLE);
        }
        // Runs last because it sets the visibility of table_layout_srs again, over what the lines
        // above chose.
        hideControls();
    }

    private void hideControls() {
        // The rating table and the full control set are shown in turn: hiding the controls shows
        // the SRS table (except in legacy mode), and showing them hides it.
        if (hideControls) {
            fc_hide.setText(R.string.More);
            fc_forward.setVisibility(View.GONE);
            fc_backward.setVisibility(View.GONE);
            fc_forward_back.setVisibility(View.GONE);
            fc_backward_back.setVisibility(View.GONE);
            fc_order.setVisibility(View.GONE);
            fc_filter.setVisibility(View.GONE);
            fc_side.setVisibility(View.GONE);
            fc_edit.setVisibility(View.GONE);
            fc_settings.setVisibility(View.GONE);
            if (!FlashcardsHelper.isReviewLegacyMode()) {
                table_layout_srs.setVisibility(View.VISIBLE);
            }
        } else {
            fc_hide.setText(R.string.Hide);
            fc_forward.setVisibility(View.VISIBLE);
            fc_backward.setVisibility(View.VISIBLE);
            fc_forward_back.setVisibility(View.VISIBLE);
            fc_backward_back.setVisibility(View.VISIBLE);
            fc_order.setVisibility(View.VISIBLE);
            fc_filter.setVisibility(View.VISIBLE);
            fc_side.setVisibility(View.VISIBLE);
            fc_edit.setVisibility(View.VISIBLE);
            fc_settings.setVisibility(View.VISIBLE);
            table_layout_srs.setVisibility(View.GONE);
        }
        // For a shared deck whose owner is not the signed-in user, edit and settings stay hidden
        // in both states. If the sharing info is null, the method returns and the visibility set
        // above stays.
        if (deck.isShared()) {
            DeckSharingInfo sharingInfo = deck.getSharingInfo();
            if (sharingInfo == null) {
                return;
            }
            long ownerId = sharingInfo.getOwnerId();
            if (!flashcardsHelper.isAuthUser(ownerId)) {
                fc_edit.setVisibility(View.GONE);
                fc_settings.setVisibility(View.GONE);
            }
        }
    }

    private void initDeck() {
        // The controller's cached filtered and history lists are static and are cleared so no
        // cards from another deck carry over.
        DeckReviewController.clearFilteredReviewCards();
        DeckReviewController.clearHistoryReviewCards();
        deckNumber = extras.getLong("Deck");
        // The deck kept on the application is reused when set, so a re-init after a configuration
        // change keeps the same Deck object with its order and filter. Otherwise the deck is
        // loaded by the "Deck" extra.
        if(app.getReviewedDeck() == null){
            deck = flashcardsHelper.getCurrentDeck(deckNumber);
        }else{
            deck = app.getReviewedDeck();
        }
        if (deck == null) {
            onBackPressed();
        }
        // A stored reviewed deck with another id means the activity was opened for a different
        // deck, so it closes.
        if (deck.getId() != deckNumber) {
            onBackPressed();
        }
        cardSide = deck.getDeckFrontSide();
        if(app.getReviewedDeck() == null) {
            app.setReviewedDeck(deck);
        }
    }


    private void initCardSet() {
        // The set is rebuilt from scratch: the old history and fragments are dropped and the
        // controller is given the saved card before it builds the history.
        if (reviewHistory != null) {
            reviewHistory.clear();
        }
        cardViewContainer.clear();
        DeckReviewController.clearFilteredReviewCards();
        Card currentReviewCard = deck.getCardBySharedId(currentSharedId);
        DeckReviewController.setCurrentReviewCard(currentReviewCard);
        reviewHistory = DeckReviewController.getHistoryReviewCards(deck);
        currentCardIndex = reviewHistory.indexOf(currentReviewCard);
        // When the saved card is not in the returned history (indexOf gives -1), it is placed at
        // position 0 and shown first. A null card leaves index 0 on whatever the history holds.
        if (currentCardIndex < 0) {
            currentCardIndex = 0;
            if (currentReviewCard != null) {
                reviewHistory.add(currentCardIndex, currentReviewCard);
            }
        }
        initCardViewPager();

        cardViewPager.setCurrentItem(currentCardIndex);
        initiateNavigationButtons();
    }


    @Override
    public void onClick(View v) {
        // The views are matched by id, so the same handler serves the toggles, the navigation
        // buttons and the five rating values from 0 to 1.0.
        switch (v.getId()) {
            case R.id.fc_hide:
                hideControls = !hideControls;
                hideControls();
                break;
            case R.id.fc_backward:
                prev();
                break;
            case R.id.fc_forward:
                next();
                break;
            case R.id.fc_srs0:
                setConfidence(0, (TextView) v);
                break;
            case R.id.fc_srs25:
                setConfidence(0.25, (TextView) v);
                break;
            case R.id.fc_srs50:
                setConfidence(0.5, (TextView) v);
                break;
            case R.id.fc_srs75:
                setConfidence(0.75, (TextView) v);
                break;
            case R.id.fc_i_know:
                addIKnow();
                break;
            case R.id.fc_srs100:
                setConfidence(1.0, (TextView) v);
                break;
            case R.id.fc_back:
                gotoBack();
                break;
            case R.id.fc_settings:
                Intent intentSettings = new Intent(this, PreferencesActivity.class);
                startActivity(intentSettings);
                break;
            case R.id.fc_edit:
                editCard();
                break;
            case R.id.fc_order:
                updateOrder();
                break;
            case R.id.fc_side:
                switchSide();
                break;
            case R.id.fc_filter:
                updateFilter();
                break;
        }
    }

    private void updateOrder() {
        // Steps to the next order constant and wraps to ORDER_IN_SUCCESSION after ORDER_SHUFFLE.
        // Every order is reached only if the constants are consecutive integers starting at
        // ORDER_IN_SUCCESSION. The card set is rebuilt because the history depends on the order.
        deck.setOrderType(deck.getOrderType() + 1);
        if (deck.getOrderType() > DeckReviewController.ORDER_SHUFFLE) {
            deck.setOrderType(DeckReviewController.ORDER_IN_SUCCESSION);
        }
        drawOrder();

        initCardSet();
    }


    private void drawOrder() {
        int icon = R.drawable.fc_btn_left_order_12;
        // Listeners are removed first so long-press scrolling is active only in succession order;
        // adaptive and shuffle allow single taps only.
        fc_forward.setOnLongClickListener(null);
        fc_forward.setOnTouchListener(null);
        fc_backward.setOnLongClickListener(null);
        fc_backward.setOnTouchListener(null);
        switch (deck.getOrderType()) {
            case DeckReviewController.ORDER_RANDOM:
                icon = R.drawable.fc_btn_left_order_adaptive;
                break;
            case DeckReviewController.ORDER_SHUFFLE:
                icon = R.drawable.fc_btn_left_order_shuffle;
                break;
            default:
                // long press on the navigation buttons scrolls continuously until released
                icon = R.drawable.fc_btn_left_order_12;
                fc_forward.setOnLongClickListener(new ReviewForwardLongClickListener(this));
                fc_forward.setOnTouchListener(new ReviewNavigationTouchListener(this));
                fc_backward.setOnTouchListener(new ReviewNavigationTouchListener(this));
                fc_backward.setOnLongClickListener(new ReviewBackwardLongClickListener(this));

                break;
        }
        fc_order.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    private void updateFilter() {
        if (IS_DEBUG) {
            Log.d(LOG_TAG, "updateFilter() : start");
        }
        // Steps through the filter constants and wraps to FILTER_ALL after FILTER_STAR, which
        // works only if they are consecutive integers. Rebuilding the card set applies the new
        // filter.
        deck.setFilterType(deck.getFilterType() + 1);
        if (deck.getFilterType() > DeckReviewController.FILTER_STAR) {
            deck.setFilterType(DeckReviewController.FILTER_ALL);
        }
        drawFilter();
        initCardSet();
        if (IS_DEBUG) {
            Log.d(LOG_TAG, "updateFilter() : end");
        }
    }


    private void drawFilter() {
        int icon = R.drawable.fc_btn_left_filter_all;
        switch (deck.getFilterType()) {
            case DeckReviewController.FILTER_ADAPTIVE:
                icon = R.drawable.fc_btn_left_filter_adaptive;
                break;
            case DeckReviewController.FILTER_KNOWN:
                icon = R.drawable.fc_btn_left_filter_known;
                break;
            case DeckReviewController.FILTER_STAR:
                icon = R.drawable.fc_btn_left_filter_star;
                break;
            default:
                break;
        }

        fc_filter.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    private void switchSide() {
        if (IS_DEBUG) {
            Log.d(LOG_TAG, "switchSide() : start");
        }
        // The new adapter built by initCardSet picks up the flag, so every card is redrawn with
        // the sides swapped.
        switchSide = !switchSide;
        drawSide();
        initCardSet();
        if (IS_DEBUG) {
            Log.d(LOG_TAG, "switchSide() : end");
        }
    }

    private void drawSide() {
        int icon = switchSide ? R.drawable.fc_btn_left_sideorder_2: R.drawable.fc_btn_left_sideorder_1;
        fc_side.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }


    private void addIKnow() {
        // Used in legacy mode. An empty history has no current card, so the tap is ignored.
        if (reviewHistory.isEmpty()) return;
        Card reviewedCard = reviewHistory.get(currentCardIndex);
        reviewedCard.incIKnow(1);
        MGFConfidence confidence = reviewedCard.getConfidence();
        if (confidence == null) {
            confidence = new MGFConfidence();
            reviewedCard.setConfidence(confidence);
        }
        // The counter is raised and an indirect answer is recorded. A confidence object is created
        // on first use, and the confidence is stored before the card is saved.
        confidence.addIndirectAnswer(true, false);
        reviewedCard.saveConfidence();
        reviewedCard.saveToDatabase(getApplicationContext(), reviewedCard.isShared(), false);
        updateFragmentSRS(fc_i_know);
    }

    private void updateFragmentSRS(TextView tv) {
        // The fragment on the pager's current page is refreshed, which shows the new rating before
        // the move.
        CardViewFragment fragment = (CardViewFragment) cardPagerAdapter.getItem(cardViewPager.getCurrentItem());
        if (isReviewLegacyMode) {
            fragment.setIKnowImage();
        } else {
            fragment.refreshSRSIndicator();
        }
        // The rating view stays unclickable during the 300 ms delay so it cannot be rated twice.
        // showNextCard, which gets the same view, makes it clickable again in its finally block.
        tv.setClickable(false);
        // advance to the next card after a short delay so the indicator update is visible
        new Handler().postDelayed(new ReviewNextCardRunnable(this, tv, fragment), 300);
    }

    private void setConfidence(double confidenceValue, TextView tv) {
        if (reviewHistory.isEmpty()) return;
        Card reviewedCard = reviewHistory.get(currentCardIndex);
        MGFConfidence confidence = reviewedCard.getConfidence();
        if (confidence == null) {
            confidence = new MGFConfidence();
            reviewedCard.setConfidence(confidence);
        }
        // Only the ends of the scale change the counter: 0 resets it to 0 and 1.0 adds one. Values
        // such as 0.5 only add an answer to the confidence.
        confidence.addAnswerConfidence(confidenceValue);
        if (confidenceValue == 0) {
            reviewedCard.setIKnow(0);
        }
        if (confidenceValue == 1) {
            reviewedCard.incIKnow(1);
        }
        reviewedCard.saveConfidence();
        reviewedCard.saveToDatabase(getApplicationContext(), reviewedCard.isShared(), false);

        updateFragmentSRS(tv);
    }

    protected void editCard() {
        // The position is saved before leaving; the card and its deck are passed by id, and the
        // result returns with ACTIVITY_EDIT_CARD.
        setSharedPreferences();
        Bundle data = new Bundle();
        data.putLong("parent_id", deck.getId());
        data.putLong("card_id", (reviewHistory.get(currentCardIndex)).getID());
        Intent intent = new Intent(this, CardEditActivity.class);
        intent.putExtras(data);
        startActivityForResult(intent, ACTIVITY_EDIT_CARD);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ACTIVITY_EDIT_CARD:
                if (resultCode == RESULT_OK) {
                    // On success the card is read again from storage by its id and the pager is
                    // told that its data changed. If no fragment is available for the index, the
                    // NullPointerException is caught and only printed.
                    Card reviewedCard = reviewHistory.get(currentCardIndex);
                    reviewedCard.read(reviewedCard.getID());
                    cardPagerAdapter.notifyDataSetChanged();
                    try {
                        ((CardViewFragment)cardPagerAdapter.getItem(currentCardIndex)).setWebViewContents();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    public void addFragmentToStack(Fragment fragment) {

        // The fragment replaces fragmentFrame and is added to the back stack under its toString
        // tag, so onBackPressed can pop it. commitAllowingStateLoss lets the commit go through
        // after the state has been saved, at the cost of that state.
        FragmentTransaction fr = fragmentManager.beginTransaction();
        fr.replace(R.id.fragmentFrame, fragment, fragment.toString());
        fr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fr.addToBackStack(fragment.toString());
        fr.commitAllowingStateLoss();
    }

    protected void setCurrentCardDefaultSide() {
        CardViewFragment cardFragment = cardViewContainer.getCardFragment(currentCardIndex);
        if (cardFragment != null) {
            cardFragment.setDefaultSide();
        }
    }

    protected void prev() {
        setCurrentCardDefaultSide();
        int currentItem = cardViewPager.getCurrentItem();
        // The move wraps around: with 5 cards, prev at index 0 goes to 4 and next at index 4 goes
        // to 0. currentCardIndex is set before the pager moves, so onPageSelected returns early
        // and the buttons are refreshed here.
        if (currentItem == 0) {
            currentItem = reviewHistory.size() - 1;
        } else {
            currentItem -= 1;
        }
        currentCardIndex = currentItem;
        initCurrentCard();
        initiateNavigationButtons();
    }

    protected void next() {
        setCurrentCardDefaultSide();
        int currentItem = cardViewPager.getCurrentItem();
        if (currentItem == reviewHistory.size() - 1) {
            currentItem = 0;
        } else {
            currentItem += 1;
        }
        currentCardIndex = currentItem;
        initCurrentCard();
        initiateNavigationButtons();
    }

    void initCurrentCard() {
        try {
            // currentSharedId follows the move for onPause. An empty history raises
            // IndexOutOfBoundsException, which leaves the review through gotoBack.
            currentSharedId = reviewHistory.get(currentCardIndex).getShared_id();
            cardSide = deck.getDeckFrontSide();
            cardViewPager.setCurrentItem(currentCardIndex, true);
            setCurrentCardDefaultSide();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            gotoBack();
        }
    }
    
    protected void setNavigationCounts() {
        // The labels show how many cards lie behind and ahead; with 5 cards at index 1 they read 1
        // and 3. An empty label replaces 0.
        if(currentCardIndex == 0){
            fc_backward.setText(R.string.empty_string);
        }else{
            fc_backward.setText(String.valueOf(currentCardIndex));
        }
        if(reviewHistory.size()-currentCardIndex-1==0){
            fc_forward.setText(R.string.empty_string);
            // In adaptive order the last card triggers a new card, picked by the controller's
            // weighted random choice, and adds it to the end, so the history grows as the user
            // advances.
            if(deck.getOrderType() == DeckReviewController.ORDER_RANDOM && DeckReviewController.getFilteredReviewCards(deck).size()>0) {
                reviewHistory.add(DeckReviewController.getRandomCardWithProbabilityTbS(deck));
                cardPagerAdapter.notifyDataSetChanged();
            }
        }else{
            fc_forward.setText(String.valueOf(reviewHistory.size()-currentCardIndex-1));
        }
    }

    protected void gotoBack() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (IS_DEBUG) {
            Log.d(LOG_TAG, "onBackPressed");
        }

        // A hidden card layout means a fragment from addFragmentToStack is on screen. That
        // fragment is popped and the pager is rebuilt at the same index, with the keyboard closed.
        if (cardViewLayout.getVisibility() == View.GONE) {
            fragmentManager.popBackStack();
            if (actionBar != null && actionBar.isShowing()) {
                actionBar.hide();
            }
            initCardViewPager();
            cardViewLayout.setVisibility(View.VISIBLE);
            cardViewPager.setCurrentItem(currentCardIndex);
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    inputManager.hideSoftInputFromWindow(
                        currentFocus.getWindowToken(), 0);
                }
            }
        } else {
            // The stored deck is cleared so the next review loads it again. hideControls goes back
            // to its platform default, and the onPause that follows finish saves that default.
            app.setReviewedDeck(null);
            hideControls = App.isChromeOS() ? false: true;
            cardViewContainer.clear();
            finish();
        }
    }

    public void setCardSide(int cardSide) {
        this.cardSide = cardSide;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // init reads the card and flags back from the preferences, so they are saved first.
        setSharedPreferences();
        // The layout is inflated again and every view reference is looked up afresh. initDeck
        // reuses the deck stored on the application.
        init();
    }

    public boolean isReviewLegacyMode() {
        return isReviewLegacyMode;
    }



    @Override
    public boolean dispatchKeyEvent (KeyEvent event){
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Enter and Space flip the current card, and D-pad right and left call next and prev. Both
        // key down and key up are consumed, but the action runs on key up only; other keys get the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
                if (action == KeyEvent.ACTION_UP) {
                    CardViewFragment cardFragment = (CardViewFragment) cardPagerAdapter.getItem(currentCardIndex);
                    cardFragment.flipIt();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (action == KeyEvent.ACTION_UP) {
                    next();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (action == KeyEvent.ACTION_UP) {
                    prev();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }

    }

    void onPagerClick(View v) {
                // A tap on the pager moves it back to the tracked card.
                cardViewPager.setCurrentItem(currentCardIndex);
    }

    boolean onForwardLongClick(View v) {
                    // Nothing happens on the last card. Otherwise a ScrollAsyncTask gets the start
                    // index and direction, +1 forward or -1 backward, after any running task is
                    // cancelled. Returning true consumes the long press so no click follows it.
                    if (currentCardIndex == reviewHistory.size() - 1) {
                        return true;
                    }
                    if (scrollAsyncTask != null) {
                        scrollAsyncTask.cancel(true);
                    }
                    scrollAsyncTask = new ScrollAsyncTask(this);
                    Integer[] params = new Integer[]{currentCardIndex, 1};
                    scrollAsyncTask.execute(params);
                    return true;
    }

    boolean onNavigationTouch(View v, MotionEvent event) {
                        // Lifting the finger stops continuous scrolling. Returning false lets the
                        // click and long-press handling still see the event.
                        if (MotionEvent.ACTION_UP == event.getAction()) {
                            if (scrollAsyncTask != null) {
                                scrollAsyncTask.cancel(true);
                            }
                        }
                    return false;
    }

    boolean onBackwardLongClick(View v) {
                    if (currentCardIndex == 0) {
                        return true;
                    }
                    if (scrollAsyncTask != null) {
                        scrollAsyncTask.cancel(true);
                    }
                    scrollAsyncTask = new ScrollAsyncTask(this);
                    Integer[] params = new Integer[]{currentCardIndex, -1};
                    scrollAsyncTask.execute(params);
                    return true;
    }

    void showNextCard(TextView tv, CardViewFragment fragment) {
            try {
                // Speech on the rated card stops before the move, and the adapter is told to
                // refresh so the pages show the saved rating.
                fragment.stopSpeak();
                next();
                cardPagerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                tv.setClickable(true);
            }
    }
}
