/*
 * Shows every card of one deck as a zoomable grid of bitmap thumbnails and opens a dialog for a
 * tapped card in which its confidence can be recorded. init polls until the layout listener
 * reports a nonzero view size. It then loads the deck, and fit picks the card size and the grid's
 * column and row counts. WaitDialog later calls initCards on the UI thread, which starts a chain:
 * startLoadWebView asks one CardController to render, and drawPostDelay polls for its bitmap,
 * draws that cell and starts the next card. Cards are therefore rendered one at a time, in deck
 * order.
 */
package com.lorvavo.flashcards.tools.explore;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.tools.cardview.SideWebChromeClient;
import com.lorvavo.flashcards.tools.cardview.SideWebView;
import com.lorvavo.flashcards.tools.cardview.SideWebViewClient;
import com.lorvavo.flashcards.tools.srs.MGFConfidence;

import java.io.File;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * The fragment is retained across configuration changes, so its fields outlive the activity. The
 * grid geometry (cardViewSize, columnCount, rowCount) is shared by fit, draw and
 * updateFrameLayoutMargin.
 */
public class ExploreFragment extends Fragment {
    /**
     * Gap in pixels between cells and around the outer edge of the grid, used in every size and
     * margin formula below.
     */
    public static final  int SPACING = 1;
    private static final String  LOG_TAG    = ExploreFragment.class.getName();
    private final        boolean useSRS     = true;
    /**
     * Holds the base per-card area from updateCurrentViewSize until fit replaces it with the
     * chosen cell size. draw and updateFrameLayoutMargin may shrink it further when the grid is
     * wider than the view.
     */
    Point cardViewSize = new Point(0, 0);
    private Context           context;
    private ZoomLayout        zoomLayout;
    private FrameLayout       frameLayout;
    // Parameters
    private long              id         = -1;
    private Deck              deck;
    private FlashcardsHelper  flashcardsHelper;
    private Bundle            bundle;
    /**
     * One controller per deck card, in deck order; the list position is also the bitmap key and
     * the view tag of the card's cell.
     */
    private ArrayList<CardController> items      = new ArrayList<>();
    /**
     * Drives the sequential rendering chain; once resetCards sets it to null, drawPostDelay starts
     * no further cards.
     */
    private ListIterator<CardController> listIterator;
    /**
     * Rendered thumbnails keyed by card index.
     */
    private SparseArray<Bitmap> bitmapArrayList = new SparseArray<>();
    /**
     * Written by the global layout listener; 0 means the view has not been measured yet, and init
     * waits while it is 0.
     */
    private int               widthPixels;
    private int               heightPixels;
    private int               columnCount;
    private int               rowCount;
    private int               orientation;
    /**
     * When true, the answer is treated as the visible front of each thumbnail, and the average
     * text length used for sizing is taken from the answers.
     */
    private boolean           switch_sides = false;
    /**
     * Hidden WebView handed to every controller by initDataArray for rendering the grid.
     */
    private WebView           webView = null;

    public ExploreFragment() {

    }

    /**
     * The id is set directly on the instance rather than through arguments, so after re-creation
     * it comes back only from the saved "deck_id" value.
     */
    public static ExploreFragment newInstance(long id) {
        ExploreFragment myFragment = new ExploreFragment();
        myFragment.id = id;
        return myFragment;
    }

