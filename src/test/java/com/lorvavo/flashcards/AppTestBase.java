/*
 * Base for Robolectric tests that start the app from its launch intent and drive it through
 * clicks, menus, dialogs, context menus and lists. Most acting helpers end with idle(), so
 * main-thread work the app posted runs before the test checks anything. start() records the
 * activity and its controller for the other helpers, and await and awaitBackgroundTasks cover
 * AsyncTask work. After each test, resetSingletons clears the app's static instances by reflection
 * so the next test builds them anew.
 */
package com.lorvavo.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.vending.billing.LocalBillingService;
import com.lorvavo.flashcards.database.FlashcardsHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as the launcher does and drives its screens as a user would. */
public abstract class AppTestBase {

    /** The app's singletons outlive a test's application; each test starts with none. */
    private static final String[][] SINGLETONS = {
            {"com.lorvavo.flashcards.database.FlashcardsHelper", "mInstance"},
            {"com.lorvavo.flashcards.database.FlashcardsHelper", "appContext"},
            {"com.lorvavo.flashcards.tts.TTSController", "ttsController"},
            {"com.lorvavo.flashcards.billing.Installation", "sID"},
            {"com.lorvavo.flashcards.tools.review.CardViewContainer", "instance"},
            {"com.lorvavo.flashcards.tools.quiz.QuizController", "quizController"},
            {"com.lorvavo.flashcards.games.matching.MatchingController", "matchingController"},
            {"com.lorvavo.flashcards.sharing.Sharing", "mSharing"},
            {"com.lorvavo.flashcards.sharing.SharingManager", "singleton"},
    };

    protected FlashcardsActivity activity;
    protected ActivityController<FlashcardsActivity> controller;

