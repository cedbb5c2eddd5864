/*
 * Exercises the deck list screen: example decks on first run, opening a deck and going back,
 * creating, renaming, moving and deleting folders, duplicating a deck, the feedback and rating
 * intents, and importing deck files, including a broken one. Folder and deck actions are reached
 * through context items on rows found by their text. Each test checks the result by querying the
 * folders, decks, cards or media tables. Moving into a folder that has sharing info follows a
 * different rule from a plain move.
 */
package com.lorvavo.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.lorvavo.flashcards.fragments.DashboardFragment;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import com.lorvavo.flashcards.fragments.RecyclerViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeckListTest extends AppTestBase {

    /**
     * Starts the app, opens the deck list and returns it laid out. Tests call it once, then use
     * deckList to re-read the rows after a dialog or a recreate.
     */
    private RecyclerView openDeckList() {
        start();
        click(activity.findViewById(R.id.btn_decks));
        assertTrue(top() instanceof RecyclerViewFragment);
        return laidOut((RecyclerView) top().getView().findViewById(R.id.recyclerView));
    }

    private RecyclerView deckList() {
        return laidOut((RecyclerView) top().getView().findViewById(R.id.recyclerView));
    }

    /**
     * Saves a folder straight to the database and returns its id. A parent id of 0 puts it at the
     * top level, as the query in createAFolder checks.
     */
    private long newFolder(String name, long parentId) {
        Folder folder = new Folder(helper());
        folder.setName(name);
        folder.setParent_id(parentId);
        folder.saveToDatabase();
        return folder.getId();
    }

    @Test
    public void firstRunImportsTheExampleDecks() {
        start();
        // A first run brings in three example decks, EXAMPLE Planets with 8 cards; other tests
        // count from these numbers.
        assertEquals(3, queryLong("select count(*) from decks"));
        assertEquals(8, queryLong("select count(*) from cards c join decks d on c.deck_id = d._id where d.title = ?", "EXAMPLE Planets"));
    }

    @Test
    public void browseOpensADeckDashboardAndBackReturns() {
        RecyclerView list = openDeckList();
        click(row(list, "EXAMPLE Planets"));
        assertTrue(top() instanceof DashboardFragment);
        activity.onBackPressed();
        idle();
        assertTrue(top() instanceof RecyclerViewFragment);
    }

    @Test
    public void createAFolder() {
        openDeckList();
        menu(activity, R.id.action_add_decks);
        // Item 1 of the add dialog opens the folder name dialog that is filled in next.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        ((EditText) dialog().findViewById(R.id.et_name)).setText("Verbs");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, queryLong("select count(*) from folders where name = ? and parent_id = 0", "Verbs"));
    }

    @Test
    public void renameMoveAndDeleteAFolder() {
        long verbs = newFolder("Verbs", 0);
        long nouns = newFolder("Nouns", 0);
        openDeckList();

        // Context item 2 opens the rename dialog whose name field is edited next. The folder must
        // keep its id through the rename.
        contextItem(top(), row(deckList(), "Verbs"), 2);
        ((EditText) dialog().findViewById(R.id.et_name)).setText("Irregular verbs");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(verbs, queryLong("select _id from folders where name = ?", "Irregular verbs"));

        // Context item 4 moves the folder, so Verbs ends up with Nouns as its parent.
        contextItem(top(), row(deckList(), "Irregular verbs"), 4);
        moveInto("Nouns");
        assertEquals(nouns, queryLong("select parent_id from folders where _id = ?", String.valueOf(verbs)));

        // The activity is recreated so the list is rebuilt before Nouns is deleted.
        activity.recreate();
        idle();
        contextItem(top(), row(deckList(), "Nouns"), 1);
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting Nouns through item 1 and confirming also removes Verbs nested in it, so neither
        // id is left.
        assertEquals(0, queryLong("select count(*) from folders where _id in (?, ?)", String.valueOf(verbs), String.valueOf(nouns)));
    }

    @Test
    public void duplicateADeckFromTheList() {
        openDeckList();
        // Context item 3 duplicates the deck, and the copy must carry all 8 cards.
        contextItem(top(), row(deckList(), "EXAMPLE Planets"), 3);
        assertEquals(8, queryLong("select count(*) from cards c join decks d on c.deck_id = d._id where d.title = ?", "Copy of EXAMPLE Planets"));
    }

    @Test
    public void feedbackAndRateStartTheirIntents() {
        start();
        click(activity.findViewById(R.id.btn_feedback));
        // Feedback goes out as a chooser wrapping a mail intent with the address in EXTRA_EMAIL;
        // rate opens a view intent.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@flashcards.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(activity.findViewById(R.id.btn_rate));
        Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
    }

    @Test
    public void openingAnFdkFileImportsTheDeckAndItsPicture() throws Exception {
        File fdk = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "Birds.fdk");
        // The archive built here has deck.json with one card of ID 7 and one picture resource with
        // uid 0 on imageSide 1, plus a three-byte Image_7.jpg.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fdk))) {
            zip.putNextEntry(new ZipEntry("deck.json"));
            zip.write(("{\"title\":\"Birds\",\"cards\":[{\"ID\":7,\"question\":\"Robin\",\"answer\":\"Red breast\","
                    + "\"resources\":[{\"type\":0,\"uid\":0,\"imageSide\":1}]}]}").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("Image_7.jpg"));
            zip.write(new byte[]{1, 2, 3});
        }
        long deckId = openDeckFile(fdk, "Birds");
        assertEquals("Robin", new Deck(helper(), deckId).getCards()[0].getQuestion());
        // Image_<card ID>[_uid] files are stored per deck under that name, with the side the card gives.
        File image = new File(activity.getDir("media", 0), deckId + "/Image_7_0.jpg");
        assertEquals(3, image.length());
        assertEquals(1, queryLong("select side from media where deck_id = ? and is_stored = ?", String.valueOf(deckId), "file://" + image.getAbsolutePath()));
    }

    @Test
    public void aDeckFileThatCantBeReadEndsItsProgressAndSaysWhy() throws Exception {
        File fdk = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "Broken.fdk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fdk))) {
            zip.putNextEntry(new ZipEntry("deck.json"));
            zip.write("not a deck".getBytes("UTF-8"));
        }
        // The entry text is not a deck, so the import must end with at least one toast instead of
        // a deck.
        openDeckFile(fdk, "Broken");
        assertTrue(ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void aFolderMovedIntoASharedFolderIsMergedByNameNotReparented() {
        long shared = newFolder("Shared", 0);
        // Sharing info saved under the Shared folder's id makes it a shared folder for the move
        // below.
        FolderSharingInfo sharingInfo = new FolderSharingInfo(helper());
        sharingInfo.setId(shared);
        sharingInfo.setKey(42);
        sharingInfo.saveToDatabase();
        long moved = newFolder("Animals", 0);
        openDeckList();

        // Moving Animals into the shared folder deletes the moved row and leaves a folder named
        // Animals under Shared, instead of changing the moved row's parent.
        contextItem(top(), row(deckList(), "Animals"), 4);
        moveInto("Shared");
        assertEquals(0, queryLong("select count(*) from folders where _id = ?", String.valueOf(moved)));
        assertEquals(1, queryLong("select count(*) from folders where name = ? and parent_id = ?", "Animals", String.valueOf(shared)));
    }
}