    /**
     * Recursively deletes the app's cache directory, including the directory itself; any exception
     * is logged and swallowed.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) {
                Log.e(LOG_TAG, ex.getMessage());
            }
        }
    }

    /**
     * Depth-first delete: each child is deleted before its parent, and the first failure aborts
     * the walk with false. Plain files skip the loop and are deleted directly; null returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps items, deck and the other fields across rotation, which is
        // why onCreateView fetches the context again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Kept so that onResume can read "deck_id" again.
        bundle = savedInstanceState;
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The retained fragment gets a new activity after a rotation.
        context = getActivity();
        // Only restores when newInstance has not already supplied an id.
        if (savedInstanceState != null && id < 0) {
            id = savedInstanceState.getLong("deck_id", -1);
            switch_sides = savedInstanceState.getBoolean("switch_sides", false);
        }
        zoomLayout = new ZoomLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        zoomLayout.setLayoutParams(params);
        zoomLayout.setAnimationCacheEnabled(false);
        zoomLayout.setBackgroundColor(Color.DKGRAY);
        // Runs on every layout pass, so the sizes follow rotation and resizing; init relies on it
        // to leave 0.
        zoomLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            widthPixels = zoomLayout.getWidth();
            heightPixels = zoomLayout.getHeight();
        });
        // Create Helper
        flashcardsHelper = FlashcardsHelper.getInstance(getActivity().getApplicationContext());

        // init returns at once when the size is still unknown and retries itself later.
        init();
        return zoomLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting the sizes makes the next init wait for the new view's layout rather than using
        // stale dimensions.
        widthPixels = 0;
        heightPixels = 0;
        deleteCache(context);
        resetCards();
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Reposts itself every 8 ms until both dimensions are known. It then records the orientation
     * for the dialog layout, loads the deck, computes the grid and starts WaitDialog, which builds
     * the views.
     */
    public void init() {
        if (widthPixels == 0 || heightPixels == 0) {
            new Handler().postDelayed(() -> {
                init();
            }, 8);
        } else {
            orientation = context.getResources().getConfiguration().orientation;
            initDeck();
            fit();
            WaitDialog task = new WaitDialog();
            task.execute();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Drops all cached thumbnails; a later draw of an existing cell finds no bitmap and leaves
        // that image as it is.
        if (bitmapArrayList != null) {
            bitmapArrayList.clear();
        }
        bitmapArrayList = new SparseArray<>();
    }

    /**
     * Draws one cell. When the grid at cardViewSize is too wide, the card is narrowed to fit
     * columnCount across the width and its height scaled to keep the aspect. Example: width 1080,
     * 4 columns, card 300x120 gives 4*301+1 = 1205 > 1080, so cw = 1079/4 - 1 = 268 and ch =
     * 120*268/300 = 107.
     */
    private void draw(int i) {
        try {
            Point card;
            if ((((cardViewSize.x + SPACING) * columnCount) + SPACING) > widthPixels) {
                int cw = (widthPixels - SPACING) / columnCount - SPACING;
                int ch = (int) ((double) cardViewSize.y * cw / cardViewSize.x);
                card = new Point(cw, ch);
            } else {
                card = cardViewSize;
            }
            // Row-major placement: index 9 with 4 columns gives row 2, column 1.
            int row = i / columnCount;
            int column = i - (columnCount * row);
            // A cell already tagged with this index is updated in place, which avoids duplicate
            // views when a single card is re-rendered after a confidence change.
            ImageView imageView = frameLayout.findViewWithTag(i);
            if (imageView == null) {
                ImageView view = getView(i);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(card.x, card.y);
                // Absolute position through margins, e.g. column 1 with card width 268 gives a
                // left margin of 269*1 + 1 = 270.
                lp.setMargins((card.x + SPACING) * column + SPACING, (card.y + SPACING) * row + SPACING, 0, 0);
                frameLayout.addView(view, lp);
            } else {
                Bitmap bitmap = bitmapArrayList.get(i);
                if (bitmap != null) {
                    imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) {
                Log.e(LOG_TAG, ex.getMessage());
            }
        }
    }

    /**
     * Builds a thumbnail tagged with its index; tapping it opens that card's dialog. It returns
     * null when no bitmap is stored for the index.
     */
    private ImageView getView(final int index) {
        ImageView imageView = null;
        Bitmap bitmap = bitmapArrayList.get(index);
        if (bitmap != null) {
            imageView = new ImageView(context);
            imageView.setTag(index);
            BitmapDrawable bmd = new BitmapDrawable(context.getResources(), bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageDrawable(bmd);
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Dialog dialog = getDialog(index);
                    if (dialog != null) {
                        dialog.show();
                    }
                }
            });
        }
        return imageView;
    }