    @After
    public void resetSingletons() throws Exception {
        // Each entry names a class and a static field; a renamed field makes getDeclaredField
        // throw, which fails every test's teardown.
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // A null target writes the static field itself, because there is no instance.
            field.set(null, null);
        }
        // The edition flag is global too, so without this a purchase in one test would carry into
        // the next.
        App.setUltimateEdition(false);
    }

    protected FlashcardsActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launch intent carries the MAIN action and the LAUNCHER category,
        // as a tap on the app icon does.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher activity is single: a new start ends the one running.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(FlashcardsActivity.class, launch).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper, so posted UI work finishes before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected FlashcardsHelper helper() {
        return FlashcardsHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
    }

    protected static void click(View view) {
        // A missing view fails here with an assertion rather than as a NullPointerException inside
        // performClick.
        assertNotNull(view);
        view.performClick();
        idle();
    }

    protected void menu(Activity host, int itemId) {
        shadowOf(host).clickMenuItem(itemId);
        idle();
    }

    protected static AlertDialog dialog() {
        // The most recently shown dialog, which may already be dismissed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    protected static void press(int button) {
        // button is one of the DialogInterface constants, such as BUTTON_POSITIVE.
        click(dialog().getButton(button));
    }

    /** The activity started next, created and resumed. */
    protected static <T extends Activity> T started(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each start is seen only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return next;
    }

    /** Long-presses the row and picks the given item of the context menu it builds. */
    protected void contextItem(Fragment fragment, View row, int itemId) {
        row.performLongClick();
        idle();
        // The menu is built by hand: createContextMenu asks the row, its context-menu listener and
        // its parents to fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        MenuItem item = menu.findItem(itemId);
        // An item that was added but hidden also fails, since the user could not pick it.
        assertTrue("context item " + itemId + " not shown", item != null && item.isVisible());
        // The choice goes straight to the fragment and skips the activity's own handler.
        fragment.onContextItemSelected(item);
        idle();
    }

    /** Picks the given item of the context menu a fragment builds for a row of its expandable list. */
    protected void listContextItem(Fragment fragment, ExpandableListView list, View row, int itemId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        // getPositionForView gives the flat position, which getExpandableListPosition packs into
        // group and child form; the id is 0.
        ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(row,
                list.getExpandableListPosition(list.getPositionForView(row)), 0);
        // Set before onCreateContextMenu, so each item added then carries this info for
        // getMenuInfo.
        menu.setCurrentMenuInfo(info);
        fragment.onCreateContextMenu(menu, list, info);
        fragment.onContextItemSelected(menu.findItem(itemId));
        idle();
    }

    /** Picks a picture from the gallery in the card editor, as the user does. */
    protected static void pickPicture(CardEditActivity editor) {
        click(editor.findViewById(R.id.imageButtonAddPicture));
        // clickOnItem counts from 0, so 1 picks the second entry of the dialog's list.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 40 by 30 JPEG, so the editor gets bytes it can decode as a picture.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Reading the picked URI through the content resolver then yields those bytes.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // Delivered for the chooser intent with RESULT_OK and the URI as data, as a gallery
        // answers.
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Picks the folder in the move screen that Move started, and moves there. */
    protected void moveInto(String folderName) {
        // Move must already have started the tree screen; otherwise started fails with nothing
        // started.
        FolderTreeViewActivity tree = started(FolderTreeViewActivity.class);
        ExpandableListView folders = laidOut((ExpandableListView) tree.findViewById(R.id.elv_decks));
        View target = row(folders, folderName);
        // Clicking the row at its flat position selects that folder before the move action runs.
        folders.performItemClick(target, folders.getPositionForView(target), 0);
        menu(tree, R.id.action_move);
    }

    /** Hands a billing stand-in to the app's binding to Play, as Play would hand its service. */
    protected static LocalBillingService billing() {
        LocalBillingService service = new LocalBillingService();
        // The action and the package must equal the app's own bind intent, or the shadow does not
        // return this service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), service);
        return service;
    }

    /** The test's own purchase: the stand-in reports the life-time edition and the app binds again. */
    protected void buyUltimateEdition() {
        billing().reportPurchase("{\"orderId\":\"GPA.1\",\"productId\":\"ultimate_edition\",\"purchaseTime\":1,\"purchaseToken\":\"t\"}");
        helper().initInApps();
        idle();
    }

    /** Opens the deck list from the main view and the dashboard of the deck with that title. */
    protected void openDashboard(String title) {
        start();
        click(activity.findViewById(R.id.btn_decks));
        // The recycler view is laid out first so the deck's row exists to be found.
        click(row(laidOut((ViewGroup) top().getView().findViewById(R.id.recyclerView)), title));
    }

    /** Waits, for at most half a minute, until the app's background work makes the condition true. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds of 10 ms, about 30 seconds; idle in each round lets the main-thread
        // callbacks of the work run.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more, so a condition that turns true in the last round still passes.
        assertTrue("waited in vain", condition.getAsBoolean());
        awaitBackgroundTasks();
    }

    /** Waits until the app's background tasks, which run one after another, are all done. */
    protected static void awaitBackgroundTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this marker runs only after every task
        // queued before it; tasks queued later are not waited for.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("background tasks still running", done.await(30, TimeUnit.SECONDS));
        // Runs the results that the finished tasks posted to the main thread.
        idle();
    }

    /** Opens a deck file with the app, as a file manager does, and returns the deck it imports. */
    protected long openDeckFile(File fdk, String title) throws InterruptedException {
        start();
        // newIntent hands the VIEW intent to the running activity through onNewIntent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(fdk)));
        // The import shows its progress until the whole file, pictures too, is read.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        // Returns -1 when no deck has that title.
        return queryLong("select _id from decks where title = ?", title);
    }

    /** The views of a type in a view tree, in drawing order. */
    protected static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order: the root comes before its children, and each subtree comes before its next
        // sibling.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Lays the list out on a tall screen, so that all its rows exist. */
    protected static <T extends View> T laidOut(T list) {
        // Exactly 320 by 3000 pixels; a list creates rows only for the height it fills, so with
        // 100 pixel rows about 30 rows exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 3000);
        return list;
    }

    protected long queryLong(String sql, String... args) {
        try (Cursor c = helper().getReadableDatabase().rawQuery(sql, args)) {
            // The first column of the first row, or -1 when the query returns no rows.
            return c.moveToNext() ? c.getLong(0) : -1;
        }
    }

    /** The row of a list whose name reads the given text. */
    protected static View row(ViewGroup list, String name) {
        // Only rows that exist as children are searched, so the list must be laid out first.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView tv = row.findViewById(R.id.tv_deck_name);
            if (tv != null && name.contentEquals(tv.getText())) return row;
        }
        throw new AssertionError("no row " + name);
    }
}
