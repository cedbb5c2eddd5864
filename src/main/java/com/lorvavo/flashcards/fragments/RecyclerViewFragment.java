/*
 * Shows the folders and decks inside one folder, chosen by parent_id, as a vertical RecyclerView
 * list, and runs the actions offered on a long-pressed row. onCreate gets the FlashcardsHelper,
 * onCreateView builds the list and its adapter, onResume reloads the rows from SQLite and
 * registers a receiver for "group_create" broadcasts, and onPause unregisters it. Each
 * context-menu action reads the row's id and class name from the row's text views, then deletes,
 * edits, copies, moves, shares or leaves the item, or manages its members. Many of these actions
 * also start SharingIntentService. Pull-to-refresh asks that service for a "delta" sync, and
 * parent_id is saved and restored so the same folder comes back.
 */
package com.lorvavo.flashcards.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavo.flashcards.DeckEditActivity;
import com.lorvavo.flashcards.FlashcardsActivity;
import com.lorvavo.flashcards.FolderTreeViewActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;
import com.lorvavo.flashcards.pojos.GroupSettings;
import com.lorvavo.flashcards.pojos.GroupUser;
import com.lorvavo.flashcards.preferences.PreferencesActivity;
import com.lorvavo.flashcards.sharing.SharingIntentService;
import com.lorvavo.flashcards.sharing.SharingManager;

public class RecyclerViewFragment extends Fragment {

    //============================================================================
    // Class members
    //============================================================================

    static final String LOG_TAG = RecyclerViewFragment.class.getName();

    //============================================================================
    // Data Members
    //============================================================================

    protected Deck[] decks;
    protected Folder[] folders;
    /**
     * Id of the folder whose contents are listed. It is used as the folder_id filter for decks and
     * the parent_id filter for folders, and it is copied into the host activity on every resume.
     */
    protected long parent_id;
    View mainView;
    FlashcardsHelper flashcardsHelper;
    /**
     * Created in onCreateView and used by fillListView, so the list can only be filled after the
     * view exists. onResume runs after onCreateView, so it meets this rule.
     */
    FlashcardsRecyclerViewAdapter adapter;

    //Receives "group_create" broadcasts and refreshes the list
    private SharingBroadcastReceiver sharingBroadcastReceiver;
    //============================================================================
    // Static
    //============================================================================

    public static RecyclerViewFragment newInstance(long parent_id) {
        // parent_id is set straight on the field rather than through fragment arguments. It
        // survives recreation through setRetainInstance and the "parent_id" entry written in
        // onSaveInstanceState.
        RecyclerViewFragment fragment = new RecyclerViewFragment();
        fragment.parent_id = parent_id;

        return fragment;
    }

    //============================================================================
    // Lifecycle Events
    //============================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flashcardsHelper = FlashcardsHelper.getInstance(getActivity().getApplicationContext());
        setHasOptionsMenu(true);
        // A retained instance keeps its fields, parent_id among them, across configuration
        // changes. The saved-state read below covers the case where the fragment is rebuilt from
        // scratch, and it defaults to folder 0 if the key is missing.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            parent_id = savedInstanceState.getLong("parent_id", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.flashcards_list, container, false);
        RecyclerView lView = (RecyclerView) mainView.findViewById(R.id.recyclerView);
        lView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        lView.setLayoutManager(layoutManager);

        // The adapter gets both the view's context and the activity. Later code relies on it to
        // remember which row was long-pressed (getLongClickedItem).
        adapter = new FlashcardsRecyclerViewAdapter(this.mainView.getContext(), getActivity());
        lView.setAdapter(adapter);

