/*
 * Edits a deck's metadata or creates a new deck. onCreate reads deck_id and parent_id from the
 * intent extras and fills both language spinners. onStart finds the form views, loads the deck
 * when deck_id is positive, and sets the text fields, language selections, protection checkboxes
 * and image-side radio buttons from it. The save action checks the title and copies the form back
 * into the deck, creating one in folder parent_id if none was loaded. It then stores the deck,
 * closes the screen and opens the card editor when the deck has no cards.
 */
package com.lorvavo.flashcards;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class DeckEditActivity extends Activity {

    private static final String LOG_TAG = DeckEditActivity.class.getName();
    App app;
    FlashcardsHelper flashcardsHelper;
    SQLiteDatabase database;
    Bundle bundle;
    Context context;
    /**
     * Zero, the default when the extra is absent, means a new deck; showLanguages loads an
     * existing deck only when this is positive.
     */
    long deck_id;
    /**
     * Folder for a new deck; it is only read when saveDeck has to create the deck.
     */
    long parent_id;
    /**
     * Stays null for a new deck until saveDeck creates it; initProtectionBlock and initImagesSides
     * treat null as the defaults of a new deck.
     */
    Deck mDeck;
    private EditText etTitle;
    private EditText etKeywords;
    private EditText etDescription;
    private EditText etCreator;
    private CheckBox cbProtected;
    private CheckBox cbAllowLocalCopy;
    private Spinner spinnerBack;
    private Spinner spinnerFront;
    private RadioButton showImage1onSide1;
    private RadioButton showImage2onSide1;
    /**
     * allLocaleNames holds the not-applicable label followed by these locales in the same order,
     * so spinner position p maps to allLocales[p - 1].
     */
    private Locale[] allLocales;
    private ArrayList<String> allLocaleNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flashcards_deck_edit);
        initActionBar();
        bundle = getIntent().getExtras();
        context = this;
        init();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar!=null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setActionBarVisible();
        }
    }
    /**
     * Clears ViewConfiguration's private sHasPermanentMenuKey flag through reflection so the
     * action bar shows an overflow button even on devices with a hardware menu key; if the field
     * can't be reached, the exception is only logged and the default behaviour stays.
     */
    private void setActionBarVisible() {
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (ex.getMessage() != null)
                Log.e(LOG_TAG, ex.getMessage());
        }
    }
    /**
     * Missing extras leave both ids at 0, so the screen then acts as a new-deck editor with parent
     * folder 0.
     */
    private void init() {
        if (bundle!=null) {
            deck_id = bundle.getLong("deck_id", 0 );
            parent_id = bundle.getLong("parent_id", 0 );
        }
        app = (App) getApplication();
        flashcardsHelper = app.getFlashcardsHelper();
        database = flashcardsHelper.getDatabase();

        initLanguageSpinners();
    }

    private void initLanguageSpinners() {
        spinnerBack = (Spinner) findViewById(R.id.spinner_back_language);
        spinnerFront = (Spinner) findViewById(R.id.spinner_front_language);
        initLanguages();
        // Each spinner gets its own adapter over the same name list, so both offer identical
        // entries at identical positions.
        final ArrayAdapter<String> languageSpinnerArrayAdapter1 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, allLocaleNames);
        final ArrayAdapter<String> languageSpinnerArrayAdapter2 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, allLocaleNames);
        spinnerBack.setAdapter(languageSpinnerArrayAdapter1);
        spinnerFront.setAdapter(languageSpinnerArrayAdapter2);
        languageSpinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private void initLanguages() {
        allLocales = Locale.getAvailableLocales();
        // The label goes first, so position 0 is the not-applicable choice and each locale sits at
        // its array index plus one, e.g. allLocales[0] at position 1.
        allLocaleNames.add(getString(R.string.NA));
        for (Locale l : allLocales) {
            allLocaleNames.add(l.getDisplayName());
        }
    }

    void initImagesSides() {
        showImage1onSide1 = ((RadioButton) findViewById(R.id.showImage1onSide1));
        RadioButton showImage1onSide2 = ((RadioButton) findViewById(R.id.showImage1onSide2));
        showImage2onSide1 = ((RadioButton) findViewById(R.id.showImage2onSide1));
        RadioButton showImage2onSide2 = ((RadioButton) findViewById(R.id.showImage2onSide2));
        // A new deck defaults to the first image on the front and the second image on the back.
        if (mDeck == null)
        {
            showImage1onSide1.setChecked(true);
            showImage2onSide2.setChecked(true);
            return;
        }
        // Any image side other than IMAGE_SIDE_FRONT selects the back radio button of the pair.
        if (mDeck.getImageSide()==Card.IMAGE_SIDE_FRONT)
            showImage1onSide1.setChecked(true);
        else
            showImage1onSide2.setChecked(true);
        if (mDeck.getSecondImageSide()==Card.IMAGE_SIDE_FRONT)
            showImage2onSide1.setChecked(true);
        else
            showImage2onSide2.setChecked(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, "onStart");
            }
            // The helper and database are looked up again on every start, replacing the ones init
            // took from App.
            flashcardsHelper = FlashcardsHelper.getInstance(context.getApplicationContext());
            database = flashcardsHelper.getDatabase();

            // These views must be found before showLanguages runs, because initByDeck writes into
            // the EditTexts.
            etCreator = (EditText) findViewById(R.id.et_creator);
            etTitle = (EditText) findViewById(R.id.et_title);
            etDescription = (EditText) findViewById(R.id.et_description);
            etKeywords = (EditText) findViewById(R.id.et_keywords);
            cbProtected = (CheckBox) findViewById(R.id.cbProtected);
            cbAllowLocalCopy = (CheckBox) findViewById(R.id.cbAllowLocalCopy);


            // Order matters: showLanguages loads mDeck, which initProtectionBlock and
            // initImagesSides then read.
            showLanguages();
            initProtectionBlock();
            initImagesSides();

        } catch (Exception e) {
            // Any exception while filling the form makes the screen leave through onBackPressed
            // instead of showing a half-filled form.
            e.printStackTrace();
            onBackPressed();
        }
    }

    // Protection modes: 0 none, 1 protected with local copy allowed,
    // 2 protected without local copy, 3 not editable here.
    private void initProtectionBlock() {
        // A new deck is treated as mode 0.
        long protectionMode=0;
        if (mDeck != null)
            protectionMode = mDeck.getProtectionMode();
        if (protectionMode == 3) {
            cbProtected.setEnabled(false);
            cbAllowLocalCopy.setEnabled(false);
            return;
        }
        if (protectionMode == 0) {
            cbAllowLocalCopy.setEnabled(false);
        }
        if (protectionMode == 2) {
            cbProtected.setChecked(true);
        }
        if (protectionMode == 1) {
            cbProtected.setChecked(true);
            cbAllowLocalCopy.setChecked(true);
        }
        // Unchecking protection also clears and disables the local-copy box, so local copy can
        // only be set together with protection.
        cbProtected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) cbAllowLocalCopy.setChecked(false);
                cbAllowLocalCopy.setEnabled(isChecked);
            }
        });
        // Every mode ends with both boxes disabled, so saveDeck only writes back the mode that was
        // loaded.
        cbProtected.setEnabled(false);
        cbAllowLocalCopy.setEnabled(false);
    }

    public void showLanguages() {
        // A positive id loads the existing deck and maps its stored locales to spinner positions;
        // otherwise both spinners are set by looking up the literal text N/A in the name list.
        if (deck_id > 0) {
            initByDeck();
            int locBIndex = findLocaleIndex(mDeck.getBackLocale());
            spinnerBack.setSelection(locBIndex);
            int locFIndex = findLocaleIndex(mDeck.getFrontLocale());
            spinnerFront.setSelection(locFIndex);
        } else {
            spinnerBack.setSelection(allLocaleNames.indexOf("N/A"));
            spinnerFront.setSelection(allLocaleNames.indexOf("N/A"));
        }
    }

    /**
     * Matches by display name, so the result is a spinner position, not an allLocales index. A
     * null locale searches for N/A, and any name not in the list falls back to position 0.
     */
    public int findLocaleIndex(Locale locale) {
        String language = "N/A";
        if (locale != null) {
            language = locale.getDisplayName();
        }
        int ind = allLocaleNames.indexOf(language);
        if (ind < 0) ind = 0;
        return ind;
    }

    private void initByDeck() {
        // Fills the text fields from the stored deck; keywords are only set when present, so a
        // null value leaves that field unchanged.
        mDeck = flashcardsHelper.getCurrentDeck(deck_id);
        etCreator.setText(mDeck.getCreator());
        etTitle.setText(mDeck.getTitle());
        etDescription.setText(mDeck.getDescription());
        if (mDeck.getKeywords() != null) {
            etKeywords.setText(mDeck.getKeywords());
        }
    }

    private void saveDeck() {
        // An empty title shows a dialog and returns without touching the deck or the database.
        if (etTitle.getText().toString().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.enter_title_message).setTitle(R.string.enter_title_title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog;
            dialog = builder.create();
            dialog.show();
            return;
        }
        // Only a newly created deck gets a folder; an existing deck keeps its folder id.
        if (mDeck == null) {
            mDeck = new Deck(flashcardsHelper);
            mDeck.setFolderId(parent_id);
        }
        mDeck.setCreator(etCreator.getText().toString());
        mDeck.setTitle(etTitle.getText().toString());
        mDeck.setDescription(etDescription.getText().toString());
        mDeck.setKeywords(etKeywords.getText().toString());
        // Spinner position 0 is the "N/A" entry, so locales are shifted by one
        int backSpinnerIndex = spinnerBack.getSelectedItemPosition();
        if (backSpinnerIndex > 0) {
            // For example, position 5 stores allLocales[4].toString(), a code such as en_US, while
            // position 0 stores an empty string.
            mDeck.setBackLanguage(allLocales[backSpinnerIndex - 1].toString());
        } else mDeck.setBackLanguage("");
        int frontSpinnerIndex = spinnerFront.getSelectedItemPosition();
        if (frontSpinnerIndex > 0) {
            mDeck.setFrontLanguage(allLocales[frontSpinnerIndex - 1].toString());
        } else mDeck.setFrontLanguage("");
        // Checkbox state maps to modes 0, 1 or 2. A mode 3 deck, whose boxes stay unchecked, keeps it.
        if (cbProtected.isChecked()) {
            if (cbAllowLocalCopy.isChecked()) {
                mDeck.setProtectionMode(1);
            } else {
                mDeck.setProtectionMode(2);
            }
        } else if (mDeck.getProtectionMode() != 3) {
            mDeck.setProtectionMode(0);
        }
        // When the first-side button is not checked, the other button of its pair is, so the image
        // goes on the back.
        if (showImage1onSide1.isChecked())
            mDeck.setImageSide(Card.IMAGE_SIDE_FRONT);
        else
            mDeck.setImageSide(Card.IMAGE_SIDE_BACK);
        if (showImage2onSide1.isChecked())
            mDeck.setSecondImageSide(Card.IMAGE_SIDE_FRONT);
        else
            mDeck.setSecondImageSide(Card.IMAGE_SIDE_BACK);
        // The deck is written before tryShareDeck and initBuiltinDecks are called.
        mDeck.saveToDatabase(context.getApplicationContext());
        flashcardsHelper.tryShareDeck(mDeck);
        flashcardsHelper.initBuiltinDecks();
        // This screen is closed before the card editor opens for an empty deck, so going back from
        // that editor does not return to this form.
        onBackPressed();
        if (mDeck.getCards().length == 0) {
            startNewCard();
        }
    }

    protected void startNewCard() {
        Bundle newDeckBundle = new Bundle();
        // Reads mDeck's id after saveDeck has stored it and passes it as parent_id, together with
        // card_id 0.
        newDeckBundle.putLong("parent_id", mDeck.getId());
        newDeckBundle.putLong("card_id", 0);
        Intent cardEditActivity = new Intent(context, CardEditActivity.class);
        cardEditActivity.putExtras(newDeckBundle);
        startActivity(cardEditActivity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated calls from adding duplicate items; the card_edit_actions
        // menu supplies the save item that triggers saveDeck.
        menu.clear();
        getMenuInflater().inflate(R.menu.card_edit_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow enabled in initActionBar acts like back, leaving without saving the
            // edits.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_save:
                saveDeck();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
