/*
 * Imports a deck from text on the clipboard. When the import button is clicked, the clipboard text
 * is split into cards, saved as a new deck in the folder named by the parent_id extra, and handed
 * to the helper for sharing. The activity then closes with RESULT_OK. The expected text is cards
 * separated by "---", each holding a tab-separated question, answer and optional image URL. A
 * failure in any of these steps shows an alert and keeps the activity open. The search text and
 * page numbers survive recreation through the instance state bundle.
 */
package com.lorvavo.flashcards.quizlet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;

import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Media;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ImportActivity extends Activity implements View.OnClickListener {

    static final String LOG_TAG = ImportActivity.class.getName();
    public static Deck decks[] = new Deck[0];
    Context appContext;
    Context mContext;
    FlashcardsHelper flashcardsHelper;
    Button btn_import;
    /**
     * The folder that receives the imported deck. It is zero when the launching intent has no
     * parent_id extra.
     */
    long parent_id;

    private String searchString ;
    private int maxPageNumber;
    private int currentPageNumber;
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();

        // getExtras must return non-null here; only the parent_id key itself is optional.
        parent_id = extras.getLong("parent_id", Long.valueOf(0));

        setContentView(R.layout.quizlet_import);

        maxPageNumber = 1;
        currentPageNumber = 1;

        flashcardsHelper = FlashcardsHelper.getInstance(this);
        mContext = this;
        appContext = this.getApplicationContext();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        initActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initUI();
    }

    /**
     * Forces sHasPermanentMenuKey to false through reflection. On failure, the stack trace is
     * printed and the message is logged when there is one.
     */
    private void setActionBarVisible() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            if (ex.getMessage() != null)
                Log.e(LOG_TAG, ex.getMessage());

        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setActionBarVisible();
        }
    }

    protected void initUI() {
        initNavigationButton();

    }

    private void initNavigationButton() {
        btn_import = (Button) findViewById(R.id.btn_quizlet_text_import);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_quizlet_text_import:
                try {
                    String csv = getStringFromClipboard();
                    // getStringFromClipboard returns "" rather than null for every unusable
                    // clipboard state, so a zero length here covers all of them.
                    if(csv.length() >0){
                        // importCSV saves the deck before tryShareDeck receives it. An exception
                        // from parsing, saving or sharing jumps to the catch below, which skips
                        // onBackPressed and leaves the activity open.
                        Deck deck = importCSV(csv);
                        flashcardsHelper.tryShareDeck(deck);
                        onBackPressed();
                    } else {
                        showAlert("Quizlet Import", "Clipboard is empty.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (ex.getMessage() != null)
                        Log.e(LOG_TAG, ex.getMessage());
                    showAlert("Quizlet Import", "Something is wrong.\nTry copy again.");

                }
                break;
        }

    }

    /**
     * Reads only the first item of the primary clip, as text. No clip, a null item, null text and
     * empty text all give "".
     */
    private String getStringFromClipboard() {

        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip()) return "";
        ClipData clip = clipboard.getPrimaryClip();


        ClipData.Item clipItem = clip.getItemAt(0);
        if (clipItem == null) return "";

        CharSequence csItem = clipItem.getText();
        if (csItem == null) {
            return "";
        }
        return (csItem.length() > 0) ? csItem.toString() : "";
    }


    private void showAlert(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();

    }


    /**
     * Builds a deck titled with the current date and time, formatted in the US locale as a medium
     * date with a short time, and saves it with all its cards before returning it. For example,
     * "Q1\tA1---Q2\tA2\tpic" gives two cards with shared IDs 1 and 2. The second card also gets
     * one media entry whose URL is "pic".
     */
    Deck importCSV(String csv) {

        Deck deck = new Deck(flashcardsHelper);
        deck.setTitle("Imported ("+ DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT, Locale.US).format(Calendar.getInstance().getTime()) +")");
        deck.setFolderId(parent_id);
        deck.setImageSide(1);
        deck.setSecondImageSide(0);
        ArrayList<Card> cards = new ArrayList<Card>();

        // String.split drops trailing empty pieces, so a final "---" adds no card. A leading or
        // doubled separator, however, yields a card whose question is the empty string.
        String[] split_deck = csv.split("---");

        for(int i=0;i<split_deck.length; i++){
            // Shared IDs follow each card's position in the text, starting at 1.
            Card card = getCardFromCSV(split_deck[i], i + 1);
            cards.add(card);

        }

        deck.setCards(cards.toArray(new Card[cards.size()]));
        deck.saveToDatabase(this);

        return deck;
    }

    Card getCardFromCSV(String card, int shared_id) {
        Card result = new Card(flashcardsHelper);

        result.setShared_id(shared_id);
        // Fields after the third are ignored. A piece without a tab becomes a question with no
        // answer, and because split drops trailing empty fields, "Q\t" also gives no answer.
        String[] splited_card = card.split("\t");

        int elements = splited_card.length;
        if (elements > 0)
            result.setQuestion(splited_card[0]);

        if (elements > 1)
            result.setAnswer(splited_card[1]);


        if (elements > 2) {
            Media media = new Media(flashcardsHelper);
            // Uid 0 is the key in the image map, so each imported card holds at most one image.
            media.setUid(0);
            media.setUrl(splited_card[2]);
            media.setType(0);
            result.getImageHashMap().put(media.getUid(), media);
        }

        return result;
    }


    @Override
    public void onBackPressed() {
        gotoBack();
    }

    /**
     * Both the back button and a successful import end here, and in each case RESULT_OK is
     * returned to the caller.
     */
    protected void gotoBack() {
        setResult(RESULT_OK);
        finish();
    }


    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the same keys that onSaveInstanceState writes, so the key names in the two methods
        // must stay identical.
        searchString  = savedInstanceState.getString("searchString");
        currentPageNumber = savedInstanceState.getInt("currentPageNumber");
        maxPageNumber = savedInstanceState.getInt("maxPageNumber");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        outState.putString("searchString", searchString);
        outState.putInt("currentPageNumber", currentPageNumber);
        outState.putInt("maxPageNumber", maxPageNumber);

        super.onSaveInstanceState(outState);
    }


}
