/*
 * Shows the cards of one deck in an expandable list and sends the user to the card and deck
 * editors. Each onResume rebuilds the list: initUI finds the list view and sets the action bar
 * title, the helper is fetched from App, and setCardsInListView loads the deck and fills a new
 * adapter. Tapping a card, or choosing Edit from its context menu, opens CardEditActivity with the
 * id read from the row's tv_id text. Choosing Delete asks for confirmation, deletes the card in
 * the database, then updates the list and the deck. The deck id and title are kept in fields that
 * onStop writes to the bundle field and onStart reads back.
 */
package com.lorvavo.flashcards.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.CardEditActivity;
import com.lorvavo.flashcards.DeckEditActivity;
import com.lorvavo.flashcards.ExpandableListAdapter;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.sharing.Sharing;

import java.util.ArrayList;

public class CardListFragment extends Fragment implements ExpandableListView.OnChildClickListener {
    static final String LOG_TAG = CardListFragment.class.getName();

    Deck  mDeck;
    
    Card[]  mCards;
    
    ExpandableListAdapter  sAdapter;
    
    /**
     * Saved in onContextItemSelected before an edit or delete. The next list rebuild scrolls back
     * to this row with setSelectionFromTop, so the user returns to the same place.
     */
    int firstVisiblePosition = 0;
    
    // CREATE A NEW INSTANCE OF THIS FRAGMENT
    public static CardListFragment newInstance(long deck_id, String viewTitle) {
    	CardListFragment f = new CardListFragment();
    	// The values are stored in plain fields, not in fragment arguments. They persist because
    	// onCreate retains the instance and because onStop and onStart copy them through the
    	// bundle field.
    	f.deck_id = deck_id;
    	f.viewTitle = viewTitle;
        return f;
    }

