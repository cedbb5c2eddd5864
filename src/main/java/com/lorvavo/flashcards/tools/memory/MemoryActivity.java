/*
 * Runs a memory card game for one deck. onCreate reads the deck id from the intent extras and
 * loads that deck's own preference file. It then restores any saved cards and adds a layout
 * listener to the grid. Once the grid has a measured size, init splits it into card cells and
 * gives the adapter the grid shape, review delay, color and sound settings. The settings menu
 * opens PreferencesActivity for a result, and a RESULT_OK reply rereads the preferences, replaces
 * the adapter and runs init again.
 */
package com.lorvavo.flashcards.tools.memory;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.GridView;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.games.SoundsPool;
import com.lorvavo.flashcards.pojos.Deck;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

public class MemoryActivity extends FragmentActivity {

    private static final String LOG_TAG = MemoryActivity.class.getName();

    // Length of each side of the grid
    static final int COLUMNS = 4;
    static final int ROWS = 4;

    private ActionBar actionBar;
    private GridView gridView;

    private ImageAdapter imageAdapter;
    Bundle bundle;
    FlashcardsHelper flashcardsHelper;
    Context context;
    /**
     * Measured grid size in pixels; both stay 0 until captureGridSize runs, and init takes a 0 in
     * either one to mean the grid is not laid out yet.
     */
    int widthPixels;
    int heightPixels;
    /**
     * Size of one card cell; calculateCardViewSize refills this same Point in place, and
     * initGridView passes that object to the adapter.
     */
    Point cardViewSize = new Point(0, 0);
    Deck deck;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memory);

        initActionBar();

        bundle = this.getIntent().getExtras();
        long deck_id = 0;
        // A missing bundle and a missing extra both leave deck_id at 0, which counts as no deck:
        // the activity backs out and returns before any field below is set.
        if (bundle != null) {
            deck_id = bundle.getLong("deck_id", 0);
        }
        if (deck_id == 0) {
            this.onBackPressed();
            return;
        } else {
            flashcardsHelper = FlashcardsHelper.getInstance(getApplicationContext());
            deck = new Deck(flashcardsHelper, deck_id);
            // title
            if (actionBar != null)
                actionBar.setTitle(deck.getTitle());
        }

        context = this;

        initPreferences();

        //GridView
        gridView = (GridView) findViewById(R.id.gridview);

        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new MemoryActivityLayoutListener(this));

        imageAdapter = new ImageAdapter(this, (App) getApplication());
        // On recreation the cards saved by onSaveInstanceState go back into the adapter before
        // init, so initGridView sees a non-empty array and passes true to initMemoryCards.
        if (null != savedInstanceState) {
            ArrayList<MemoryCard> temp = savedInstanceState.getParcelableArrayList("ImageAdapter");
            if (null != temp) {
                MemoryCard[] savedMemoryCards = temp.toArray(new MemoryCard[temp.size()]);
                imageAdapter.setMemoryCards(savedMemoryCards);
            }
        }

        // First run the init for the first time
        new Thread(new MemoryActivityInitTask(this)).run();
    }

    /**
     * Before layout both sizes read as 0, which is why init checks them before sizing cards.
     */
    void captureGridSize() {
        widthPixels = gridView.getWidth();
        heightPixels = gridView.getHeight();
    }

    void initAfterLayout() {
        init();
    }

    public void init() {
        // While the grid is unmeasured, init posts a retry task 8 ms later on this thread's
        // Handler instead of sizing cards from zero; initTTS below still runs on every call,
        // retries included.
        if (widthPixels == 0 || heightPixels == 0) {
            new Handler().postDelayed(
                    new MemoryActivityRetryInitTask(this),
                    8);
        } else {
            calculateCardViewSize();
            initGridView();
        }

        initTTS();
    }

    void initAfterDelay() {
        init();
    }

    /**
     * Sets the front and back speech engines to the deck's front and back locales; any exception
     * is printed and logged, so a speech failure does not stop the game.
     */
    private void initTTS() {
        Log.d(LOG_TAG, "initTTS()");
        try {
            App app = (App) getApplication();
            app.getTtsController().getTtsFront().setLanguage(this.deck.getFrontLocale());
            app.getTtsController().getTtsBack().setLanguage(this.deck.getBackLocale());

        } catch (Exception e) {
            e.printStackTrace();
            if (null != e.getMessage()) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    private void calculateCardViewSize() {
        // Integer division drops leftover pixels: an 810 by 1000 grid with 4 columns and 5 rows
        // gives 202 by 200 cells.
        cardViewSize.set(widthPixels / matrix_columns, heightPixels / matrix_rows);
    }

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores every card under the key onCreate reads back; MemoryCard puts only ids and two
        // ints into the parcel.
        ArrayList<MemoryCard> memoryCards = new ArrayList<>(Arrays.asList(imageAdapter.getMemoryCards()));
        savedInstanceState.putParcelableArrayList("ImageAdapter", memoryCards);
    }

    /**
     * Request code that onActivityResult matches for the settings screen.
     */
    public static final int REQUEST_CODE_PREF = 1;

    // INIT PREFERENCES
    int review_time = 2;
    //default values
    int matrix_rows = ROWS;
    int matrix_columns = COLUMNS;
    boolean different_colors = true;
    /**
     * Defaults kept when the stored text is not a number: review_time 2 seconds, play_sound 3;
     * different_colors defaults to true.
     */
    private int play_sound = 3;
    private SharedPreferences preferences;

    private void initPreferences() {
        // Each deck has its own preference file, named from the Memory string plus "_" and the
        // deck id, the same name PreferencesActivity writes to; deck must be loaded first.
        preferences = getSharedPreferences(getString(R.string.Memory) + "_" + deck.getId(), MODE_PRIVATE);
        initMemoryMatrix();
        initReviewTime();
        initDifferentColors();
        initPlaySound();
    }

    private void initMemoryMatrix() {
        // parsing to integer is safe
        int matrix;
        try {
            matrix = Integer.parseInt(preferences.getString(getResources().getString(R.string.pref_matrix),
                    getResources().getString(R.string.pref_memory_matrix_default)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            matrix = 16;
        }
        // Maps the stored cell count to columns by rows: 12 gives 3 by 4, 16 gives 4 by 4, 20
        // gives 4 by 5, 28 gives 4 by 7, 40 gives 5 by 8, 54 gives 6 by 9. Text that is not a
        // number falls back to 16, and any other number, such as 30, gets 2 by 3.
        switch(matrix) {
            case 16:
                matrix_columns = 4;
                matrix_rows = 4;
                break;
            case 20:
                matrix_columns = 4;
                matrix_rows = 5;
                break;
            case 12:
                matrix_columns = 3;
                matrix_rows = 4;
                break;
            case 28:
                matrix_columns = 4;
                matrix_rows = 7;
                break;
            case 40:
                matrix_columns = 5;
                matrix_rows = 8;
                break;
            case 54:
                matrix_columns = 6;
                matrix_rows = 9;
                break;
            default:
                matrix_columns = 2;
                matrix_rows = 3;
        }
    }

    /**
     * The value is in seconds. If the text is not a number, review_time keeps its earlier value (2
     * at first, or the last good value after a reload). initGridView multiplies it by 1000, so 2
     * becomes a 2000 ms delay.
     */
    private void initReviewTime() {
        // parsing to integer is safe
        try {
            review_time = Integer.parseInt(preferences.getString(getResources().getString(R.string.pref_review_time),
                    getResources().getString(R.string.pref_memory_review_time_default)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * As with review_time, a value that is not a number leaves play_sound unchanged.
     */
    private void initPlaySound() {
        try {
            play_sound = Integer.parseInt(preferences.getString(getResources().getString(R.string.pref_play_sound_key),
                    getResources().getString(R.string.pref_memory_sound_default)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    private void initDifferentColors() {
        different_colors = preferences.getBoolean(getResources().getString(R.string.pref_colors), true);
    }

    // END INIT PREFERENCES

    private void initGridView() {
        // Every setting is pushed to the adapter before initMemoryCards and setAdapter, so the
        // adapter has the current shape, delay and cell size when it builds its cards.
        imageAdapter.setColumns(matrix_columns);
        imageAdapter.setRows(matrix_rows);
        imageAdapter.setDelay_ms(review_time * 1000);
        imageAdapter.setDifferent_colors(different_colors);
        imageAdapter.setPlay_sound(play_sound);
        imageAdapter.setCardViewSize(cardViewSize);
        imageAdapter.setSoundsPool(new SoundsPool(this));
        imageAdapter.setGridView(gridView);
        // A non-empty card array means state was restored, and that flag goes to initMemoryCards.
        boolean is_saved_cards = imageAdapter.getMemoryCards().length > 0;
        imageAdapter.initMemoryCards(deck, is_saved_cards);
        // The column count must equal matrix_columns so that the grid wraps rows at the same width
        // that calculateCardViewSize divided by.
        this.gridView.setNumColumns(matrix_columns);
        this.gridView.setAdapter(imageAdapter);
    }

    private void initActionBar() {
        // Initialize the Action Bar
        actionBar = getActionBar();
        if (null != actionBar) {
            // ActionBar Back Navigation
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setActionBarVisible();
        }
    }

    /**
     * Sets ViewConfiguration's private sHasPermanentMenuKey field to false, so the device reports
     * no hardware menu key and the action bar shows its overflow menu; any exception, such as the
     * field not existing, is logged and ignored.
     */
    private void setActionBarVisible() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (null != ex.getMessage()) {
                Log.e(LOG_TAG, ex.getMessage());
            }
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens PreferencesActivity with this deck's id and waits for its result; the
        // home icon finishes with RESULT_CANCELED.
        switch (item.getItemId()) {
            case R.id.action_settings:
                // go to settings
                Intent i = new Intent(this, PreferencesActivity.class);
                i.putExtra("deck_id", deck.getId());
                startActivityForResult(i, REQUEST_CODE_PREF);
                return true;
            case android.R.id.home:
                // app icon in action bar clicked; go home
                setResult(RESULT_CANCELED);
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting_only_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case REQUEST_CODE_PREF:
                // Only a RESULT_OK reply reloads. PreferencesActivity sets that reply as soon as
                // any preference changes. A new adapter then replaces the old one, and init
                // rebuilds the board using the grid size already measured.
                if (RESULT_OK == resultCode) {
                    initPreferences();
                    imageAdapter = new ImageAdapter(this, (App) getApplication());
                    init();
                }
                break;
        }
    }
}
