/*
 * Lets the user pick a destination folder for a deck or folder and then moves the item there. The
 * item's ID, its current parentId and a className naming either Deck or Folder arrive as intent
 * extras. onResume rereads these extras each time before rebuilding the tree. fillListView loads
 * the folder tree into the adapter and checks the row of the current parent. onChildClick moves
 * that check and points parentId at the tapped folder. The move action then calls moveItem, which
 * writes the change through Folder and FlashcardsHelper and closes the activity.
 */
package com.lorvavo.flashcards;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.database.TreeFolderItem;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;
import com.lorvavo.flashcards.sharing.SharingIntentService;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class FolderTreeViewActivity extends Activity implements
		android.widget.ExpandableListView.OnChildClickListener {

	
	static final String TAG = FolderTreeViewActivity.class.getName();
	/**
	 * Index in treeFolderItems of the checked row. It stays 0 when no row matches parentId, so the
	 * first accepted click then unchecks row 0.
	 */
	int selectionPosition;
	protected Folder[] folders;
	/**
	 * Starts as the item's current parent and becomes the destination folder ID once a selectable
	 * row is tapped. moveItem reads it as the target.
	 */
	protected long parentId;
	protected long id;

	/**
	 * Fully qualified name of Deck or Folder. Any other value builds the default tree and makes
	 * moveItem only close the activity.
	 */
	protected String className;
	Bundle mBundle;
	private ActionBar actionBar;
	FlashcardsHelper flashcardsHelper;
	ExpandableListFolderTreeAdapter adapter;

	/**
	 * Tree rows in the order they were added to the adapter. onChildClick indexes this list by
	 * childPosition.
	 */
	ArrayList<TreeFolderItem> treeFolderItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBundle = getIntent().getExtras();

		setContentView(R.layout.flashcards_deck_item_list);
		initActionBar();

	}

	private void initActionBar() {

		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			setActionBarVisible();
		}

	}

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey flag to false for
	 * this configuration. Any failure is only logged, and the activity carries on.
	 */
	private void setActionBarVisible() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.tree_view_actions, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_move:
			moveItem();
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		actionBar.setTitle(R.string.Move);

		// Extras are read again on every resume, so the checked row returns to the stored parentId
		// whenever the activity comes back to the front.
		id = mBundle.getLong("ID", 0);
		parentId = mBundle.getLong("parentId", 0);
		className = mBundle.getString("className", "");

		flashcardsHelper = FlashcardsHelper.getInstance(this);
		flashcardsHelper.initBuiltinDecks();
		folders = new Folder[flashcardsHelper.getFoldersArray().size()];

		folders = flashcardsHelper.getFoldersArray().toArray(folders);
		initListView();
	}

	private void initListView() {

		// A fresh adapter is built on each call, so resuming replaces the old rows instead of
		// appending to them.
		adapter = new ExpandableListFolderTreeAdapter(this,
				new ArrayList<>(),
				new ArrayList<>());
		ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.elv_decks);

		expandableListView.setAdapter(adapter);
		fillListView();
		adapter.notifyDataSetChanged();

		// Expands every group after filling so that all folder rows are visible without extra
		// taps.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			expandableListView.expandGroup(i);
		}

		expandableListView.setOnChildClickListener(this);

	}

	void fillListView() {
		// Only a Deck with protection mode 3 sets this flag. For a Folder it stays false.
		boolean isSharedDeck = false;
		if (Deck.class.getName().equals(className)) {

			Deck deck = flashcardsHelper.getCurrentDeck(id);
			// Closes the activity when the ID no longer resolves to a deck.
			if (deck == null) {
				gotoBack();
				return;
			}

			if (deck.getProtectionMode() == 3L) {
				isSharedDeck = true;
			}
		}
		if (Folder.class.getName().equals(className)) {

			Folder folder = new Folder(flashcardsHelper, id);
			if (!folder.canBeMoved()) {

				gotoBack();
				return;
			}

			// Passes the moving folder's own ID as the third argument, where the deck and default
			// cases pass -1.
			treeFolderItems = flashcardsHelper.getTreeFolders(-1, 0, id, isSharedDeck);

		} else {
			treeFolderItems = flashcardsHelper.getTreeFolders(-1, 0, -1, isSharedDeck);
		}

		for (int i = 0; i < treeFolderItems.size(); i++) {
			TreeFolderItem item = treeFolderItems.get(i);
			// Checks the row whose folder is the item's current parent and remembers its position.
			// Every row, checked or not, is then added to the adapter.
			if (item.getFolder().getId() == parentId) {
				selectionPosition = treeFolderItems.indexOf(item);
				item.setChecked(true);
			}
			addFolderToArrayList(item);
		}

	}

	private void addFolderToArrayList(TreeFolderItem treeFolderItem) {
		adapter.addItem(treeFolderItem, "Folder");

	}

	private void moveFolderSimply(Folder folder, FolderSharingInfo destFolderInfo) {
		folder.setParent_id(parentId);
		folder.saveToDatabase();
		// Asks SharingIntentService to run group_add_folder for the moved folder only when the
		// destination root has a nonzero sharing key.
		if (destFolderInfo.getKey() != 0) {
			Intent msgIntent = new Intent(getApplicationContext(),
					SharingIntentService.class);
			msgIntent.putExtra("method",
					"group_add_folder");
			msgIntent.putExtra("folderId", id);
			startService(msgIntent);
		}
	}
	protected void moveItem() {

		if (Deck.class.getName().equals(className)) {
			// For a deck, the root passed to moveDeck is taken from the selected destination. It
			// is the destination itself when that folder has group settings, and otherwise its
			// root folder.
			Folder parentFolder = new Folder(flashcardsHelper, parentId);
			Folder sourceRootFolder = (parentFolder.getGroupSettings() != null) ? parentFolder
					: parentFolder.getRootFolder();
			parentFolder.moveDeck(id, parentId, sourceRootFolder);
		}

		if (Folder.class.getName().equals(className)) {
			Folder folder = new Folder(flashcardsHelper, id);
			Folder srcRootFolder = folder.getRootFolder();
			Folder destFolder = new Folder(flashcardsHelper, parentId);
			Folder destRootFolder = destFolder.getRootFolder();

			// The plain reparent is used only when neither root has a sharing key and the
			// destination group, if there is one, has pck 0.
			if ((srcRootFolder.getSharingInfo().getKey() == 0)
					&& (destRootFolder.getSharingInfo().getKey() == 0)
					&& (destRootFolder.getGroupSettings() == null || destRootFolder.getGroupSettings().getPck() == 0)) {
				moveFolderSimply(folder, destRootFolder.getSharingInfo());
			} else {
				// Otherwise the sharing-aware path runs, with the source root looked up again from
				// the folder.
				moveFolder(folder, folder.getRootFolder(), destRootFolder);
			}
		}

		// Runs for every class name, so the activity closes after any move attempt, including one
		// that moveFolder skipped.
		gotoBack();

	}

	private void moveFolder(Folder sourceFolder, Folder srcRootFolder,
			Folder destRootFolder) {

		// A folder that cannot be moved is left untouched, and no message is shown.
		if (!sourceFolder.canBeMoved()) {

			return;
		}

		// Reuses a folder with the same name under the destination when one exists, or else a new
		// one, and passes it to Folder.moveFolder as the target.
		Folder destFolder = Folder.getFolderByNameOrNew(parentId, sourceFolder.getName(), flashcardsHelper);
		sourceFolder.moveFolder(srcRootFolder, destFolder, destRootFolder);

		Folder newDestRootFolder = destFolder.getRootFolder();
		// After the move, an attached destination root that still has no sharing key gets a group
		// created for it through the helper.
		if (newDestRootFolder.isAttachedFolder()) {
			if (newDestRootFolder.getSharingInfo().getKey() == 0) {

				flashcardsHelper.groupAttachedCreate(newDestRootFolder);

			}

		}

	}

	@Override
	public void onBackPressed() {

		gotoBack();
	}

	protected void gotoBack() {
		finish();

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The new parent ID comes from the row's tv_id text rather than from the tree item, so
		// that text must parse as a long.
		TextView tv = (TextView) v.findViewById(R.id.tv_id);
		String strParentId = tv.getText().toString();
		// The row is looked up by childPosition alone; groupPosition is not used.
		TreeFolderItem treeItem = treeFolderItems.get(childPosition);
		if(canSelectFolder(treeItem.getFolder())){
			TreeFolderItem currentTreeItem = treeFolderItems
					.get(selectionPosition);
			currentTreeItem.setChecked(false);

			treeItem.setChecked(true);
			selectionPosition = childPosition;
			parentId = Long.parseLong(strParentId);
		}

		// The list is refreshed and the click is consumed even when the folder is rejected, so a
		// rejected tap leaves the previous selection in place.
		adapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Rejects folders of type 1 and folders that the helper reports as a foreign class. Any other
	 * folder may be chosen.
	 */
	private boolean canSelectFolder(Folder folder) {
		boolean isSharedFolder = (1L == folder.getType());
		boolean isForeignClass = flashcardsHelper.isForeignClass(folder);
		return (isSharedFolder) ? false : !isForeignClass;
	}

}