        // Registering the list for a context menu is what lets a long press reach
        // onContextItemSelected below.
        registerForContextMenu(lView);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipeRefreshLayout);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshItems();
                    }
                }
        );
        return mainView;
    }
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private void refreshItems() {
        // The application context starts the service, so the request does not depend on this
        // fragment's activity staying alive.
        Context appContext = getContext().getApplicationContext();
        Intent intent = new Intent(appContext, SharingIntentService.class);

        intent.putExtra("method", "delta");
        appContext.startService(intent);
        // Hide the refresh indicator after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The spinner is hidden after 900 ms whether or not the "delta" sync has finished.
                // Any changes it brings only show up through a later reload, such as a resume or a
                // "group_create" broadcast.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 900);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FlashcardsActivity) getActivity()).parent_id = parent_id;
        // The list is rebuilt on every resume, so edits made in other activities, such as the deck
        // editor or the move screen, appear when the user returns.
        this.initListView();
        // The receiver is registered here and unregistered in onPause, so it only refreshes the
        // list while the fragment is in the foreground. A new receiver object is made on each
        // resume.
        registerBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcastReceiver();
    }

    //============================================================================
    // Event Handlers
    //============================================================================

    public void initListView() {
        this.fillListView();
    }

    //============================================================================
    // Misc Methods
    //============================================================================

    void fillListView() {
        // The adapter is cleared and then refilled with folders first and decks second, so folders
        // are added ahead of decks.
        adapter.clear();
        this.addFolderToArrayList();
        this.addDeckToArrayList();
    }

    private void addDeckToArrayList() {
        SQLiteDatabase db = flashcardsHelper.getReadableDatabase();
        // upper(title) gives a case-insensitive order, so "apple" and "Banana" sort as A before B.
        String query = "select _id from decks where folder_id=? order by upper(title)";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(parent_id)});
        while (cursor.moveToNext()) {
            // Only the _id comes from the query. Each Deck is then built from the helper using
            // that id.
            Deck deck = new Deck(flashcardsHelper, cursor.getLong(0));
            adapter.addItem(deck, null);
        }
        cursor.close();
    }

    private void addFolderToArrayList() {
        Folder currentFolder = new Folder(flashcardsHelper, parent_id);
        FolderSharingInfo fsi = currentFolder.getSharingInfo();
        long user_id = fsi.getAuthUserId();
        Cursor cursor;
        SQLiteDatabase db;
        // The special query runs only when a signed-in auth user exists (non-zero) and is not the
        // owner of the current folder. Otherwise every child folder is listed and the visibility
        // loop below filters it.
        if (user_id != 0 && (user_id != fsi.getOwnerId())) {                    //This is someone else's group... only group_settings
            db = flashcardsHelper.getReadableDatabase();
            String query;
            // There are three UNIONed parts. First, direct children that have a group_settings row
            // for this user whose pck matches the current folder's sharing key. Second,
            // grandchildren reached through a type-1 stub child, with the same group_settings
            // match. Third, type-0 direct children that have no group_settings row at all. UNION
            // removes duplicate ids, and with no ORDER BY the row order is not fixed, unlike the
            // sorted branch below.
            query = "SELECT f._id \n" +
                    "FROM folders f,\n" +
                    "folder_sharing_info fsi, \n" +
                    "group_settings gs \n" +
                    "WHERE \n" +
                    "fsi._id=?\n" +
                    "AND gs.stid=?\n" +
                    "AND fsi.key=gs.pck\n" +
                    "AND fsi._id=f.parent_id\n" +
                    "AND gs._id=f._id\n" +
                    "UNION \n" +
                    "SELECT f._id \n" +
                    "FROM folders f,\n" +
                    "folders f_stub, \n" +
                    "folder_sharing_info fsi, \n" +
                    "group_settings gs \n" +
                    "WHERE \n" +
                    "fsi._id=?\n" +
                    "AND gs.stid=?\n" +
                    "AND fsi.key=gs.pck\n" +
                    "AND fsi._id=f_stub.parent_id\n" +
                    "AND f_stub.type=? \n" +
                    "AND f.parent_id=f_stub._id\n" +
                    "AND gs._id=f._id\n" +
                    "UNION \n" +
                    "SELECT f._id\n" +
                    "FROM folders f\n" +
                    "WHERE \n" +
                    "f.type=?\n" +
                    "AND f.parent_id=?\n" +
                    "AND NOT EXISTS (SELECT _id FROM group_settings WHERE _id=f._id)";
            // The arguments follow the seven placeholders in order: parent_id, user_id for the
            // first part; parent_id, user_id and stub type 1 for the second; then type 0 and
            // parent_id for the third.
            cursor = db.rawQuery(query, new String[]{String.valueOf(parent_id),
                    String.valueOf(user_id),
                    String.valueOf(parent_id),

                    String.valueOf(user_id),
                    String.valueOf(1),
                    String.valueOf(0),

                    String.valueOf(parent_id),
            });
        } else {
            db = flashcardsHelper.getReadableDatabase();
            String query = "select _id from folders where parent_id=? order by upper(name)";
            cursor = db.rawQuery(query, new String[]{String.valueOf(parent_id)});
        }
        while (cursor.moveToNext()) {
            Folder folder = new Folder(flashcardsHelper, cursor.getLong(0));
            // By default a folder is hidden only when its sharing type is "School". Both branches
            // below overwrite this value, so a "School" folder that has group settings, or that is
            // type 1, is judged by those rules instead.
            boolean visible = !"School".equals(folder.getSharingInfo().getType());
            GroupSettings groupSettings = folder.getGroupSettings();
            if(groupSettings != null){
                // A positive stid means membership decides. For example, a GroupUser with role
                // "Reader" or "Writer" is shown, and any other role, such as an empty one, is
                // hidden.
                if (groupSettings.getStid() > 0) {
                    GroupUser gu = new GroupUser(flashcardsHelper, groupSettings.getStid(), groupSettings.getPck());
                    String gus = gu.getRole();
                    visible = "Reader".equals(gus) || "Writer".equals(gus);
                } else {
                    // With stid 0 or less, the folder is shown only if the current folder's auth
                    // user is the logged-in user. When user_id is 0 this holds only if getLogInID
                    // is also 0.
                    visible = user_id == flashcardsHelper.getLogInID();
                }
            } else {
                //Type 1 folder with no group settings -- show only if the auth user is the logged-in user, or if there is no auth user
                if (1L == folder.getType()) {
                    visible = user_id != 0 ? user_id == flashcardsHelper.getLogInID() : true;
                }
            }
            if (visible) {
                adapter.addItem(folder, null);
            }
        }

        cursor.close();

    }

    /**
     * The target activity is named by its class-name string and resolved by reflection.
     * FLAG_ACTIVITY_NEW_TASK is added because the intent is built with the view's context.
     */
    protected void startNextActivity(View view, Bundle extras, String classToStart) {
        Context appContext = view.getContext();

        try {

            Class<?> cls = Class.forName(classToStart);
            Intent intent = new Intent(appContext, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(extras);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();

        } catch (NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }


    }

    //===================================================================================
    // Context Menu
    //===================================================================================

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row comes from the adapter's record of the last long press. Every action below works
        // on that holder, not on the menu item.
        ItemViewHolder itemViewHolder = adapter.getLongClickedItem();

        switch (item.getItemId()) {
            case FlashcardsHelper.CM_DELETE_ID:
                deleteItem(itemViewHolder);
                break;
            case FlashcardsHelper.CM_EDIT_ID:
                openDeckEditor(itemViewHolder);
                break;
            case FlashcardsHelper.CM_COPY_ID:
                cloneItem(itemViewHolder);
                break;
            case FlashcardsHelper.CM_MOVE_ID:
                moveItem(itemViewHolder);
                break;
            case FlashcardsHelper.CM_SHARE_ID:

                checkCanStartShare(itemViewHolder);
                break;
            case FlashcardsHelper.CM_LEAVE_ID:
                leaveItem(itemViewHolder);
                break;
            case FlashcardsHelper.CM_MANAGE_MEMBERS_ID:
                openManageMembers(itemViewHolder);
                break;
            default:
                break;
        }
        // true is returned for every id, including ones not handled, so the selection is always
        // treated as consumed here.
        return true;
    }

    private void checkCanStartShare(ItemViewHolder itemViewHolder) {
        // Sharing needs a logged-in account, meaning a positive login id. Otherwise the user is
        // offered the preferences screen, and the share is not resumed after logging in.
        if (flashcardsHelper.getLogInID() > 0) {
            startShare(itemViewHolder);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Do you want to log in?");
            builder.setMessage("Please log in to create a shared folder");
            builder.setNegativeButton(R.string.NO, null);
            builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent myIntent = new Intent(getActivity(), PreferencesActivity.class);
                    startActivity(myIntent);
                }
            });
            builder.show();
        }


    }

    private void openManageMembers(ItemViewHolder itemViewHolder) {
        TextView tv_id = itemViewHolder.getTv_id();
        // The row keeps the item's database id as text in a hidden TextView. It is parsed back
        // into a long here and in the other actions.
        long id = Long.parseLong(tv_id.getText().toString());
        // The members screen is pushed onto the activity's fragment stack, so back returns to this
        // list.
        Fragment fragment = MembersListFragment.newInstance(id, getString(R.string.ManageAddMembers));
        ((FlashcardsActivity) getActivity()).addFragmentToStack(fragment);
    }

    private void openDeckEditor(ItemViewHolder itemViewHolder) {
        TextView tv_id = itemViewHolder.getTv_id();
        TextView tv_class_name = itemViewHolder.getTv_class_name();

        long id = Long.parseLong(tv_id.getText().toString());
        String className = tv_class_name.getText().toString();

        // tv_class_name holds the fully qualified class name of the row's item. Comparing it to
        // Deck or Folder getName() picks the action, and a name matching neither does nothing.
        if (className.equals(Deck.class.getName())) {
            Bundle bundle = new Bundle();
            bundle.putLong("parent_id", parent_id);
            bundle.putLong("deck_id", id);

            Intent myIntent = new Intent(getActivity(), DeckEditActivity.class);
            myIntent.putExtras(bundle);
            startActivity(myIntent);
        }

        if (className.equals(Folder.class.getName())) {
            Folder folder = new Folder(flashcardsHelper, id);
            // A folder is renamed in place through the helper's name dialog. It is passed its own
            // parent id, which is read from the folder rather than this fragment's parent_id.
            flashcardsHelper.showFolderNameEditor(getActivity(), folder.getParent_id(), folder, false);

        }
    }

    /**
     * Decks and folders show the same confirmation dialog. The two differ only in which delete
     * method the Delete button calls, and Cancel just closes the dialog.
     */
    private void deleteItem(final ItemViewHolder itemViewHolder) {
        TextView tv_id = itemViewHolder.getTv_id();
        TextView tv_class_name = itemViewHolder.getTv_class_name();

        final long id = Long.parseLong(tv_id.getText().toString());
        final String className = tv_class_name.getText().toString();

        if (className.equals(Deck.class.getName())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage(R.string.Are_you_sure_you_want_to_delete_item);
            builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteDeck(itemViewHolder, id);
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }


        if (className.equals(Folder.class.getName())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage(R.string.Are_you_sure_you_want_to_delete_item);
            builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteFolder(itemViewHolder, id);
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();


        }

    }

    private void deleteDeck(ItemViewHolder itemViewHolder, long id) {
        Deck deck = new Deck(flashcardsHelper, id);
        // delete(true) returns whether anything changed. The row is removed and the built-in decks
        // are refreshed only in that case, so a failed delete leaves the list unchanged.
        boolean changed = deck.delete(true);
        if (changed) {
            adapter.removeItem(itemViewHolder);
            flashcardsHelper.initBuiltinDecks();
            // A deck with a positive sharing key also exists on the sharing side. The service is
            // sent "deck_remove" with the deck key, group key and revision so the removal can be
            // synced.
            if (deck.getSharingInfo().getKey() > 0) {
                Intent i = new Intent(getActivity().getApplicationContext(), SharingIntentService.class);
                i.putExtra("method", "deck_remove");
                i.putExtra("deckKey", deck.getSharingInfo().getKey());
                i.putExtra("groupKey", deck.getSharingInfo().getGroupKey());
                i.putExtra("revision", deck.getSharingInfo().getRevision());
                getActivity().startService(i);
            }
        }
    }

    private void deleteFolder(ItemViewHolder itemViewHolder, long id) {

        Folder folder = new Folder(flashcardsHelper, id);
        FolderSharingInfo fsi = folder.getSharingInfo();
        // A folder with a positive sharing key is not deleted locally here. It is handed to
        // SharingManager.groupForget, and this method does not remove its row.
        if (fsi.getKey() > 0) {
            SharingManager.getInstance(getActivity().getApplicationContext()).groupForget(folder);
        } else {
            if(folder.delete()){
                // When the deleted folder sat under a shared root, meaning the root has a positive
                // key, a "delta" sync is started so the change reaches the shared group.
                if(folder.getRootFolder().getSharingInfo().getKey() > 0){
                    Intent i = new Intent(getActivity().getApplicationContext(), SharingIntentService.class);
                    i.putExtra("method", "delta");
                    getActivity().startService(i);
                }
                adapter.removeItem(itemViewHolder);
                flashcardsHelper.initBuiltinDecks();
            }
        }
    }

    private void leaveItem(final ItemViewHolder itemViewHolder) {
        final long id = Long.parseLong(itemViewHolder.getTv_id().getText().toString());
        final Folder folder = new Folder(flashcardsHelper, id);
        final FolderSharingInfo fsi = folder.getSharingInfo();
        // Without sharing info there is nothing to leave, so no dialog is shown.
        if (fsi == null) {
            return;
        }
        folder.getRootFolder();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // There are three outcomes. A "Class" folder is left with leaveClass. A folder owned by
        // someone else is forgotten and its local copy deleted. A folder owned by the logged-in
        // user and not of type "Class" is only unshared, and its row stays in the list.
        if ("Class".equals(fsi.getType()) || fsi.getOwnerId() != flashcardsHelper.getLogInID()) {
            builder.setTitle(R.string.Are_you_sure);
            if ("Class".equals(fsi.getType())) {
                builder.setMessage(R.string.text_for_leave_class_confirm);
                builder.setPositiveButton(R.string.Leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // groupForget runs before the local cleanup in both leave paths. The row
                        // is then removed from the adapter and the built-in decks are refreshed.
                        SharingManager.getInstance(getActivity().getApplicationContext()).groupForget(folder);
                        flashcardsHelper.leaveClass(fsi, folder);
                        adapter.removeItem(itemViewHolder);
                        flashcardsHelper.initBuiltinDecks();

                    }
                });
            } else {
                builder.setMessage(R.string.text_for_leave_shared_folder_confirm);
                builder.setPositiveButton(R.string.Leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharingManager.getInstance(getActivity().getApplicationContext()).groupForget(folder);
                        flashcardsHelper.deleteFolder(id, false);
                        adapter.removeItem(itemViewHolder);
                        flashcardsHelper.initBuiltinDecks();
                    }
                });
            }
        } else {
            builder.setTitle(R.string.Confirm_Unshare);
            builder.setMessage(R.string.text_for_unshare_confirm);
            builder.setPositiveButton(R.string.Unshare, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Unsharing only calls groupForget. The folder stays local, so the list is not
                    // changed here.
                    SharingManager.getInstance(getActivity().getApplicationContext()).groupForget(folder);
                }
            });
        }
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }

    private void cloneItem(ItemViewHolder itemViewHolder) {
        TextView tv_id = itemViewHolder.getTv_id();
        TextView tv_class_name = itemViewHolder.getTv_class_name();

        long id = Long.parseLong(tv_id.getText().toString());
        String className = tv_class_name.getText().toString();
        // Only decks can be copied, so a folder row does nothing. After the clone the whole
        // activity is recreated, which rebuilds this list and shows the new copy.
        if (className.equals(Deck.class.getName())) {
            Deck deck = flashcardsHelper.getCurrentDeck(id);
            deck.clone(getActivity().getApplicationContext(), true, true);
            flashcardsHelper.initBuiltinDecks();
            getActivity().recreate();
        }
    }

    private void startShare(ItemViewHolder itemViewHolder) {
        TextView tv_id = itemViewHolder.getTv_id();
        TextView tv_class_name = itemViewHolder.getTv_class_name();

        long id = Long.parseLong(tv_id.getText().toString());
        String className = tv_class_name.getText().toString();


        // Only folders can be shared. A deck row is ignored, and the login check has already been
        // done in checkCanStartShare.
        if (className.equals(Folder.class.getName())) {
            // The "group_create" broadcast caught below then reloads the list.
            flashcardsHelper.startFolderShare(id);
        }
    }

    private void moveItem(ItemViewHolder itemViewHolder) {
        TextView tv_id = itemViewHolder.getTv_id();
        TextView tv_class_name = itemViewHolder.getTv_class_name();

        // The move screen receives the item's id, the folder it is in now and its class name under
        // the keys "ID", "parentId" and "className".
        Bundle pairs = new Bundle();
        pairs.putLong("ID", Long.parseLong(tv_id.getText().toString()));
        pairs.putLong("parentId", parent_id);
        pairs.putString("className", tv_class_name.getText().toString());
        startNextActivity(itemViewHolder.itemView, pairs, FolderTreeViewActivity.class.getName());


    }


    //===================================================================================
    // Save State
    //===================================================================================


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is read back in onCreate when the fragment is rebuilt, so the same folder is listed
        // again.
        outState.putLong("parent_id", parent_id);
    }

    //===================================================================================
    // Broadcast Receivers
    //===================================================================================
    void registerBroadcastReceiver() {
        sharingBroadcastReceiver = new SharingBroadcastReceiver();
        // Only the "group_create" action is matched. That broadcast is how a finished folder share
        // triggers a reload.
        IntentFilter intentFilter = new IntentFilter("group_create");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The permission argument means only senders that hold
        // SharingIntentService.PERMISSION_SHARING can deliver to this receiver. The null handler
        // makes onReceive run on the main thread, where the adapter may be touched.
        getActivity().registerReceiver(sharingBroadcastReceiver, intentFilter, SharingIntentService.PERMISSION_SHARING, null);

    }

    void unregisterBroadcastReceiver() {
        // This must pair with the registration in onResume. Unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(sharingBroadcastReceiver);
    }

    class SharingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast reloads the whole list from the database. The intent's extras
            // are not read.
            initListView();
        }

    }

    //===================================================================================
    // Options Menu Overrides
    //===================================================================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem addDeckItem = menu.findItem(R.id.action_add_decks);
        // The item is changed only when the menu already holds action_add_decks, which depends on
        // the host having inflated it.
        if (addDeckItem != null) {
            addDeckItem.setVisible(true);
            // The item starts visible. It is hidden when the root folder belongs to another user
            // and is of type "Class", so members of someone else's class cannot add decks.
            Folder currentFolder = new Folder(flashcardsHelper, parent_id);
            Folder rootFolder = currentFolder.getRootFolder();
            FolderSharingInfo rootSI = rootFolder.getSharingInfo();
            if (rootSI.getOwnerId() != flashcardsHelper.getLogInID()) {
                if ("Class".equals(rootSI.getType())) {
                    addDeckItem.setVisible(false);

                }
            }
            GroupSettings gs;
            gs = currentFolder.getGroupSettings();
            // Group settings on the current folder, or failing that on the root, make the item
            // visible again. This overrides the "Class" rule above.
            if (gs != null) {
                addDeckItem.setVisible(true);
            } else {
                gs = rootFolder.getGroupSettings();
                if (gs != null) {
                    addDeckItem.setVisible(true);
                }
            }
            // A type-1 folder always hides the item, whatever the earlier checks decided. For
            // example, a type-1 folder with group settings still has no add-deck action.
            if (1 == currentFolder.getType()) {
                addDeckItem.setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back button. Every other item is passed to the
                // superclass.
                getActivity().onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