    /**
     * Builds the dialog for one card: front and back in two SideWebViews, stacked in portrait or
     * on tablets and side by side in landscape on phones, followed by a row of five confidence
     * buttons. Returns null for an index past the end of items; an IllegalArgumentException is
     * logged and the dialog built so far is returned.
     */
    public Dialog getDialog(final int index) {
        Dialog dialog = null;
        try {
            if (items.size() <= index) {
                return null;
            }
            final CardController cardController = items.get(index);
            dialog = new Dialog(context);
            final Dialog cardDialog = dialog;
            RelativeLayout v = new RelativeLayout(context);
            LinearLayout layout = new LinearLayout(context);
            layout.setWeightSum(2f);
            // In portrait each side gets 3/8 of the height and 7/8 of the width, so both together
            // cover 3/4 of the height. Example: 1080x1920 gives sides of 945x720 and a content
            // area of 961x1456.
            int areaHeight = heightPixels * 3 / 8;
            int areaWidth = widthPixels * 7 / 8;
            boolean isTablet = ((App) getActivity().getApplication()).isTablet();
            RelativeLayout.LayoutParams lp;
            if (orientation == Configuration.ORIENTATION_PORTRAIT || isTablet) {
                if (isTablet) {
                    // On tablets the width is capped at 3/4 of the smaller screen dimension.
                    areaWidth = Math.min(heightPixels * 3 / 4, widthPixels * 3 / 4);
                }
                layout.setOrientation(LinearLayout.VERTICAL);
                lp = new RelativeLayout.LayoutParams(areaWidth + 16, areaHeight * 2 + 16);
                v.addView(layout, lp);
            } else {
                // Side by side: each side takes 7/16 of the width, so both together cover 7/8 of
                // the width and 3/4 of the height.
                areaHeight = heightPixels * 3 / 4;
                areaWidth = widthPixels * 7 / 16;
                layout.setOrientation(LinearLayout.HORIZONTAL);
                lp = new RelativeLayout.LayoutParams(areaWidth * 2 + 16, areaHeight + 16);
                v.addView(layout, lp);
            }
            // The 8 px margins on each side take up the 16 px subtracted here and added to the
            // container size.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(areaWidth - 16, areaHeight - 16);
            layoutParams.weight = 1.0f;
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.setMargins(8, 8, 8, 8);
            SideWebView webView1 = new SideWebView(context);
            layout.addView(webView1, layoutParams);
            SideWebView webView2 = new SideWebView(context);
            layout.addView(webView2, layoutParams);
            // Display dialog contents.
            int mode;
            // Layout mode passed to Card.getHtml: 2 for stacked sides, 1 for side by side.
            if (orientation == Configuration.ORIENTATION_PORTRAIT || isTablet) {
                mode = 2;
            } else {
                mode = 1;
            }
            // Content size handed to the HTML is 94% of the width and 96% of the height of each
            // area, minus 16.
            loadDialogCardSide(cardController.getCard(), webView1, deck.getFrontLanguage(),
                    cardController.getCard().getQuestion(), cardController.getCard().getFrontImagePath(deck),
                    (int) (areaWidth * 0.94 - 16), (int) (areaHeight * 0.96 - 16), mode);
            loadDialogCardSide(cardController.getCard(), webView2, deck.getBackLanguage(),
                    cardController.getCard().getAnswer(), cardController.getCard().getBackImagePath(deck),
                    (int) (areaWidth * 0.94 - 16), (int) (areaHeight * 0.96 - 16), mode);
            // Row of confidence buttons below the card sides, half as high as wide.
            LinearLayout linearLayout = new LinearLayout(context);
            // Five buttons share the content width, each half as high as it is wide; for example a
            // width of 961 gives 192x96.
            int buttonSize = lp.width / 5;
            RelativeLayout.LayoutParams lpf = new RelativeLayout.LayoutParams(lp.width, buttonSize / 2);
            // A top margin equal to the content height places the row directly below the card
            // sides.
            lpf.setMargins(0, lp.height, 0, 0);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize / 2);
            linearLayoutParams.weight = 1.0f;
            final Button button0 = new Button(context);
            // This transparent button uses the same layout params as the card area and is added
            // after it, so it lies over both web views and taps there close the dialog.
            v.addView(button0, lp);
            button0.setBackgroundResource(R.drawable.transparent);
            button0.setOnClickListener(view -> cancelDialog(cardDialog, view));
            for (int i = 0; i < 5; i++) {
                // Buttons map to 0, 0.25, 0.5, 0.75 and 1.0, labelled 0% to 100%.
                final double answerConfidence = 0.25 * i;
                Button button = new Button(context);
                MGFConfidence confidence = cardController.getCard().getConfidence();
                button.setBackgroundResource(R.drawable.transparent);
                button.setTextColor(Color.GRAY);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                if (isTablet && !(orientation == Configuration.ORIENTATION_PORTRAIT && App.isChromeOS())) {
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }
                // The button matching the card's current discrete confidence gets its confidence
                // color; indexes 2 and 3 keep gray text, the others switch to white.
                if (confidence != null && i == confidence.discreteConfidence()) {
                    if (i != 2 && i != 3) {
                        button.setTextColor(Color.WHITE);
                    }
                    button.setBackgroundColor(MGFConfidence.getColorForConfidence(i));
                }
                button.setText(String.format("%s%%", i * 25));
                button.setOnClickListener(view -> onConfidenceSelected(cardController, answerConfidence, cardDialog, view));
                linearLayout.addView(button, linearLayoutParams);
            }
            v.addView(linearLayout, lpf);
            // The no-title feature has to be requested before setContentView, as Android requires.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(v);
            dialog.setCancelable(true);
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.width = lp.width;

                // The window covers the content area plus the button row, with 48 extra pixels in
                // portrait and 32 otherwise.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    wlp.height = lp.height + buttonSize / 2 + 48;
                } else {
                    wlp.height = lp.height + buttonSize / 2 + 32;
                }
                window.setAttributes(wlp);
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) {
                Log.e(LOG_TAG, ex.getMessage());
            }
        }
        return dialog;
    }

    static void cancelDialog(Dialog dialog, View view) {
        dialog.cancel();
    }

    /**
     * Records the chosen confidence: 0.0 resets the IKnow count to 0 and 1.0 increments it. Both
     * are exact comparisons because the values come from 0.25 * i. After saving, only this card is
     * re-rendered with a fresh WebView. drawPostDelay with isDialog true removes that WebView once
     * its bitmap arrives and does not advance the grid queue.
     */
    void onConfidenceSelected(CardController cardController, double confidenceValue, Dialog dialog, View view) {
        Card card = cardController.getCard();
        MGFConfidence confidence = card.getConfidence();
        if (confidence == null) {
            confidence = new MGFConfidence();
            card.setConfidence(confidence);
        }
        confidence.addAnswerConfidence(confidenceValue);
        if (confidenceValue == 0.0) {
            card.setIKnow(0L);
        }
        if (confidenceValue == 1.0) {
            card.incIKnow(1L);
        }
        card.saveConfidence();
        card.saveToDatabase(context, card.isShared(), false);
        // Reloading card
        cardController.setBitmap(null);
        WebView webView = new WebView(context);
        initWebView(webView);
        frameLayout.addView(webView);
        cardController.setWebView(webView);
        cardController.loadWebView(switch_sides, cardViewSize, true, getActivity());
        drawPostDelay(cardController, true);

        dialog.cancel();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void loadDialogCardSide(Card card, SideWebView webView, String language,
                                    String cardTitle, String cardText,
                                    int areaWidth, int areaHeight, int layout) {
        webView.setScrollbarFadingEnabled(true);
        webView.setInitialScale(100);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollContainer(false);
        webView.setOnClickListener(null);
        webView.setOnTouchListener(null);
        // Web Settings
        WebSettings webSettings = webView.getSettings();
        initWebSettings(webSettings);

        String data = card.getHtml(layout, language, areaWidth, areaHeight, cardTitle, cardText, false);
        webView.setWebViewClient(new SideWebViewClient());
        webView.setWebChromeClient(new SideWebChromeClient());
        webView.loadDataWithBaseURL("file:///android_asset/flashcards/", data, "text/html", "utf-8", null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings(WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    /**
     * Creates one controller per deck card, all sharing the single hidden webView, and records
     * each array index used for the bitmap key and the cell tag.
     */
    private void initDataArray() {
        Card[] cards = deck.getCards();
        for (int i = 0; i < cards.length; i++) {
            CardController arrayItem = new CardController(cards[i], deck);
            arrayItem.setArrayIndex(i);
            arrayItem.setWebView(webView);
            items.add(i, arrayItem);
        }
    }

    /**
     * Runs on the UI thread from WaitDialog. It needs the geometry from fit, because initWebView
     * and updateFrameLayoutMargin read cardViewSize and the column and row counts.
     */
    private void initCards() {
        webView = new WebView(context);
        initWebView(webView);
        // fit calls resetCards, which empties items, so the controllers are normally rebuilt here
        // for the current side setting.
        if (items.size() == 0) {
            initDataArray();
        }
        // Add frame layout here and set all stuff
        frameLayout = new FrameLayout(context);
        // The rendering WebView is placed in the view tree but stays invisible (see initWebView).
        frameLayout.addView(webView);
        zoomLayout.addView(frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        updateFrameLayoutMargin();
        // Process queue
        listIterator = items.listIterator();
        if (listIterator.hasNext()) {
            startLoadWebView(listIterator.next());
        }
    }

    private void startLoadWebView(final CardController arrayItem) {
        arrayItem.setBitmap(null);
        arrayItem.loadWebView(switch_sides, cardViewSize, true, getActivity());
        drawPostDelay(arrayItem, false);
    }

    /**
     * Polls every 64 ms until the controller has a bitmap. It then stores the bitmap under the
     * card's index and draws that cell. In dialog mode it removes the temporary WebView; otherwise
     * it starts the next card in the queue.
     */
    private void drawPostDelay(final CardController arrayItem, final boolean isDialog) {
        new Handler().postDelayed(() -> {
            Bitmap bmp = arrayItem.getBitmap();
            if (bmp != null) {
                bitmapArrayList.put(arrayItem.getArrayIndex(), bmp);
                draw(arrayItem.getArrayIndex());
            } else {
                drawPostDelay(arrayItem, isDialog);
                return;
            }
            if (isDialog) {
                frameLayout.removeView(arrayItem.getWebView());
            } else {
                if (listIterator != null && listIterator.hasNext()) {
                    startLoadWebView(listIterator.next());
                }
            }
        }, 64);
    }

    private void initWebView(WebView webView) {
        // The renderer is sized to cardViewSize so thumbnails are produced at the grid's cell size
        // before any shrinking in draw.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cardViewSize.x, cardViewSize.y);
        webView.setLayoutParams(lp);
        webView.setScrollbarFadingEnabled(true);
        webView.setInitialScale(100);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        initWebSettings(webSettings);
        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache(true);
        webView.setVisibility(View.INVISIBLE);
    }

    /**
     * Applies the same width shrink as draw, then centers the grid. Example: width 1080 with 4
     * cards of 268 gives (1080 - 269*4 - 1)/2 = 1; height 1920 with 5 rows of 107 gives (1920 -
     * 108*5 - 1)/2 = 689.
     */
    private void updateFrameLayoutMargin() {
        Point card;
        if ((((cardViewSize.x + SPACING) * columnCount) + SPACING) > widthPixels) {
            int cw = (widthPixels - SPACING) / columnCount - SPACING;
            int ch = (int) ((double) cardViewSize.y * cw / cardViewSize.x);
            card = new Point(cw, ch);
        } else {
            card = cardViewSize;
        }
        int leftMargin = (widthPixels - (card.x + SPACING) * columnCount - SPACING) / 2;
        int topMargin = (heightPixels - (card.y + SPACING) * rowCount - SPACING) / 2;
        ViewGroup.MarginLayoutParams lp = (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        frameLayout.setLayoutParams(lp);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bundle != null) {
            // Re-reads the saved id with a default of 0, which initDeck treats as having no deck.
            id = bundle.getLong("deck_id", 00);
        }
        initDeck();
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(deck.getTitle());
        }
    }

    /**
     * Loads the deck for id and goes back when the id is 0 or the helper returns a deck whose id
     * is 0.
     */
    public void initDeck() {
        if (id == 0) {
            getActivity().onBackPressed();
        }
        deck = flashcardsHelper.getCurrentDeck(id);
        if (deck.getId() == 0) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("deck_id", id);
        outState.putBoolean("switch_sides", switch_sides);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The cache is cleared before leaving through the home button.
                deleteCache(context);
                getActivity().onBackPressed();
                return true;
            case R.id.action_switch_sides:
                switchSides(item);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Toggles which side is the front, updates the icon and then rebuilds everything. fit runs
     * again because the average front text length, and with it the card shape, depends on the side
     * setting. The current view size is reused without waiting for a layout.
     */
    private void switchSides(MenuItem item) {
        switch_sides = !switch_sides;
        setSwitchSideIcon(item, switch_sides);
        deleteCache(context);
        if (webView != null) {
            webView.destroy();
        }
        resetCards();
        fit();
        WaitDialog task = new WaitDialog();
        task.execute();
    }

    private void setSwitchSideIcon(MenuItem item, boolean isSwitch) {
        if (isSwitch) {
            item.setIcon(R.drawable.tb_switchsides2);
        } else {
            item.setIcon(R.drawable.tb_switchsides1);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first prevents duplicate items when the menu is created again.
        menu.clear();
        inflater.inflate(R.menu.explore_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.action_switch_sides);
        setSwitchSideIcon(item, switch_sides);
    }

    /**
     * Starting from the base size, tries every column count i from 1 to the card count with j =
     * ceil(count / i) rows. For each i it keeps the height and derives the width that makes the
     * grid match the screen aspect, then keeps the width and derives the height. The lowest
     * fitScoreForCardSize wins. Finally the card width is capped at widthPixels / max_x, with the
     * height scaled to match.
     */
    void fit() {
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "widthPixels = " + widthPixels + ";\t heightPixels = " + heightPixels);
        }
        double viewAspectRatio = 1.0 * widthPixels / heightPixels;
        double bestScore = 1000;
        int resX = 0;
        int resY = 0;
        int cardsCount = getNumberOfCardsOnCurrentPage();
        updateCurrentViewSize();
        resetCards();
        int bestW = cardViewSize.x;
        int bestH = cardViewSize.y;
        for (int i = 1; i <= cardsCount; ++i) {
            // Ceiling division: 10 cards with i = 3 gives 3 + 1 = 4 rows.
            int j = cardsCount / i + (cardsCount % i == 0 ? 0 : 1);
            // The grid height at the current card height, times the screen aspect, gives the
            // target grid width; the gaps are then removed and the rest divided by the column
            // count. Example: height 100, 4 rows, aspect 0.5625 gives 403*0.5625 = 226, and (226 -
            // 2)/3 = 74.
            int w = (int) (1.0 * ((int) (((cardViewSize.y + SPACING) * j - SPACING) * viewAspectRatio) - SPACING * (i - 1)) / i);
            double score = 10000;
            // Candidates of 15 px or less in either dimension are not scored.
            if (w > 15 && cardViewSize.y > 15) {
                double r = fitScoreForCardSize(new Point(w, cardViewSize.y), i, j);
                if (r < bestScore) {
                    bestScore = r;
                    bestW = w;
                    bestH = cardViewSize.y;
                    resX = i;
                    resY = j;
                    if (Installation.IS_DEBUG) {
                        Log.d(LOG_TAG, String.format("%sx%s : %s <<< BEST", i, j, bestScore));
                    }
                    if (Installation.IS_DEBUG) {
                        Log.d(LOG_TAG, "fit() : width = " + bestW + ";\theight = " + bestH + " <<< BEST");
                    }
                }
            }
            int h = (int) (1.0 * ((int) (((cardViewSize.x + SPACING) * i - SPACING) / viewAspectRatio) - SPACING * (j - 1)) / j);
            if (h > 15 && cardViewSize.x > 15) {
                double r = fitScoreForCardSize(new Point(cardViewSize.x, h), i, j);
                score = r;
                if (score < bestScore && h > 15 && cardViewSize.x > 15) {
                    bestScore = score;
                    bestW = cardViewSize.x;
                    bestH = h;
                    resX = i;
                    resY = j;
                    if (Installation.IS_DEBUG) {
                        Log.d(LOG_TAG, String.format("%sx%s : %s <<< BEST", i, j, bestScore));
                    }
                    if (Installation.IS_DEBUG) {
                        Log.d(LOG_TAG, "fit() : width = " + bestW + ";\theight = " + bestH + " <<< BEST");
                    }
                }
            }
        }

        columnCount = resX;
        rowCount = resY;
        cardViewSize = new Point(bestW, bestH);
        int max_x = 2;
        boolean isTablet = ((App) getActivity().getApplication()).isTablet();
        if (isTablet) {
            max_x = 4;
        }
        // max_x is 2 on phones and 4 on tablets, lowered to the smaller of the column and row
        // counts; a single column gives 1, so the card may fill the full width.
        if (max_x > Math.min(columnCount, rowCount)) {
            max_x = Math.min(columnCount, rowCount);
        }
        // Example: width 1080, max_x 2, card 700x300 gives height 300*1080/2/700 = 231 and width
        // 540.
        if (max_x > 0 && cardViewSize.x > (widthPixels / max_x)) {
            cardViewSize.y = cardViewSize.y * widthPixels / max_x / cardViewSize.x;
            cardViewSize.x = widthPixels / max_x;
        }
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "fit() : width = " + cardViewSize.x + ";\theight = " + cardViewSize.y);
        }
    }

    /**
     * Sums three penalties that are each 0 at a perfect match, so lower is better. r1 compares the
     * grid aspect with the screen aspect, r0 compares the candidate's shape with the base
     * cardViewSize, and r2 measures how far the candidate is from square.
     */
    double fitScoreForCardSize(Point card, int resX, int resY) {
        double r1 = 1.0 * widthPixels / heightPixels / ((resX * (card.x + SPACING) - SPACING) / (double) (resY * (card.y + SPACING) - SPACING));
        // Inverting ratios below 1 makes the penalty symmetric: a ratio of 0.5 scores like 2, both
        // giving 2^2 - 1 = 3.
        if (r1 < 1)
            r1 = Math.pow(1 / r1, 2) - 1;
        else
            r1 = Math.pow(r1, 2) - 1;

        // The difference between the ratios of the reference card and the candidate card
        double r0 = 1.0 * cardViewSize.y / cardViewSize.x / ((double) card.y / card.x);
        if (r0 < 1)
            r0 = Math.pow(1 / r0, 1.5) - 1;
        else
            r0 = Math.pow(r0, 1.5) - 1;

        // Example: a 5:2 card has y/x = 0.4, giving 1/0.4 - 1 = 1.5.
        double r2 = 1.0 * card.y / card.x;
        if (r2 < 1)
            r2 = Math.pow(1 / r2 - 1, 1) - 0;
        else
            r2 = Math.pow(r2 - 1, 1) - 0;

        return r1 + (r2 + r0);
    }

    /**
     * Gives each card an area S of twice the screen area (four times when there are fewer than 100
     * cards) divided by the card count. It picks sides with a 5:2 shape, or 4:3 when the front
     * text averages under 6 characters, so that w*h equals S. Example: 1080x1920 with 40 cards
     * gives S = 207360 and sqrt(S/10) = 144, so 720x288.
     */
    void updateCurrentViewSize() {
        int numberOfCardsOnCurrentPage = getNumberOfCardsOnCurrentPage();
        double numberOfSymbolsForFront = averageNumberOfSymbolsForFront();
        double S = 1.0 * widthPixels * 2 * heightPixels;
        if (numberOfCardsOnCurrentPage < 100) {
            S *= 2;
        }
        S /= numberOfCardsOnCurrentPage;
        int w = (int) (Math.sqrt(S / 5.0 / 2) * 5);
        int h = (int) (Math.sqrt(S / 5.0 / 2) * 2);
        if (numberOfSymbolsForFront < 6) {
            w = (int) (Math.sqrt(S / 4.0 / 3) * 4);
            h = (int) (Math.sqrt(S / 4.0 / 3) * 3);
        }
        cardViewSize = new Point(w, h);
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "updateCurrentViewSize() : width = " + cardViewSize.x + ";\theight = " + cardViewSize.y);
        }
    }

    /**
     * Average visible text length per card after HTML parsing, read from the answers when the
     * sides are switched. An empty deck returns 0.
     */
    double averageNumberOfSymbolsForFront() {
        double result = 0;
        Card[] cards = deck.getCards();
        for (Card card : cards) {
            String text;
            if (switch_sides) {
                text = card.getAnswer();
            } else {
                text = card.getQuestion();
            }
            result += (1.0 * Html.fromHtml(text).length() / cards.length);
        }
        return result;
    }

    int getNumberOfCardsOnCurrentPage() {
        return deck.getCards().length;
    }

    /**
     * Clears the bitmaps, the grid views, the controllers and the iterator. A null iterator stops
     * drawPostDelay from starting further cards.
     */
    void resetCards() {
        bitmapArrayList.clear();
        bitmapArrayList = new SparseArray<>();
        if (frameLayout != null) {
            frameLayout.removeAllViews();
        }
        zoomLayout.removeAllViews();
        frameLayout = null;
        listIterator = null;
        items.clear();
        items = new ArrayList<>();
    }

    /**
     * Waits 256 ms off the UI thread, then runs initCards on the UI thread; the pre- and
     * post-execute hooks only call super.
     */
    class WaitDialog extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(256);
                // If the fragment is no longer attached, getActivity() returns null and the
                // resulting exception is caught and logged below.
                getActivity().runOnUiThread(() -> initCards());
            } catch (Exception ex) {
                ex.printStackTrace();
                if (ex.getMessage() != null) {
                    Log.e(LOG_TAG, ex.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
