/*
 * Checks log-in and sync against the shared server: e-mail log-in by the mailed link, no log-in to
 * a server whose certificate is not in the trust store, a shared folder syncing both ways between
 * two installs of one account, and the message shown when the server refuses a token. Helpers
 * build a folder with a two-card deck straight in the database, open a saved card in the editor,
 * and load a card by its front text.
 */
package com.lorvavo.flashcards.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorvavo.flashcards.CardEditActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends SharingTestBase {

    @Test
    public void logInByEmailAndTheLinkTheServerMails() throws Exception {
        start();
        sendLogIn("not an e-mail", "Ann");
        // The dialog message includes a newline before and after the text.
        assertEquals("\nPlease enter valid email\n", shadowOf(dialog()).getMessage().toString());

        // A name with non-ASCII letters must be stored exactly as typed.
        logIn("ann@school.example", "Änne Weiß");
        long ann = helper().getLogInID();
        assertTrue(ann > 0);
        assertEquals("Änne Weiß", new com.lorvavo.flashcards.pojos.User(helper(), ann).getName());
        // Pausing and resuming lets the main screen refresh, so the log-in button is hidden once a
        // user is logged in.
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_login).getVisibility());
    }

    @Test
    public void noLogInGoesToAServerWhoseCertificateIsNotTrusted() throws Exception {
        int mailed = server().mailedLinks.size();
        // With the property cleared the JVM uses its default trust store, which the test expects
        // not to hold the server's certificate; the finally puts it back so later tests can
        // connect.
        String trustStore = System.clearProperty("javax.net.ssl.trustStore");
        try {
            start();
            sendLogIn("dan@school.example", "Dan");
            awaitBackgroundTasks();
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
        // No link was mailed, so the request never reached the server.
        assertEquals(mailed, server().mailedLinks.size());
    }

    private long folderWithDeck(String folderName, String deckTitle) {
        Folder folder = new Folder(helper());
        folder.setName(folderName);
        folder.saveToDatabase();
        Deck deck = new Deck(helper());
        deck.setTitle(deckTitle);
        deck.setFolderId(folder.getId());
        deck.saveToDatabase(activity);
        // Each pair is a card's front and back.
        for (String[] side : new String[][]{{"Robin", "Red breast"}, {"Wren", "Tiny and loud"}}) {
            Card card = new Card(helper());
            card.setDeck_id(deck.getId());
            card.setQuestion(side[0]);
            card.setAnswer(side[1]);
            card.saveToDatabase(activity, false, true);
        }
        return deck.getId();
    }

    private CardEditActivity edit(Card card) {
        // parent_id and card_id make the editor open this saved card rather than a new one.
        Intent intent = new Intent(activity, CardEditActivity.class).putExtra("parent_id", card.getDeck_id()).putExtra("card_id", card.getID());
        return Robolectric.buildActivity(CardEditActivity.class, intent).setup().get();
    }

    private Card card(String question) {
        // Looks the card up by its front text, so fronts must be unique in the database.
        return new Card(helper(), queryLong("select _id from cards where front = ?", question));
    }

    @Test
    public void aSharedFolderReachesAnotherInstallAndEditsGoBothWays() throws Exception {
        start();
        logIn("bea@school.example", "Bea");
        long deckId = folderWithDeck("Birds", "Garden birds");
        CardEditActivity editor = edit(card("Robin"));
        // Adds a picture to the card so the sync below also has to carry a media file.
        pickPicture(editor);
        menu(editor, R.id.action_save);

        click(activity.findViewById(R.id.btn_decks));
        // Context item 5 on the folder's row shares it; after the services run, the deck has a
        // server key.
        contextItem(top(), row(laidOut((ViewGroup) top().getView().findViewById(R.id.recyclerView)), "Birds"), 5);
        runServices();
        assertTrue(new Deck(helper(), deckId).getKey() > 0);

        switchTo("second");
        // Logging in with the same account on the second install downloads the shared folder, with
        // both cards and the picture file.
        logIn("bea@school.example", "Bea");
        long copy = queryLong("select d._id from decks d join folders f on d.folder_id = f._id where f.name = ? and d.title = ?", "Birds", "Garden birds");
        assertEquals(2, new Deck(helper(), copy).getCards().length);
        Card robin = card("Robin");
        File picture = new File(robin.getFrontImagePath(new Deck(helper(), copy)).replace("file://", ""));
        assertTrue(picture.length() > 0);

        CardEditActivity secondEditor = edit(card("Wren"));
        ((EditText) secondEditor.findViewById(R.id.et_back)).setText("Small brown bird");
        menu(secondEditor, R.id.action_save);
        menu(activity, R.id.action_sync);
        // The alarm's broadcast runs the sync that uploads the edited back.
        fireSyncAlarm();

        switchTo("first");
        sync();
        assertEquals("Small brown bird", card("Wren").getAnswer());

        click(activity.findViewById(R.id.btn_decks));
        // Opens the folder, then its deck, deletes the deck and confirms; the sync uploads the
        // deletion, and the second install's sync removes its copy.
        click(row(laidOut((ViewGroup) top().getView().findViewById(R.id.recyclerView)), "Birds"));
        click(row(laidOut((ViewGroup) top().getView().findViewById(R.id.recyclerView)), "Garden birds"));
        click(top().getView().findViewById(R.id.buttonDelete));
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        sync();
        switchTo("second");
        sync();
        assertEquals(-1, queryLong("select _id from decks where title = ?", "Garden birds"));
    }

    @Test
    public void theServerRefusesAWrongTokenAndTheAppSaysSo() throws Exception {
        start();
        logIn("cid@school.example", "Cid");
        // Overwrites the stored token, so the server refuses the next request.
        helper().getDatabase().execSQL("update users set access_token = ? where _id = ?", new Object[]{"stolen", helper().getLogInID()});
        Folder shared = new Folder(helper());
        shared.setName("Secret");
        shared.saveToDatabase();
        FolderSharingInfo sharingInfo = shared.getSharingInfo();
        // A key and this user as owner make the folder count as shared, so the sync sends it with
        // the overwritten token.
        sharingInfo.setKey(424242);
        sharingInfo.setOwnerId(helper().getLogInID());
        sharingInfo.saveToDatabase();
        sync();
        assertEquals("Invalid access token", shadowOf(dialog()).getMessage().toString());
    }
}