    FlashcardsHelper  flashcardsHelper;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A retained instance keeps deck_id, viewTitle and firstVisiblePosition through
        // configuration changes.
        this.setRetainInstance(true);
        setHasOptionsMenu(true);
        // This is null on a first creation, so onStart keeps the values that newInstance set.
        bundle = savedInstanceState;
	}

	// Holds the deck id and view title across stop/start
    Bundle  bundle;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.flashcards_deck_item_list, container, false);
		return mainView;

    }
	
    View  mainView;
    long  deck_id;
    String  viewTitle;
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Put the deck's id into the bundle
		outState.putLong("parent_id", deck_id);
		outState.putString("viewTitle", viewTitle);
    }

    ExpandableListView  elvCards;
    
    @Override
	public void onResume() {
		super.onResume();
		// initUI needs mainView from onCreateView, and it uses the viewTitle that onStart may have
		// restored.
		initUI();
		// The helper must be set before setCardsInListView, which builds the Deck from it.
		flashcardsHelper = ((App) getActivity().getApplication()).getFlashcardsHelper();
		setCardsInListView();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(bundle != null) {
			// Falls back to 0 if the key is missing.
			deck_id = bundle.getLong("parent_id", 0L);
		    viewTitle = bundle.getString("viewTitle");
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(bundle == null) {
			bundle = new Bundle();
		}
		bundle.putLong("parent_id", deck_id);
	    bundle.putString("viewTitle", viewTitle);
	}
	
	protected void initUI() {
		elvCards = (ExpandableListView) mainView.findViewById(R.id.elv_decks);
		ActionBar actionBar = getActivity().getActionBar();
		if(actionBar != null) {
			actionBar.setTitle(viewTitle);
		}
	}

    /**
     * Sets the cards for the deck
     */
    private void setCardsInListView() {
    	// Load the deck with the cards in it
        mDeck = new Deck(flashcardsHelper, deck_id);
        mCards = mDeck.getCards();
        
        // A new, empty adapter is built on each resume, so changes made in the editors show up
        // when the user comes back.
        sAdapter = new ExpandableListAdapter(getActivity(), new ArrayList<>(), new ArrayList<>());

        elvCards = (ExpandableListView) mainView.findViewById(R.id.elv_decks);
        elvCards.setAdapter(sAdapter);

        // Put the card data in here
        for(Card mCard: mCards) {
        	// Every card is added with the same group label, "Card".
        	sAdapter.addItem(mCard, "Card");
        }

        sAdapter.notifyDataSetChanged();

        // Expands every group so the cards show without tapping the group headers.
        for(int i=0 ; i<sAdapter.getGroupCount(); i++) {
            elvCards.expandGroup(i);
        }
        elvCards.setOnChildClickListener(this);
        // Register for the context menu
        registerForContextMenu(elvCards);
        // Restore our scroll...
        elvCards.setSelectionFromTop(firstVisiblePosition, 0);
    }
    
	private void openDeckEditor() {
		Activity activity = getActivity();
        Bundle bundle = new Bundle();
        // The deck editor gets the deck's folder as parent_id and the deck itself as deck_id.
        bundle.putLong("parent_id", mDeck.getFolderId());
        bundle.putLong("deck_id", mDeck.getId());
		Intent intent = new Intent(activity, DeckEditActivity.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	// Passes the card with a card_id equal to 0
	protected void startNewCard() {
        Bundle bundle = new Bundle();
        bundle.putLong("parent_id", mDeck.getId());
        bundle.putLong("card_id", 0L);
		Intent intent = new Intent(getActivity(), CardEditActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Ids based on Menu.FIRST keep the two context actions apart in onContextItemSelected.
	 */
	static final int  CM_DELETE_ID = Menu.FIRST;
	static final int  CM_EDIT_CARD_ID = Menu.FIRST + 1;
	
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, v, menuInfo);
		contextMenu.setHeaderTitle(getString(R.string.Actions));
		// Add the delete and edit items
		contextMenu.add(0, CM_DELETE_ID, 0, getString(R.string.Delete));
		// Group 1 and order 1 place Edit after Delete, which is in group 0.
		contextMenu.add(1, CM_EDIT_CARD_ID, 1, R.string.Edit);
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// The cast holds because the context menu is registered only on the ExpandableListView.
		ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) aItem.getMenuInfo();
		// Get the first visible position of the list
		firstVisiblePosition = elvCards.getFirstVisiblePosition();
		// Find out which menu item was pressed
		switch (aItem.getItemId()) {
		case CM_DELETE_ID:
			deleteItem(menuInfo);
			break;
			
		case CM_EDIT_CARD_ID:
			// Start the card edit screen
			long card_id = Long.parseLong( ((TextView) menuInfo.targetView.findViewById(R.id.tv_id)).getText().toString() );
			startCardEditor(card_id);
			break;
			
		default:
			break;
		}
		// Returns true for any item, so the selection is always treated as handled here.
		return true;
	}

	private void deleteItem(final ExpandableListView.ExpandableListContextMenuInfo menuInfo) {
		// Ask for confirmation before deleting
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.Are_you_sure_you_want_to_delete_item);
		// The card is deleted only from the positive button; menuInfo is final so the listener can
		// use it later.
		builder.setPositiveButton(R.string.Delete, 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											deleteCard(menuInfo);
											dialog.cancel();
									}
								});
		builder.setNegativeButton(R.string.Cancel, 
												new DialogInterface.OnClickListener() {
										           public void onClick(DialogInterface dialog, int which) {
										                dialog.cancel();
										           }
				});
		builder.show();
	}

	private void deleteCard(final ExpandableListView.ExpandableListContextMenuInfo menuInfo) {
		// delete the card and mark the deck as changed
		long card_id = Long.parseLong( ((TextView) menuInfo.targetView.findViewById(R.id.tv_id)).getText().toString());
		// The list and the deck change only when the helper reports that the delete succeeded.
		if(flashcardsHelper.deleteCard(card_id)) {
			// The packed position is split into group and child indexes to remove the matching row
			// from the adapter.
			int child = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);
			int group = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
			sAdapter.removeItem(group, child);
			// After the deck's card list is cleared, mCards is read again so it matches the deck
			// after the deletion.
			mDeck.setCards(null);
			mCards = mDeck.getCards();
			// The OR adds the content-updated flag and keeps any sharing bits already set.
			mDeck.setSharingState(mDeck.getSharingState() | Sharing.SHARING_STATE_CONTENT_UPDATED);
			mDeck.saveToDatabase(getActivity().getApplicationContext());
			flashcardsHelper.initBuiltinDecks();
		}

	}

	public boolean onChildClick(ExpandableListView parent, View child, int groupPosition, int childPosition, long id) {
		// Start the card edit screen
		long card_id = Long.parseLong( ((TextView) child.findViewById(R.id.tv_id)).getText().toString() );
		startCardEditor(card_id);
		return true;
	}

	private void startCardEditor(long card_id) {
        Bundle bundle = new Bundle();
        // Uses the deck_id field, whereas startNewCard uses mDeck.getId(); both give the deck
        // shown here.
        bundle.putLong("parent_id", deck_id);
        bundle.putLong("card_id", card_id);
		Intent intent = new Intent(getActivity(), CardEditActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first stops items that were already in the menu from showing twice.
		menu.clear();
		// Inflate the menu...
		inflater.inflate(R.menu.card_list_actions, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			// Home acts the same as the back button.
			getActivity().onBackPressed();			
			return true;

		case R.id.action_edit_deck:
			// Open up the deck editor
			openDeckEditor();
			return true;

		case R.id.action_add_card:
			// pass a card_id of zero
			startNewCard();
			return true;
			
		default:
			// Not one of ours. Perform default action
			return super.onOptionsItemSelected(item);
		}
	}
}
