/*
 * Drives the deck dashboard and the card editor end to end and checks the outcome in the database
 * and on disk. It covers creating and renaming decks; adding, editing and deleting cards; putting
 * gallery pictures on a chosen side; duplicating, moving and deleting decks; resetting study
 * history; exporting and re-importing a deck file; and importing pasted text. Most tests open a
 * deck's dashboard, tap a button on the top fragment, answer the dialog or editor that follows,
 * then query the decks, cards and media tables directly.
 */
package com.lorvavo.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.lorvavo.flashcards.fragments.CardListFragment;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.Media;
import com.lorvavo.flashcards.quizlet.ImportActivity;
import com.lorvavo.flashcards.tools.srs.ArcChart;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestBase {

    /**
     * Looks a deck up by its title. A missing title gives -1, which the delete test relies on.
     */
    private long deckId(String title) {
        return queryLong("select _id from decks where title = ?", title);
    }

    /**
     * Takes the card editor that the previous step launched and fills both sides without saving,
     * so the caller decides when to save and what to check.
     */
    private CardEditActivity editCard(String front, String back) {
        CardEditActivity editor = started(CardEditActivity.class);
        ((EditText) editor.findViewById(R.id.et_front)).setText(front);
        ((EditText) editor.findViewById(R.id.et_back)).setText(back);
        return editor;
    }

    @Test
    public void createADeckThenEditItsProperties() {
        start();
        click(activity.findViewById(R.id.btn_decks));
        menu(activity, R.id.action_add_decks);
        // The first item of the add dialog starts a new deck, as the deck editor opened next
        // shows.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        DeckEditActivity deckEditor = started(DeckEditActivity.class);
        ((EditText) deckEditor.findViewById(R.id.et_title)).setText("Capitals");
        menu(deckEditor, R.id.action_save);
        long id = deckId("Capitals");
        assertTrue(id > 0);
        // A new deck has no cards yet, so the card editor follows.
        CardEditActivity cardEditor = editCard("France", "Paris");
        menu(cardEditor, R.id.action_save);
        assertEquals(1, new Deck(helper(), id).getCards().length);

        // Renaming through the dashboard's properties button must keep the same row id, because
        // the final title check reads the deck by that id.
        openDashboard("Capitals");
        click(top().getView().findViewById(R.id.buttonProperties));
        deckEditor = started(DeckEditActivity.class);
        ((EditText) deckEditor.findViewById(R.id.et_title)).setText("European capitals");
        menu(deckEditor, R.id.action_save);
        assertEquals("European capitals", new Deck(helper(), id).getTitle());
    }

    @Test
    public void addEditAndDeleteACard() {
        openDashboard("EXAMPLE Planets");
        long id = deckId("EXAMPLE Planets");
        click(top().getView().findViewById(R.id.buttonListEdit));
        assertTrue(top() instanceof CardListFragment);
        menu(activity, R.id.action_add_card);
        menu(editCard("Pluto", "A dwarf planet"), R.id.action_save);
        // EXAMPLE Planets starts with 8 cards, so 9 here means exactly one card was added.
        assertEquals(9, new Deck(helper(), id).getCards().length);

        // The fragment is resumed by hand before each row lookup, so the list reflects the
        // editor's last save.
        top().onResume();
        ExpandableListView cards = laidOut((ExpandableListView) top().getView().findViewById(R.id.elv_decks));
        listContextItem(top(), cards, row(cards, "Pluto"), Menu_EDIT);
        CardEditActivity editor = started(CardEditActivity.class);
        ((EditText) editor.findViewById(R.id.et_back)).setText("A dwarf planet in the Kuiper belt");
        menu(editor, R.id.action_save);
        assertEquals(1, queryLong("select count(*) from cards where deck_id = ? and back = ?", String.valueOf(id), "A dwarf planet in the Kuiper belt"));

        top().onResume();
        cards = laidOut((ExpandableListView) top().getView().findViewById(R.id.elv_decks));
        listContextItem(top(), cards, row(cards, "Pluto"), Menu_DELETE);
        // Deleting needs the confirmation dialog's positive button. The query then finds no Pluto
        // left in the deck.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, queryLong("select count(*) from cards where deck_id = ? and front = ?", String.valueOf(id), "Pluto"));
    }

    /**
     * Item ids passed to listContextItem for the card list's context menu: delete is Menu.FIRST
     * and edit is the id after it.
     */
    private static final int Menu_DELETE = android.view.Menu.FIRST;
    private static final int Menu_EDIT = android.view.Menu.FIRST + 1;

    /** Adds Poppy to EXAMPLE Flowers with pictures from the gallery: the first on the first side given, the second on the next. */
    private void addPoppyWithPictures(int... sides) {
        openDashboard("EXAMPLE Flowers");
        click(top().getView().findViewById(R.id.buttonListEdit));
        menu(activity, R.id.action_add_card);
        CardEditActivity editor = editCard("Poppy", "A red field flower");
        // With sides (rbSide1, rbSide2), the first pass puts picture slot one on side 1. On the
        // second pass rbImage2 is selected first, so the second picture goes to slot two on side
        // 2.
        for (int i = 0; i < sides.length; i++) {
            if (i == 1) click(editor.findViewById(R.id.rbImage2));
            click(editor.findViewById(sides[i]));
            pickPicture(editor);
        }
        menu(editor, R.id.action_save);
    }

    @Test
    public void aPictureFromTheGalleryIsSavedOnTheChosenSide() throws Exception {
        // Choosing side 2 in the editor is stored as side 1 in media, so sides count from 0 there;
        // the gallery picture is stored with type 0.
        addPoppyWithPictures(R.id.rbSide2);

        Card card = new Card(helper(), queryLong("select _id from cards where front = ?", "Poppy"));
        Deck deck = new Deck(helper(), card.getDeck_id());
        assertEquals(1, queryLong("select side from media where card_id = ? and type = 0", String.valueOf(card.getID())));
        assertTrue(new File(card.getBackImagePath(deck).replace("file://", "")).length() > 0);
        assertEquals("", card.getFrontImagePath(deck));
    }

    @Test
    public void aCardWithAnEmptyFirstSideIsNotSaved() {
        openDashboard("EXAMPLE Planets");
        click(top().getView().findViewById(R.id.buttonListEdit));
        menu(activity, R.id.action_add_card);
        CardEditActivity editor = editCard("", "Nothing in front");
        menu(editor, R.id.action_save);
        // A refused save leaves the editor open instead of finishing, and no card with that back
        // text reaches the table.
        assertFalse(editor.isFinishing());
        assertEquals(0, queryLong("select count(*) from cards where back = ?", "Nothing in front"));
    }

    @Test
    public void duplicateMoveAndDeleteFromTheDashboard() {
        // The target folder is saved before the dashboard opens so that moveInto can find it by
        // name.
        Folder folder = new Folder(helper());
        folder.setName("Space");
        folder.saveToDatabase();
        openDashboard("EXAMPLE Planets");
        long id = deckId("EXAMPLE Planets");

        // Taps within a second of the clock's start count as repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Duplicating writes a copy titled with the "Copy of " prefix, already present before the
        // following dialog is dismissed.
        click(top().getView().findViewById(R.id.buttonDuplicate));
        assertTrue(deckId("Copy of EXAMPLE Planets") > 0);
        press(AlertDialog.BUTTON_POSITIVE);

        click(top().getView().findViewById(R.id.buttonMove));
        moveInto("Space");
        // After the move, the deck row points at the new folder's id.
        assertEquals(folder.getId(), new Deck(helper(), id).getFolderId());

        click(top().getView().findViewById(R.id.buttonDelete));
        press(AlertDialog.BUTTON_POSITIVE);
        // Getting -1 from deckId shows that the deck row itself is gone.
        assertEquals(-1, deckId("EXAMPLE Planets"));
    }

    @Test
    public void cleanUpResetsTheStudyHistoryAndTheChart() {
        openDashboard("EXAMPLE Spanish 0-9");
        long id = deckId("EXAMPLE Spanish 0-9");
        // The first card is marked as known and given a confidence row, so the clean-up has both
        // kinds of history to clear.
        Card card = new Deck(helper(), id).getCards()[0];
        card.setIKnow(1L);
        card.saveToDatabase(activity, false, true);
        helper().getDatabase().execSQL("insert into mgf_confidence (_id, confidence) values (?, 0.5)", new Object[]{card.getID()});
        click(top().getView().findViewById(R.id.buttonCleanUp));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, queryLong("select count(*) from cards where deck_id = ? and i_know > 0", String.valueOf(id)));
        assertEquals(0, queryLong("select count(*) from mgf_confidence where _id = ?", String.valueOf(card.getID())));
        ArcChart chart = top().getView().findViewById(R.id.arcChartConfidence);
        // After the clean-up, the confidence chart on the same fragment is expected to read 10.
        assertEquals("10", chart.getText().toString());
    }

    @Test
    public void exportThenImportKeepsEachPictureOnItsSide() throws Exception {
        // Pictures go on both sides, so the export must carry two image files for one card.
        addPoppyWithPictures(R.id.rbSide1, R.id.rbSide2);
        // Going back leaves the card list, so the export button is looked up on the fragment that
        // is on top afterwards.
        activity.onBackPressed();
        idle();
        long id = deckId("EXAMPLE Flowers");
        click(top().getView().findViewById(R.id.buttonExport));
        // The export goes out as a chooser; the wrapped send intent carries the file through the
        // app's cache file provider.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.lorvavo.flashcards.cachefileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        File fdk = new File(activity.getCacheDir(), "EXAMPLE Flowers.fdk");
        // The archive lists deck.json first, then the card's two pictures named from its ID. The
        // first-side picture has no suffix and the second ends in _1, as the import assertions
        // below show.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(fdk))) {
            assertEquals("deck.json", zip.getNextEntry().getName());
            assertEquals("Image_7.jpg", zip.getNextEntry().getName());
            assertEquals("Image_7_1.jpg", zip.getNextEntry().getName());
        }
        // Renaming the original first means the title passed to openDeckFile matches only the
        // newly imported deck.
        helper().getDatabase().execSQL("update decks set title = ? where _id = ?", new Object[]{"Old flowers", id});
        long imported = openDeckFile(fdk, "EXAMPLE Flowers");
        Deck copy = new Deck(helper(), imported);
        // The 7 cards include Poppy. Import stores the unsuffixed picture as Image_7_0 on the
        // front and keeps Image_7_1 on the back.
        assertEquals(7, copy.getCards().length);
        Card poppy = new Card(helper(), queryLong("select _id from cards where deck_id = ? and front = ?", String.valueOf(imported), "Poppy"));
        String front = poppy.getFrontImagePath(copy).replace("file://", "");
        String back = poppy.getBackImagePath(copy).replace("file://", "");
        assertTrue(front.endsWith("Image_7_0.jpg") && new File(front).length() > 0);
        assertTrue(back.endsWith("Image_7_1.jpg") && new File(back).length() > 0);
    }

    @Test
    public void importCardsFromQuizletTextOnTheClipboard() {
        start();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("quizlet", "hola\thello---adiós\tgoodbye"));
        // On the clipboard a tab separates question from answer and "---" separates cards, so this
        // text yields the pairs hola/hello and adiós/goodbye.
        click(activity.findViewById(R.id.btn_decks));
        menu(activity, R.id.action_add_decks);
        // Item 4 of the add dialog leads to ImportActivity, whose Quizlet text button reads the
        // clipboard.
        shadowOf(dialog()).clickOnItem(4);
        idle();
        ImportActivity importer = started(ImportActivity.class);
        click(importer.findViewById(R.id.btn_quizlet_text_import));
        // The imported deck's title starts with "Imported (", so it is found with a LIKE pattern.
        long id = queryLong("select _id from decks where title like ?", "Imported (%");
        Card[] cards = new Deck(helper(), id).getCards();
        assertEquals(2, cards.length);
        // cards[1] holds the second pair, so the cards keep the order they had in the text.
        assertEquals("adiós", cards[1].getQuestion());
        assertEquals("goodbye", cards[1].getAnswer());
    }

    @Test
    public void editingTheTextOfACardKeepsItsSound() throws Exception {
        start();
        Card card = new Deck(helper(), deckId("EXAMPLE Spanish 0-9")).getCards()[0];
        // A two-byte file is written beside the cache directory and registered as media type 1 on
        // side 0 of the first card.
        File sound = new File(activity.getCacheDir().getParentFile(), "Sound_1_0.m4a");
        java.nio.file.Files.write(sound.toPath(), new byte[]{1, 2});
        Media media = new Media(helper());
        media.setDeck_id(card.getDeck_id());
        media.setCard_id(card.getID());
        media.setType(1);
        media.setSide(0);
        media.setIsStored("file://" + sound.getAbsolutePath());
        media.saveToDatabase();

        // The editor is opened directly with the deck and card ids as extras, so it loads the
        // existing card rather than a new one.
        Intent edit = new Intent(activity, CardEditActivity.class).putExtra("parent_id", card.getDeck_id()).putExtra("card_id", card.getID());
        CardEditActivity editor = Robolectric.buildActivity(CardEditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.et_back)).setText("zero");
        menu(editor, R.id.action_save);
        assertEquals(1, queryLong("select count(*) from cards where _id = ? and back = ?", String.valueOf(card.getID()), "zero"));
        // Saving new text alone must leave the card's sound file on disk.
        assertTrue(sound.exists());
    }
}
