/*
 * Drives group sharing through the deck list across two installs of the app that share one server:
 * one install creates and shares folders, another joins with a folder's key, and the first reads
 * the members list back. plusMenu, enterInvitationKey and membersListTexts each call start()
 * first, so every UI step begins from a freshly started main screen. folder() and membersListTexts
 * read results back from the database and the view tree. The second test creates a class on the
 * server, has a student join it by key and name, and checks that a deck the teacher adds to the
 * student's folder reaches the student after a sync.
 */
package com.lorvavo.flashcards.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorvavo.flashcards.CardEditActivity;
import com.lorvavo.flashcards.DeckEditActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.fragments.MembersListFragment;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;
import com.lorvavo.flashcards.preferences.StudentNameForPublicClassActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends SharingTestBase {

    /**
     * Lays out the top fragment's recycler view so its rows exist as child views before row()
     * searches them by text.
     */
    private ViewGroup deckList() {
        return laidOut((ViewGroup) top().getView().findViewById(R.id.recyclerView));
    }

    /**
     * The deck list must be showing before deckList() or a context item on one of its rows is
     * used.
     */
    private void openDeckList() {
        click(activity.findViewById(R.id.btn_decks));
    }

    /** Picks the item of the deck list's + menu. */
    private void plusMenu(int item) {
        start();
        openDeckList();
        menu(activity, R.id.action_add_decks);
        // The index is a position in the list dialog the + action opens: index 2 gives a dialog
        // with a name field and index 3 one with a key field, as the tests below use them.
        shadowOf(dialog()).clickOnItem(item);
        // Lets the dialog that the chosen item opens be shown before the caller reads dialog().
        idle();
    }

    /** Joins by an invitation key from the deck list's + menu, as the user types it. */
    private void enterInvitationKey(String key) throws Exception {
        plusMenu(3);
        AlertDialog keyDialog = dialog();
        // The first EditText in the key dialog is taken as the key field, so an earlier field
        // added to that dialog would receive the key.
        List<EditText> fields = find(keyDialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(key);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private long folder(String name) {
        // The leave step below expects -1 here once the folder is gone from the local database.
        return queryLong("select _id from folders where name = ?", name);
    }

    private List<String> membersListTexts(String folderName) {
        start();
        openDeckList();
        // Context item 7 on the folder's row opens the members list, which the next line checks.
        contextItem(top(), row(deckList(), folderName), 7);
        assertTrue(top() instanceof MembersListFragment);
        ExpandableListView list = laidOut((ExpandableListView) top().getView().findViewById(R.id.elv_decks));
        List<String> texts = new ArrayList<>();
        // Only shown TextViews are collected, so hidden rows don't count; the texts include member
        // names, their statuses and the "Key : " line.
        for (TextView text : find(list, TextView.class)) if (text.isShown()) texts.add(text.getText().toString());
        return texts;
    }

    @Test
    public void aSecondUserJoinsByKeyTheMembersAreListedTheKeyIsResetAndLeavingRemovesTheGroup() throws Exception {
        start();
        logIn("dan@school.example", "Dan");
        // Creates a folder through the name dialog; running the queued services and a sync give it
        // a key from the server.
        plusMenu(2);
        ((EditText) dialog().findViewById(R.id.et_name)).setText("Nouns");
        press(AlertDialog.BUTTON_POSITIVE);
        runServices();
        sync();
        String nounsKey = new Folder(helper(), folder("Nouns")).getSharingInfo().getKey_at();
        // The key must be set and also appear in the members list after "Key : ".
        assertTrue(nounsKey != null && membersListTexts("Nouns").contains("Key : " + nounsKey));
        // Builds a second folder straight in the database with one deck and one card, so a joining
        // user has content to receive.
        Folder verbs = new Folder(helper());
        verbs.setName("Verbs");
        verbs.saveToDatabase();
        Deck deck = new Deck(helper());
        deck.setTitle("Irregular");
        deck.setFolderId(verbs.getId());
        deck.saveToDatabase(activity);
        Card card = new Card(helper());
        card.setDeck_id(deck.getId());
        card.setQuestion("go");
        card.setAnswer("went");
        card.saveToDatabase(activity, false, true);
        start();
        openDeckList();
        // Context item 5 shares the folder; the services and sync that follow give it the key read
        // below.
        contextItem(top(), row(deckList(), "Verbs"), 5);
        runServices();
        sync();
        String key = new Folder(helper(), verbs.getId()).getSharingInfo().getKey_at();
        assertTrue(membersListTexts("Verbs").contains("Key : " + key));

        // The second install starts with no log-in, so joining by key alone has to log it in and
        // download the deck; the await waits for the card's row and the log-in id is checked after
        // it.
        switchTo("second user");
        enterInvitationKey(key);
        await(() -> queryLong("select count(*) from cards c join decks d on c.deck_id = d._id where d.title = ? and c.back = ?", "Irregular", "went") == 1);
        long guest = helper().getLogInID();
        assertTrue(guest > 0);

        switchTo("first");
        // The sync pulls the new membership, so the owner's name, "Guest" and the "invitation
        // accepted" status appear.
        sync();
        List<String> members = membersListTexts("Verbs");
        assertTrue(members.toString(), members.contains("Dan") && members.contains("Guest"));
        assertTrue(members.toString(), members.contains("invitation accepted"));
        ExpandableListView list = top().getView().findViewById(R.id.elv_decks);
        // Clicking each shown tv_saved_deck view resets the key; the new key must differ and be in
        // the list at once, without a sync.
        for (View reset : find(list, TextView.class)) {
            if (reset.isShown() && reset.getId() == R.id.tv_saved_deck) click(reset);
        }
        String newKey = new Folder(helper(), verbs.getId()).getSharingInfo().getKey_at();
        assertNotEquals(key, newKey);
        assertTrue(find(list, TextView.class).stream().anyMatch(t -> ("Key : " + newKey).contentEquals(t.getText())));

        switchTo("second user");
        start();
        openDeckList();
        // Context item 6 and its confirmation leave the group: the folder leaves the local
        // database at once, and awaitBackgroundTasks lets the leave request finish before the
        // switch.
        contextItem(top(), row(deckList(), "Verbs"), 6);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(-1, folder("Verbs"));
        awaitBackgroundTasks();
        switchTo("first");
        sync();
        // After a sync the owner's list shows the departed member with the "left group" status.
        assertTrue(membersListTexts("Verbs").contains("left group"));
    }

    @Test
    public void aStudentJoinsAClassByKeyAndNameAndGetsTheDeckTheTeacherPutsInTheirFolder() throws Exception {
        // The class is made on the server directly; once its owner logs in, the class's sharing
        // info is in the local database for byKey to read.
        long classKey = server().createClass("tom@school.example", "Tom", "Class 7B");
        start();
        logIn("tom@school.example", "Tom");
        String key = FolderSharingInfo.byKey(helper(), classKey).getKey_at();

        switchTo("student");
        enterInvitationKey(key);
        // A class key leads to the student-name screen rather than a direct join, so the test
        // waits until an activity start is queued.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        StudentNameForPublicClassActivity nameScreen = started(StudentNameForPublicClassActivity.class);
        // The class and teacher names come filled in from the key; only the student's name is
        // typed.
        assertEquals("Class 7B", ((EditText) nameScreen.findViewById(R.id.etClassName)).getText().toString());
        assertEquals("Tom", ((EditText) nameScreen.findViewById(R.id.etTeacherName)).getText().toString());
        ((EditText) nameScreen.findViewById(R.id.etStudentName)).setText("Sam");
        // The first Button in the screen's content is taken as the one that sends the name.
        click(find(nameScreen.findViewById(android.R.id.content), android.widget.Button.class).get(0));
        // Joining is done once the student is logged in and the class folder exists locally.
        await(() -> helper().getLogInID() > 0 && Folder.getFolderByKey(classKey, helper()) != null);
        long student = helper().getLogInID();

        switchTo("first");
        sync();
        // The student's own folder in the class is found in group_settings by class key and
        // student id, which the teacher's install has only after the sync.
        long studentFolder = queryLong("select _id from group_settings where pck = ? and stid = ?", String.valueOf(classKey), String.valueOf(student));
        assertTrue(studentFolder > 0);
        // deck_id 0 opens the editor for a new deck inside that folder; saving it starts the card
        // editor.
        DeckEditActivity deckEditor = Robolectric.buildActivity(DeckEditActivity.class,
                new Intent(activity, DeckEditActivity.class).putExtra("parent_id", studentFolder).putExtra("deck_id", 0L)).setup().get();
        ((EditText) deckEditor.findViewById(R.id.et_title)).setText("Homework");
        menu(deckEditor, R.id.action_save);
        CardEditActivity cardEditor = started(CardEditActivity.class);
        ((EditText) cardEditor.findViewById(R.id.et_front)).setText("7 x 8");
        ((EditText) cardEditor.findViewById(R.id.et_back)).setText("56");
        menu(cardEditor, R.id.action_save);
        // Uploads the new deck and card so the student's sync can fetch them.
        runServices();

        switchTo("student");
        sync();
        assertEquals(1, queryLong("select count(*) from cards c join decks d on c.deck_id = d._id where d.title = ? and c.back = ?", "Homework", "56"));
    }
}
