/*
 * Shows the dashboard for one deck: it works out the deck id, loads a Deck each time the fragment
 * resumes, sets the action bar title, and connects the game and modify buttons to listener objects
 * that call back into the package-private onXxxClick methods. Which buttons are enabled, dimmed or
 * hidden depends on deck.canEdit, the protection mode, who owns a shared deck, whether the device
 * has a touchscreen, Chrome OS, and the paid version status from FlashcardsHelper. Destructive
 * actions ask for confirmation in a dialog first, and export packs the deck JSON and its media
 * into a zip sent through a chooser. An activity started with request code 1 that returns
 * RESULT_OK calls onResume again, which reloads the deck and rebuilds the buttons.
 */
package com.lorvavo.flashcards.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.DeckEditActivity;
import com.lorvavo.flashcards.FlashcardsActivity;
import com.lorvavo.flashcards.FolderTreeViewActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.billing.UpgradeAlertDialogBuilder;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.games.matching.MatchingFragment;
import com.lorvavo.flashcards.games.q_battle.QBattleActivity;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.sharing.SharingIntentService;
import com.lorvavo.flashcards.tools.explore.ExploreFragment;
import com.lorvavo.flashcards.tools.listen.ListenFragment;
import com.lorvavo.flashcards.tools.memory.MemoryActivity;
import com.lorvavo.flashcards.tools.quiz.Quiz;
import com.lorvavo.flashcards.tools.review.ReviewActivity;
import com.lorvavo.flashcards.tools.srs.ArcChart;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class DashboardFragment extends Fragment {

	private final String LOG_TAG = DashboardFragment.class.getName();
	/**
	 * Assigned in onResume, so initButtons' error path, which calls onBackPressed on it, depends
	 * on onResume having run first.
	 */
	private FragmentActivity activity;

	private Deck deck;
	private View mainView;
	private Bundle bundle;
	/**
	 * -1 means no id has been set yet; onResume and the click handlers treat 0 as a missing deck.
	 */
	private long id = -1;
	private long parent_id = -1;
	private FlashcardsHelper flashcardsHelper;

	private Button buttonQuiz, buttonMatching, buttonListEdit, buttonProperties, buttonDelete, 
			buttonExplore, buttonDuplicate, buttonMove, buttonMemory,  buttonExport, buttonCleanUp, buttonListen;
	/**
	 * SystemClock.elapsedRealtime value of the last duplicate click that was accepted;
	 * onDuplicateClick uses it to ignore repeat clicks.
	 */
	private long buttonDuplicateLastClickTime;
	private Button buttonQBattle;
	/**
	 * 0 locks Explore, Listen and Memory, and 1 sends them through a grace-period dialog; the
	 * start methods re-read it on every launch.
	 */
	private int paidVersionStatus;

	/**
	 * Writes the ids straight into fields instead of fragment arguments; setRetainInstance keeps
	 * these fields through configuration changes, and onSaveInstanceState covers process
	 * recreation.
	 */
	public static DashboardFragment newInstance ( long deckID, long parent_id) {				
		DashboardFragment f = new DashboardFragment ();
		f.id = deckID;
		f.parent_id = parent_id;
		return f;
	}

	@Override
	public void onCreate ( Bundle savedInstanceState) {
		super.onCreate ( savedInstanceState);
		setRetainInstance ( true);
		setHasOptionsMenu ( true);
		// The saved bundle is kept so onResume can read the ids from it again on every resume, not
		// only on the first.
		this.bundle = savedInstanceState;
	}

	@Override
	public View onCreateView ( LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		if (Installation.IS_DEBUG) {
			Log.d ( LOG_TAG, "onCreateView");
		}
		mainView = inflater.inflate ( R.layout.dashboard, container, false);
		// Restores ids only when none are set, so ids already held by a retained instance take
		// priority over saved state.
		if ( savedInstanceState != null && id < 0) {
        	this.id = savedInstanceState.getLong ( "deck_id", -1);
        	this.parent_id = savedInstanceState.getLong ( "parent_id", -1);
        }

		// if we came in with no id, go back
		if ( this.id < 0) {
			// onBackPressed does not end this method; the view is still inflated and returned.
			getActivity().onBackPressed();
		}

		flashcardsHelper = FlashcardsHelper.getInstance ( getActivity().getApplicationContext());

		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The defaults here are 0, not -1, so a bundle without these keys produces id 0, and the
		// check below navigates back.
		if ( this.bundle != null) {
        	this.id = this.bundle.getLong ( "deck_id", 0);
        	this.parent_id = this.bundle.getLong ( "parent_id", 0);
        }

		// Stores the host activity for later use, and stops here if the fragment is no longer
		// attached.
		if ( ( activity = getActivity ()) == null ) return;
		ActionBar ab = activity.getActionBar ();

        // The steps below still run after onBackPressed; the Deck is built whatever the id.
        if ( id == 0) activity.onBackPressed();
        if (flashcardsHelper == null) {
            flashcardsHelper = FlashcardsHelper.getInstance(activity);
        }
        // A fresh Deck is built on every resume, so changes made in the editor, move or review
        // activities show up when the user returns.
        deck = new Deck ( flashcardsHelper, id);
        // The code treats a loaded id of 0 as "deck not found".
        if ( deck.getId() == 0) activity.onBackPressed();

        if (ab != null) {
            ab.setTitle ( deck.getTitle());
        }
        // Called on every resume, it replaces all listeners and reapplies the lock and protection
        // rules for the current deck state.
        initButtons ( deck);
    }

    /**
     * Modify buttons are set up before game buttons; any exception in either is logged and the
     * user is sent back.
     */
    public void initButtons ( Deck deck) {
        try {
            initModifyButtons ( deck);
            initGameButtons ( deck);
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                Log.e(LOG_TAG, e.getMessage());
            activity.onBackPressed();
        }
    }

    /**
     * Sets each game button's listener and resets its alpha to 1, which undoes any dimming from an
     * earlier resume. It then hides Q-Battle without a touchscreen, locks paid tools when status
     * is 0, and draws the confidence chart.
     */
    public void initGameButtons ( Deck deck) {
        // Matching Button
        buttonMatching = (Button) mainView.findViewById(R.id.buttonMatching);
        buttonMatching.setOnClickListener(new DashboardMatchingClickListener(this));

        // Memory Button
        buttonMemory = (Button) mainView.findViewById(R.id.buttonMemory);
        buttonMemory.setOnClickListener(new DashboardMemoryClickListener(this));

        // Q-Battle Button
        buttonQBattle = (Button) mainView.findViewById(R.id.buttonQBattle);
        buttonQBattle.setOnClickListener(new DashboardQBattleClickListener(this));

        // Review Button
        ((Button) mainView.findViewById(R.id.buttonReview)).setOnClickListener(new DashboardReviewClickListener(this));

        // Listen Button
        buttonListen = (Button) mainView.findViewById(R.id.buttonListen);
        buttonListen.setOnClickListener(new DashboardListenClickListener(this));

        // Explore Button
        buttonExplore = (Button) mainView.findViewById(R.id.buttonExplore);
        buttonExplore.setOnClickListener(new DashboardExploreClickListener(this));

        // Quiz Button
        buttonQuiz = (Button) mainView.findViewById(R.id.buttonQuiz);
        if ( deck.canPlayQuiz ()) {
            buttonQuiz.setOnClickListener(new DashboardQuizClickListener(this));
        } else {
            buttonQuiz.setVisibility(View.GONE);
        }

        // This alpha reset has to come before the paid-status check, so that an upgrade between
        // resumes shows the tools at full brightness again.
        buttonExplore.setAlpha(1f);
        buttonQuiz.setAlpha(1f);
        buttonListen.setAlpha(1f);
        buttonMatching.setAlpha(1f);
        buttonMemory.setAlpha(1f);
        buttonQBattle.setAlpha(1f);

        // Q-Battle is hidden on devices that report no touchscreen feature.
        if ( !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            buttonQBattle.setVisibility(View.GONE);
        }

        // without a paid version the paid tools are locked and show an upgrade dialog
        paidVersionStatus = flashcardsHelper.getPaidVersionStatus();
        if (paidVersionStatus == 0) {
            lockPaidTools(R.string.ToolLockedAlertTitle, getString(R.string.ToolLockedAlertMessage));
        }

        drawSRSChart(deck);

    }

    /**
     * Dims Explore, Listen and Memory and gives all three one shared listener that opens the
     * upgrade dialog with this title and message. Quiz, Matching, Review and Q-Battle keep
     * working.
     */
    private void lockPaidTools(final int titleId, final String message) {
        buttonExplore.setAlpha(0.3f);
        buttonListen.setAlpha(0.3f);
        buttonMemory.setAlpha(0.3f);

        View.OnClickListener clickListener = new DashboardLockedToolClickListener(titleId, this, message);
        buttonExplore.setOnClickListener(clickListener);
        buttonListen.setOnClickListener(clickListener);
        buttonMemory.setOnClickListener(clickListener);
    }

    /**
     * Configures the ArcChart from the deck's SRS values, with the card count as its text. Called
     * on each resume and again after clean-up.
     */
    public void drawSRSChart(Deck deck) {
        final ArcChart c = (ArcChart) mainView.findViewById(R.id.arcChartConfidence);
        c.setCanDraw(true);
        c.setHideEmpty(false);
        boolean isTablet = ((App) getActivity().getApplication()).isTablet();
        // Radius is 40 × App.appDensity; for example, 2.0 gives 80 px, and tablets multiply that
        // by 1.5 to get 120 px.
        int radius = (int) (App.appDensity * 40f);
        if (isTablet) {
            radius = (int) (radius * 1.5);
        }
        c.setRadius(radius);
        c.setGravity(Gravity.CENTER);
        c.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The layout reserves a square of twice the radius (160 px for the 80 px example) with
        // weight 1, which assumes the chart sits in a TableRow.
        c.setLayoutParams(new TableRow.LayoutParams(radius * 2, radius * 2, 1f));
        c.setValues(deck.calcSRSChart());
        c.setText(String.format("%s", deck.getCardsCount()));
        // The scale is applied after layout, so the chart is drawn at 75% while the full square is
        // still reserved.
        c.setScaleX(0.75f);
        c.setScaleY(0.75f);

    }

    /**
     * Finds the seven modify buttons, attaches their listeners, then applies restrictions in
     * order: canEdit, then protection mode, then Chrome OS. The order matters, because
     * protectModifyButtons can re-enable Delete and Move after disableModifyButtons has turned
     * them off.
     */
    public void initModifyButtons ( Deck deck) {
        // 7 owner buttons
        buttonListEdit = (Button) mainView.findViewById( R.id.buttonListEdit);
        buttonProperties = (Button) mainView.findViewById( R.id.buttonProperties);
        buttonDuplicate = (Button) mainView.findViewById( R.id.buttonDuplicate);
        buttonMove = (Button) mainView.findViewById( R.id.buttonMove);
        buttonDelete = (Button) mainView.findViewById( R.id.buttonDelete);
        buttonExport = (Button) mainView.findViewById( R.id.buttonExport);
        buttonCleanUp = (Button) mainView.findViewById( R.id.buttonCleanUp);

        activateModifyButtons();

        // A deck that cannot be edited keeps Duplicate and Clean Up; the other five are disabled.
        if ( !deck.canEdit()) disableModifyButtons ();
        if ( deck.getProtectionMode() > 0) {
            protectModifyButtons(deck);
        }
        if (App.isChromeOS()) {
            buttonExport.setVisibility(View.GONE);
        }
    }

    /**
     * There are three cases. A protected deck in a student folder is disabled except for
     * Duplicate, subject to the owner check. Mode 3 leaves only Delete and Move. Any other mode
     * disables Export and, for shared decks, applies the owner check to Duplicate.
     */
    private void protectModifyButtons(Deck deck) {
        if (deck.isProtectedInStudentFolder()) {
            disableModifyButtons ();
            allowLocalDuplicate(deck);
        } else if ( deck.getProtectionMode() == 3) {
            // only delete and move stay enabled
            disableModifyButtons();
            buttonDelete.setEnabled(true);
            buttonDelete.setAlpha(1f);
            buttonMove.setEnabled(true);
            buttonMove.setAlpha(1f);
            buttonDuplicate.setEnabled(false);
            buttonDuplicate.setAlpha(0.3f);
        } else {
            // Export is disabled here but its alpha is left as it is.
            buttonExport.setEnabled(false);
            if (deck.isShared()) {
                allowLocalDuplicate(deck);
            }
        }
    }

    /**
     * Disables and dims Duplicate only when the sharing owner id differs from the logged-in id and
     * protection mode is 2; otherwise the button's state stays as it was.
     */
    private void allowLocalDuplicate(Deck deck) {
        if (deck.getSharingInfo().getOwnerId() != flashcardsHelper.getLogInID()
                && deck.getProtectionMode() == 2) {
            buttonDuplicate.setEnabled(false);
            buttonDuplicate.setAlpha(0.3f);
        }
    }

    /**
     * Turns Duplicate on explicitly and disables and dims List Edit, Properties, Move, Delete and
     * Export. Clean Up is not touched.
     */
    public void disableModifyButtons() {
        buttonDuplicate.setEnabled ( true);
        buttonListEdit.setEnabled( false);
        buttonProperties.setEnabled( false);
        buttonMove.setEnabled( false);
        buttonDelete.setEnabled( false);
        buttonExport.setEnabled( false);
        buttonListEdit.setAlpha(0.3f);
        buttonProperties.setAlpha(0.3f);
        buttonMove.setAlpha(0.3f);
        buttonDelete.setAlpha(0.3f);
        buttonExport.setAlpha(0.3f);
    }

    /**
     * Sets only the click listeners; enabled state and alpha are left to the methods called after
     * it.
     */
    public void activateModifyButtons() {
        buttonListEdit.setOnClickListener ( new DashboardListEditClickListener(this));

        buttonProperties.setOnClickListener ( new DashboardPropertiesClickListener(this));

        buttonDuplicate.setOnClickListener ( new DashboardDuplicateClickListener(this));

        buttonMove.setOnClickListener ( new DashboardMoveClickListener(this));

        buttonDelete.setOnClickListener ( new DashboardDeleteClickListener(this));

        buttonExport.setOnClickListener( new DashboardExportClickListener(this));

        buttonCleanUp.setOnClickListener ( new DashboardCleanUpClickListener(this));
    }

    /**
     * Asks for confirmation; the positive button leads to onCleanUpConfirm, and Cancel only closes
     * the dialog.
     */
    public void cleanUp () {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage ( R.string.Are_you_sure_you_want_to_delete_history_for_this_deck);

        builder.setPositiveButton ( R.string.CleanUp, new DashboardCleanUpConfirmListener(this));
        builder.setNegativeButton ( R.string.Cancel, new DashboardCancelListener());
        builder.show();
    }

    /**
     * Uses startActivity with no request code, so onActivityResult is never called; the dashboard
     * refreshes through the normal onResume when the user returns.
     */
    private void openDeckEditor(long deckID, long parentDeckID) {
        // opens the deck editor activity for the given deck
        Activity activity = getActivity ();
        Bundle b = new Bundle ();
        b.putLong ( "parent_id", parentDeckID);
        b.putLong ( "deck_id", deckID);
        Intent intent = new Intent ( activity, DeckEditActivity.class);
        intent.putExtras ( b);
        activity.startActivity ( intent);
    }

    /**
     * Looks up the deck title again from the helper and pushes the card list onto the back stack;
     * the host must be a FlashcardsActivity.
     */
    private void openCardList ( long deckID) {
        // open the card list of the deck
        CardListFragment nextFrag= CardListFragment.newInstance ( deckID
                , flashcardsHelper.getCurrentDeck ( deckID).getTitle ());
        ((FlashcardsActivity) getActivity()).addFragmentToStack ( nextFrag);
    }

    /**
     * ReviewActivity receives the id under the key "Deck" with parent_id 0, and request code 1
     * lets a RESULT_OK return refresh the dashboard.
     */
    private void startReview ( long id) {
        Bundle b = new Bundle ();
        b.putLong( "Deck", id);
        b.putLong( "parent_id", 0);
        startNextActivity ( mainView, b, ReviewActivity.class.getName ());
    }

    /**
     * Reads the paid status at click time: status 1 shows the grace dialog, whose OK starts
     * MemoryActivity; any other value starts it directly. With status 0 at the last resume, this
     * button carries the locked listener instead.
     */
    private void startMemory ( long id) {
        Bundle b = new Bundle ();
        b.putLong ( "deck_id", id);

        paidVersionStatus = flashcardsHelper.getPaidVersionStatus();
        if (paidVersionStatus == 1) {
            showGracePeriodAlert(b, MemoryActivity.class.getName());
        } else {
            startNextActivity(mainView, b, MemoryActivity.class.getName());
        }
    }

    /**
     * Same grace-period rule as Memory, but the Listen fragment is built first and pushed onto the
     * back stack, either directly or from the dialog's OK.
     */
    private void startListen ( long id) {
        ListenFragment listenFrag = ListenFragment.newInstance ( id);

        paidVersionStatus = flashcardsHelper.getPaidVersionStatus();
        if (paidVersionStatus == 1) {
            // in a grace period show grace period message
            showGracePeriodAlert(listenFrag);
        } else {
            ( (FlashcardsActivity) getActivity()).addFragmentToStack ( listenFrag);
        }
    }

    /**
     * Matching has no paid-status check.
     */
    private void startMatching ( long id) {
        MatchingFragment matchingFrag = MatchingFragment.newInstance ( id);
        ( (FlashcardsActivity) getActivity()).addFragmentToStack ( matchingFrag);
    }

    /**
     * Passes the deck under "deck_id" with request code 1, so a RESULT_OK return refreshes the
     * dashboard.
     */
    private void startQBattle(long id) {
        Bundle b = new Bundle();
        b.putLong("deck_id", id);
        startNextActivity(mainView, b, QBattleActivity.class.getName());
    }

    /**
     * Same grace-period routing as Listen, applied to the Explore fragment.
     */
    private void startExplore ( long id) {
        ExploreFragment exploreFrag = ExploreFragment.newInstance ( id);

        paidVersionStatus = flashcardsHelper.getPaidVersionStatus();
        if (paidVersionStatus == 1) {
            // in a grace period show grace period message
            showGracePeriodAlert(exploreFrag);
        } else {
            ( (FlashcardsActivity) getActivity()).addFragmentToStack ( exploreFrag);
        }
    }

    /**
     * Fills the subscription-expired format string with "14" if the current time is before the
     * graced yearly subscription date, otherwise with "1". OK pushes the fragment that was built
     * before the dialog opened.
     */
    private void showGracePeriodAlert(final Fragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.You_are_in_grace_period);

        String message = getString(R.string.Your_subscription_has_expired);
        String paid = Calendar.getInstance().getTime().before(flashcardsHelper.getGracedYearIndividualSubscription()) ? "14" : "1";
        builder.setMessage(String.format(message, paid));

        builder.setPositiveButton( R.string.ok, new DashboardGracePeriodFragmentListener(this, fragment));

        builder.show();
    }

    /**
     * Same message as the fragment overload; OK starts the named activity through
     * startNextActivity with the given extras.
     */
    private void showGracePeriodAlert(final Bundle b, final String className) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.You_are_in_grace_period);

        String message = getString(R.string.Your_subscription_has_expired);
        String paid = Calendar.getInstance().getTime().before(flashcardsHelper.getGracedYearIndividualSubscription()) ? "14" : "1";
        builder.setMessage(String.format(message, paid));

        builder.setPositiveButton( R.string.ok, new DashboardGracePeriodActivityListener(this, b, className));

        builder.show();
    }

    /**
     * The second argument to Quiz.newInstance is null.
     */
    private void startQuiz ( long id) {
        Quiz quizFrag = Quiz.newInstance ( id, null);
        ( (FlashcardsActivity) getActivity()).addFragmentToStack ( quizFrag);
    }

    /**
     * The id is captured in the confirm listener, which calls onDeleteConfirm and then deleteDeck.
     */
    private void deleteItem ( final long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder ( getActivity ());
        builder.setMessage ( R.string.Are_you_sure_you_want_to_delete_item);

        builder.setPositiveButton ( R.string.Delete, new DashboardDeleteConfirmListener(id, this));
        builder.setNegativeButton ( R.string.Cancel, new DashboardCancelListener());
        builder.show ();
    }

    /**
     * Deletes through a fresh helper lookup. On success it re-initialises the built-in decks, and
     * if the deck has a sharing key above 0 it starts SharingIntentService with method
     * "deck_remove" plus the deck key, group key and revision. It navigates back whether or not
     * the delete succeeded.
     */
    private void deleteDeck ( long id) {
        FlashcardsHelper fh = FlashcardsHelper.getInstance ( getActivity ().getApplicationContext());
        Deck d = fh.getCurrentDeck ( id);
        if ( d.delete ( true)) {
            fh.initBuiltinDecks();
            // tell the sharing service that the shared deck was removed
            if ( d.getSharingInfo().getKey() > 0) {
                Intent intent = new Intent(getActivity().getApplicationContext(), SharingIntentService.class);
                intent.putExtra("method", "deck_remove");
                intent.putExtra("deckKey", d.getSharingInfo().getKey());
                intent.putExtra("groupKey", d.getSharingInfo().getGroupKey());
                intent.putExtra("revision", d.getSharingInfo().getRevision());
                getActivity().startService(intent);
            }
        }
        getActivity().onBackPressed();
    }

    /**
     * Clones with both flags true and reports the new deck's title; the OK listener does nothing,
     * and the dashboard keeps showing the original deck.
     */
    private void cloneItem ( long id) {
        Context context = getActivity().getApplicationContext();
        FlashcardsHelper fh = FlashcardsHelper.getInstance ( context);
        Deck d = fh.getCurrentDeck ( id);
        String deckName = d.clone ( context, true, true).getTitle ();

        AlertDialog.Builder builder = new AlertDialog.Builder ( getActivity ());
        builder.setTitle ( R.string.Created_new_deck);
        builder.setMessage ( String.format ( getString ( R.string.created_new_deck_message), deckName));

        builder.setPositiveButton ( R.string.ok, new DashboardCloneOkListener());
        builder.show ();
    }

    /**
     * FolderTreeViewActivity receives the item id, its parent and Deck's class name, with request
     * code 1, so a move that returns RESULT_OK reloads the deck.
     */
    private void moveItem ( long id, long parent_id) {
        Bundle bundle = new Bundle();
        bundle.putLong("ID", id);
        bundle.putLong("parentId", parent_id);
        bundle.putString("className", Deck.class.getName());
        startNextActivity ( mainView, bundle, FolderTreeViewActivity.class.getName ());
    }

    /**
     * Serialises the deck to UTF-8 JSON and writes it to the cache as "<title>.json". It then zips
     * that file as deck.json, together with the media, into "<title>.fdk" in the cache and opens a
     * mail chooser with it. Slashes in the title become "|", so "French/Verbs" produces
     * "French|Verbs.fdk" instead of a subdirectory path.
     */
    private void exportItem(long id) {
        Context context = getActivity().getApplicationContext();
        FlashcardsHelper fh = FlashcardsHelper.getInstance(context);
        Deck d = fh.getCurrentDeck(id);
        String fileNameJson = d.getTitle().replace("/", "|") + ".json";
        String fileNameFdk = d.getTitle().replace("/", "|") + ".fdk";

        JSONObject json = d.toJson();
        try {
            byte[] deckContent = json.toString().getBytes("UTF-8");

            Installation.writeBytesToCacheFile(context, fileNameJson, deckContent);

            File fdkFile = new File(context.getCacheDir(), fileNameFdk);
            // Makes the zip readable for all users, not only the owner; the result is only logged.
            boolean isReadable = fdkFile.setReadable(true, false);
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, " fdkFile.setReadable() : " + isReadable);
            }
            FileOutputStream fileOutputStream = new FileOutputStream(fdkFile);

            ZipOutputStream zous = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            int len;
            byte[] buf = new byte[4096];
            File entryFile = new File(context.getCacheDir(), fileNameJson);
            FileInputStream fileInputStream = (new FileInputStream(entryFile));
            BufferedInputStream bis = new BufferedInputStream(fileInputStream, 4096);

            // The entry name is always deck.json, whatever the deck title.
            ZipEntry entry = new ZipEntry("deck.json");
            zous.putNextEntry(entry);
            // Copies the cached JSON file in 4096-byte chunks until read returns -1.
            while((len = bis.read(buf,0,4096)) != -1) {
                zous.write(buf, 0, len);
            }
            bis.close();
            // The deck.json entry is still open here; ZipOutputStream.putNextEntry inside
            // zipMedias closes it before the first media entry starts.
            zipMedias(id, zous);
            zous.close();

            Intent sendIntent = fh.sendMailWithFDK(getActivity().getApplication().getPackageName(),
                    getActivity().getPackageManager(), fdkFile);
            // Request code 0 falls outside onActivityResult's only case, so returning from the
            // chooser does not refresh.
            startActivityForResult(Intent.createChooser(sendIntent, "Send E-mail..."),
                    0);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Left-joins the deck's cards with their media rows; cards without media give a null is_stored
     * and are skipped. Each file is named Image_ (type 0) or Sound_ (any other type) plus
     * shared_id, then "_uid" when uid > 0, ending .jpg or .m4a. For example, shared_id 42, uid 3,
     * type 0 gives Image_42_3.jpg, and uid 0 gives Image_42.jpg.
     */
    private void zipMedias(long id, ZipOutputStream zous) {
        Cursor c = null;
        ZipEntry entry;
        FileInputStream fis = null;
        String stringBuilder = null;
        String type;
        String is_stored;
        long uid;
        try {
            // Column indexes used below: 0 _id, 1 shared_id, 2 uid, 3 side, 4 is_stored, 5 type.
            String query = "SELECT c._id, c.shared_id, m.uid, m.side, m.is_stored, m.type \n" +
                    "FROM cards c LEFT JOIN media m ON c._id=m.card_id AND m.deck_id = c.deck_id \n" +
                    "WHERE c.deck_id = " + id;
            c = flashcardsHelper.getDatabase().rawQuery(query, null);

            final byte[] buffer = new byte[1024];
            int count;
            while(c.moveToNext()) {
                is_stored = c.getString(4);
                if (is_stored != null) {
                    stringBuilder = new StringBuilder()
                            .append((c.getLong(5) == 0) ? "Image_" : "Sound_")
                            .append(c.getLong(1)).toString();
                    uid = c.getLong(2);
                    if (uid > 0){
                        stringBuilder = new StringBuilder()
                                .append((c.getLong(5) == 0) ? "Image_" : "Sound_")
                                .append(c.getLong(1)).append("_").append(uid).toString();
                    }
                    type = (c.getLong(5) == 0) ? ".jpg" : ".m4a";
                    // The file path is is_stored with its first seven characters removed.
                    fis = new FileInputStream(is_stored.substring(7));
                    entry = new ZipEntry(stringBuilder + type);
                    zous.putNextEntry(entry);
                    while((count = fis.read(buffer)) > 0) {
                        zous.write(buffer, 0, count);
                    }
                    fis.close();
                    zous.closeEntry();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                Log.e(LOG_TAG, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                Log.e(LOG_TAG, e.getMessage());
        }
        // The cursor is closed after both catch blocks, so it is released on success and on
        // failure.
        if (c != null) {
            c.close();
        }
    }

    /**
     * Resolves the activity class from its name, adds the extras and starts it with request code
     * 1; the context comes from the given view. A missing class or a null view is only printed.
     */
    protected void startNextActivity ( View v, Bundle b, String className) {
        Context context = v.getContext();
        Class<?> clazz;
        try {
            clazz = Class.forName ( className);
            Intent intent = new Intent ( context, clazz);
            intent.putExtras ( b);
            startActivityForResult ( intent, 1);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch ( NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent data) {
        switch ( requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    onResume ();
                }
        }
    }

    @Override
    public void onSaveInstanceState ( Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("deck_id", this.id);
        outState.putLong("parent_id", this.parent_id);
}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu before the superclass call, so this screen shows
        // none of them.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home navigates back first, then sends the Deck loaded at the last resume through
        // sendUpdatedDeck.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                deck.sendUpdatedDeck(getContext().getApplicationContext());
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The game handlers forward the fragment's current id at click time, so a deck reloaded on
     * resume is used without rebuilding listeners.
     */
    void onMatchingClick(View v) {
                startMatching(DashboardFragment.this.id);
    }

    void onMemoryClick(View v) {
                startMemory(id);
    }

    void onQBattleClick(View v) {
                startQBattle(id);
    }

    void onPagerClick(View v) {
                startReview(id);
    }

    void onListenClick(View v) {
                startListen(id);
    }

    void onExploreClick(View v) {
                startExplore(id);
    }

    void onQuizClick(View v) {
                    startQuiz(id);
    }

    /**
     * Builds the upgrade dialog with the title and message given to lockPaidTools.
     */
    void onLockedToolClick(final int titleId, final String message, View v) {
                UpgradeAlertDialogBuilder builder = new UpgradeAlertDialogBuilder(getActivity());
                builder.init(titleId, message);
                builder.show();
    }

    /**
     * The owner handlers share one pattern: reload the deck, go back if its id is 0, then run the
     * action; any exception is logged and also navigates back.
     */
    void onListEditClick(View v) {
                try {Deck d = flashcardsHelper.getCurrentDeck ( id);
                if ( d.getId () == 0) getActivity().onBackPressed();
                openCardList ( id);
                } catch (Exception e) {
                    e.printStackTrace();
                    getActivity().onBackPressed();
                }
    }

    void onPropertiesClick(View v) {
                try {
                    Deck d = flashcardsHelper.getCurrentDeck ( id);
                    if ( d.getId () == 0) getActivity().onBackPressed();
                    openDeckEditor ( id, d.getFolderId ());
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null)
                        Log.e(LOG_TAG, e.getMessage());
                    getActivity().onBackPressed();
                }
    }

    /**
     * For example, a click at 5000 ms followed by one at 5600 ms is ignored; one at 6100 ms is
     * accepted and resets the timestamp.
     */
    void onDuplicateClick(View v) {
                // ignore repeated clicks within a second so the deck is not cloned twice
                if (SystemClock.elapsedRealtime() - buttonDuplicateLastClickTime < 1000) {
                    if (Installation.IS_DEBUG) {
                        Log.d(LOG_TAG, "Deck is already cloning...");
                    }
                    return;
                }
                buttonDuplicateLastClickTime = SystemClock.elapsedRealtime();

                try {
                    Deck d = flashcardsHelper.getCurrentDeck ( id);
                    if (d.getId () == 0) getActivity().onBackPressed();
                    cloneItem(id);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null)
                        Log.e(LOG_TAG, e.getMessage());
                    getActivity().onBackPressed();
                }
    }

    void onMoveClick(View v) {
                try {
                    Deck d = flashcardsHelper.getCurrentDeck ( id);
                    if (d.getId () == 0) getActivity().onBackPressed();
                    moveItem ( id, parent_id);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null)
                        Log.e(LOG_TAG, e.getMessage());
                    getActivity().onBackPressed();
                }
    }

    void onDeleteClick(View v) {
                try {
                    Deck d = flashcardsHelper.getCurrentDeck ( id);
                    if (d.getId () == 0) getActivity().onBackPressed();
                    deleteItem ( id);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null)
                        Log.e(LOG_TAG, e.getMessage());
                    getActivity().onBackPressed();
                }
    }

    void onExportClick(View v) {
                try {
                    Deck d = flashcardsHelper.getCurrentDeck(id);
                    if (d.getId () == 0) getActivity().onBackPressed();
                    exportItem(id);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null)
                        Log.e(LOG_TAG, e.getMessage());
                    getActivity().onBackPressed();
                }
    }

    void onCleanUpClick(View v) {
                cleanUp();
    }

    /**
     * For every card, sets IKnow to 0, saves it, and deletes its confidence data, then redraws the
     * chart from a fresh deck load so the counts show the reset. The dialog is cancelled even if
     * the loop fails.
     */
    void onCleanUpConfirm(DialogInterface dialog, int which) {
                try {
                    for ( Card c : flashcardsHelper.getCurrentDeck ( id).getCards ()) {
                        c.setIKnow ( 0L);
                        c.saveToDatabase ( getActivity () ,c.isShared(), true);
                        flashcardsHelper.removeConfidenceData(flashcardsHelper.getDatabase(), c.getID());

                    }
                    drawSRSChart ( flashcardsHelper.getCurrentDeck(id));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null)
                        Log.e(LOG_TAG, e.getMessage());
                    getActivity().onBackPressed();
                }
                dialog.cancel();
    }

    /**
     * Static because it only closes the dialog and needs nothing from the fragment.
     */
    static void onDialogCancel(DialogInterface dialog, int which) {
                dialog.cancel();
    }

    /**
     * Pushes the fragment created before the grace dialog, so the tool opens with the deck id
     * chosen at click time.
     */
    void onGracePeriodFragmentOk(final Fragment fragment, DialogInterface dialog, int which) {
                ((FlashcardsActivity) getActivity()).addFragmentToStack(fragment);
    }

    void onGracePeriodActivityOk(final Bundle b, final String className, DialogInterface dialog, int which) {
                startNextActivity(mainView, b, className);
    }

    /**
     * deleteDeck has already navigated back by the time the dialog is cancelled.
     */
    void onDeleteConfirm(final long id, DialogInterface dialog, int which) {
                    deleteDeck ( id);
                dialog.cancel();
    }

    /**
     * Empty; pressing an AlertDialog button dismisses the dialog on its own, which is all OK needs
     * to do here.
     */
    static void onCloneOk(DialogInterface dialog, int which) {
    }
}
