/*
 * Shows the members of the shared folder identified by parent_id. On each resume it loads the
 * folder's sharing info, reads the user ids stored in group_users for that group key, and skips
 * users whose role is "Removed". It then fills an expandable list with a "Friends" group of
 * members and a group for the public invitation link and key. onResume copies parent_id into
 * FlashcardsActivity and runs initUsers before initListView, because fillListView reads
 * userHashMap and folderSharingInfo. Clicking a child whose class name is Folder pushes another
 * instance of this fragment for that folder.
 */
package com.lorvavo.flashcards.fragments;

import android.app.ActionBar;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.ExpandableListAdapter;
import com.lorvavo.flashcards.FlashcardsActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;
import com.lorvavo.flashcards.pojos.GroupUser;

import java.util.ArrayList;

public class MembersListFragment extends Fragment implements ExpandableListView.OnChildClickListener {
    static final String LOG_TAG = MembersListFragment.class.getName();
    ExpandableListAdapter adapter;
    protected long parent_id;
    String title;
    FlashcardsHelper flashcardsHelper;
    Folder folder;
    FolderSharingInfo folderSharingInfo;
    /**
     * Members are keyed by user id, so a user id that appears more than once in group_users keeps
     * only the last GroupUser read.
     */
    LongSparseArray<GroupUser> userHashMap = new LongSparseArray<>();
    View mainView;

    public static MembersListFragment newInstance(long parent_id, String title){
        MembersListFragment tvf = new MembersListFragment();
        // Both values are set on fields rather than an arguments bundle; only parent_id is
        // restored from saved state in onCreate.
        tvf.parent_id = parent_id;
        tvf.title = title;
        return tvf;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // A missing key restores parent_id as 0.
            parent_id = savedInstanceState.getLong("parent_id",0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.flashcards_deck_item_list, container, false);
        return mainView;
    }

    @Override
    public void onResume(){
        super.onResume();
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        (( FlashcardsActivity ) getActivity()).parent_id = parent_id;

        // The order matters: users must be loaded before the list is built from them.
        initDecks();
        initUsers();
        initListView();
    }
    @Override
    public void onPause(){
        super.onPause();
    }

    public void initDecks() {
        flashcardsHelper = FlashcardsHelper.getInstance(getActivity().getApplicationContext());
        // This helper comes from getInstance, and initUsers then replaces the field with the App's
        // helper.
        flashcardsHelper.initBuiltinDecks();
    }

    public void initUsers() {
        flashcardsHelper = ((App)getActivity().getApplication()).getFlashcardsHelper();
        folder = new Folder(flashcardsHelper, parent_id);
        this.folderSharingInfo = folder.getSharingInfo();

        SQLiteDatabase sqLiteDatabase = flashcardsHelper.getReadableDatabase();
        Cursor cursor = null;
        // The retained fragment lists the members anew on each resume.
        userHashMap.clear();

        try{
            long groupKey = this.folderSharingInfo.getKey();
            // The selection is built by concatenating the numeric key, and only the userId column
            // is read.
            cursor = sqLiteDatabase.query("group_users", new String[] { "userId" }, "groupKey=" + groupKey, null, null, null, null);
            while(cursor.moveToNext()) {
                long userId = cursor.getLong(0);
                GroupUser groupUser = new GroupUser(flashcardsHelper, userId, groupKey);
                // For example, three rows with one "Removed" member leave two entries in the map.
                if(!(groupUser.getRole().equals("Removed"))) {
                    userHashMap.put(userId, groupUser);
                }
             }
        }catch(Exception ex){
            // Any failure, including a missing sharing info, is printed and logged when it has a
            // message; members read before the failure stay in the map.
            ex.printStackTrace();
            if(ex.getMessage() != null){
                Log.e(LOG_TAG,ex.getMessage());
            }
        }
        // The cursor is closed after the try block whether the loop finished or failed; it is
        // still null if the query itself threw.
        if(cursor != null) cursor.close();
    }

    public void initListView() {

        // A new adapter on each resume keeps groups from earlier resumes from piling up.
        adapter = new ExpandableListAdapter(mainView.getContext(),new ArrayList<>(),new ArrayList<>());
        ExpandableListView lv = ( ExpandableListView ) mainView.findViewById(R.id.elv_decks);
        lv.setAdapter(adapter);
        fillListView();
        adapter.notifyDataSetChanged();
        // Every group is expanded after filling, for example both the members group and the
        // sharing group.
        for (int i = 0; i < adapter.getGroupCount(); i++)
            lv.expandGroup(i);
        lv.setOnChildClickListener(this);
    }

    void fillListView() {
        // LongSparseArray is walked by index, which visits members in ascending user id order.
        for (int index = 0; index < userHashMap.size(); index++) {
            addUserToArrayList(userHashMap.valueAt(index));
        }
        // The sharing info is added last, under its own group title.
        addFolderSharingInfoToArrayList(this.folderSharingInfo);
    }

    private void addUserToArrayList(GroupUser gu_key) {
        adapter.addItem(gu_key, getString(R.string.Friends));
    }

    private void addFolderSharingInfoToArrayList(FolderSharingInfo s_key){
        adapter.addItem(s_key, getString(R.string.PublicInvitationLinkAndKey));
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * A callback receives the indices for the group and child items that were clicked along with the view that
     *  was clicked.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        //A clicked folder opens its own members list
        String className = ( (TextView) view.findViewById(R.id.tv_class_name)).getText().toString();
        // The tv_id text must parse as a long, or parseLong throws NumberFormatException.
        long id_row = Long.parseLong(( (TextView) view.findViewById(R.id.tv_id)).getText().toString());
        if (className.equals(Folder.class.getName())) {
            Folder folder = new Folder(flashcardsHelper, id_row);
            MembersListFragment membersListFragment = MembersListFragment.newInstance(folder.getId(), getString(R.string.ManageAddMembers));
            (( FlashcardsActivity )getActivity() ).addFragmentToStack(membersListFragment);
        }
        // Returning true marks every click as handled, even when nothing opens.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only parent_id is persisted; the title is not saved.
        outState.putLong("parent_id", parent_id);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow behaves like the back button.
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
