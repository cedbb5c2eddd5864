/*
 * Holds one list row's views and builds its long-press context menu. Each time the menu opens,
 * onCreateContextMenu adds every action item, keeps the menu in contextMenu, and checkMenuItems
 * then hides items to suit the row. The row type and id come from the hidden TextViews the adapter
 * writes on each bind; folder and deck rows are reloaded through flashcardsHelper to decide which
 * actions fit. Items are hidden with setVisible rather than removed, so the later retitling steps
 * always find them.
 */
package com.lorvavo.flashcards.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;
import com.lorvavo.flashcards.tools.srs.ArcChart;

public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

    /**
     * tv_id and tv_class_name carry the item id and class name the adapter writes on each bind;
     * the menu logic reads them back, and tv_id must parse as a long.
     */
    private TextView tv_id;
    private TextView tv_class_name;
    TextView tv_deck_icon;
    TextView tv_deck_name;
    TextView tv_deck_description;
    TextView tv_deck_items;
    TextView tv_saved_deck;
    ArcChart arcChart;
    private FlashcardsHelper flashcardsHelper;
    /**
     * The menu currently being built; the activate and retitle helpers all use it, so they only
     * work after onCreateContextMenu has stored it.
     */
    private Menu contextMenu;

    ItemViewHolder(View itemView, FlashcardsHelper flashcardsHelper) {
        super(itemView);
        // Registers this holder so a long press on the row calls onCreateContextMenu.
        itemView.setOnCreateContextMenuListener(this);
        setTv_id((TextView) itemView.findViewById(R.id.tv_id));
        tv_deck_icon = (TextView) itemView.findViewById(R.id.tv_deck_icon);
        tv_deck_name = (TextView) itemView.findViewById(R.id.tv_deck_name);
        tv_deck_description = (TextView) itemView.findViewById(R.id.tv_deck_description);
        tv_deck_items = (TextView) itemView.findViewById(R.id.tv_deck_items);
        setTv_class_name((TextView) itemView.findViewById(R.id.tv_class_name));
        tv_saved_deck = (TextView) itemView.findViewById(R.id.tv_saved_deck);
        arcChart = (ArcChart) itemView.findViewById(R.id.arcChartConfidence);
        this.flashcardsHelper = flashcardsHelper;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Context context = v.getContext();
        menu.setHeaderTitle(context.getString(R.string.Actions));
        // Item ids used below are 1 Delete, 2 Edit, 3 Copy, 4 Move, 5 Share, 6 Leave and 7 Manage members.
        // Items 6 and 7 get new titles later for shared folders.
        menu.add(Menu.NONE, FlashcardsHelper.CM_MANAGE_MEMBERS_ID, Menu.NONE, context.getString(R.string.ManageAddMembers));
        // Every item starts visible; checkMenuItems hides the ones that do not fit this row.
        menu.add(Menu.NONE, FlashcardsHelper.CM_DELETE_ID, Menu.NONE, R.string.Delete);
        menu.add(Menu.NONE, FlashcardsHelper.CM_EDIT_ID, Menu.NONE, R.string.Edit);
        menu.add(Menu.NONE, FlashcardsHelper.CM_COPY_ID, Menu.NONE, R.string.Duplicate);
        menu.add(Menu.NONE, FlashcardsHelper.CM_MOVE_ID, Menu.NONE, R.string.Move);
        menu.add(Menu.NONE, FlashcardsHelper.CM_SHARE_ID, Menu.NONE, context.getString(R.string.Share));
        menu.add(Menu.NONE, FlashcardsHelper.CM_LEAVE_ID, Menu.NONE, context.getString(R.string.Leave));

        contextMenu = menu;

        // Must run after contextMenu is set, since every helper it calls looks items up there.
        checkMenuItems();
    }

    private void checkMenuItems() {
        // Manage members, leave and share start hidden; only the top-level folder paths show them
        // again.
        activateMenuItem(FlashcardsHelper.CM_MANAGE_MEMBERS_ID, false);
        activateMenuItem(FlashcardsHelper.CM_LEAVE_ID, false);
        activateMenuItem(FlashcardsHelper.CM_SHARE_ID, false);
        // Rows of any type other than folder keep Duplicate visible; folders lose it.
        if(Folder.class.getName().equals(getTv_class_name().getText().toString())) {
            activateFolderMenu();
        } else {
            activateCopyMenuItem(true);
        }
        if(Deck.class.getName().equals(getTv_class_name().getText().toString())) {
            activateDeckMenu();
        }
    }

    private void activateFolderMenu() {
        activateCopyMenuItem(false);
        // Long.valueOf throws NumberFormatException if tv_id does not hold a number.
        Long id = Long.valueOf(getTv_id().getText().toString());
        Folder folder = new Folder(flashcardsHelper, id);
        activateMenuItem(FlashcardsHelper.CM_DELETE_ID, folder.canBeDeleted());
        activateMenuItem(FlashcardsHelper.CM_MOVE_ID, folder.canBeMoved());

        // Nested folders only decide Edit; share, leave and manage members stay hidden for them.
        if(folder.getParent_id() > 0) {
            if(canEditFolder(folder)) {
                activateMenuItem(FlashcardsHelper.CM_EDIT_ID, true);
            } else {
                activateMenuItem(FlashcardsHelper.CM_EDIT_ID, false);
            }
        } else {
            // With a log-in id of 0, an owner id above 0 marks the folder as shared; otherwise a
            // sharing key of 0 does, and then Share is offered while Edit keeps its default
            // visibility.
            if (flashcardsHelper.getLogInID() == 0) {
                if (folder.getSharingInfo().getOwnerId() > 0) {
                    activateSharedFolderMenu(folder);
                } else {
                    activateMenuItem(FlashcardsHelper.CM_SHARE_ID, true);
                }
            } else {
                if (folder.getSharingInfo().getKey() == 0) {
                    activateMenuItem(FlashcardsHelper.CM_SHARE_ID, true);
                } else {
                    activateSharedFolderMenu(folder);
                }
            }
        }
    }

    /**
     * Checks run in order and the first failing one returns false: shared but not owned by its
     * auth user, attached stub, own group settings, or a root without group settings whose owner
     * differs from the log-in id.
     */
    private boolean canEditFolder(Folder folder) {
        if (folder.isShared()) {
            FolderSharingInfo folderSharingInfo = folder.getSharingInfo();
            if (folderSharingInfo.getAuthUserId() != folderSharingInfo.getOwnerId()) {
                return false;
            }
        }

        // An attached stub folder cannot be edited
        if(folder.getType() == Folder.FOLDER_TYPE_ATTACHED_STUB) {
            return false;
        }

        if(folder.getGroupSettings() != null) {
            return false;
        }

        Folder rootFolder = folder.getRootFolder();
        if(rootFolder.getGroupSettings() == null) {
            // E.g. a root owned by user 5 lets log-in id 5 edit but not 7; a root with group
            // settings skips this owner check.
            if(flashcardsHelper.getLogInID() != rootFolder.getSharingInfo().getOwnerId()) {
                return false;
            }
        }

        return true;
    }

    private void activateSharedFolderMenu(Folder folder) {
        activateMenuItem(FlashcardsHelper.CM_EDIT_ID, false);
        activateMenuItem(FlashcardsHelper.CM_MOVE_ID, false);
        activateMenuItem(FlashcardsHelper.CM_DELETE_ID, false);
        // An owner id of 0 also counts as the user's own shared folder.
        if (folder.getSharingInfo().getOwnerId() == flashcardsHelper.getLogInID() || folder.getSharingInfo().getOwnerId() == 0) {
            activateOwnSharedFolderMenu();
        } else {
            activateForeignSharedFolderMenu(R.string.Leave);
        }
    }

    private void activateOwnSharedFolderMenu() {
        contextMenu.findItem(FlashcardsHelper.CM_MANAGE_MEMBERS_ID).setTitle(R.string.ManageAddMembers);
        activateMenuItem(FlashcardsHelper.CM_MANAGE_MEMBERS_ID, true);
        // Owners see the leave item retitled Unshare, alongside manage members.
        activateForeignSharedFolderMenu(R.string.Unshare);
    }

    private void activateForeignSharedFolderMenu(int titleId) {
        // The leave item is reused for both Leave and Unshare, with the title chosen by the
        // caller.
        contextMenu.findItem(FlashcardsHelper.CM_LEAVE_ID).setTitle(titleId);
        activateMenuItem(FlashcardsHelper.CM_LEAVE_ID, true);
    }

    private void activateDeckMenu() {
        Long id = Long.valueOf(getTv_id().getText().toString());
        Deck deck = flashcardsHelper.getCurrentDeck(id);
        // If the deck is not found, the row keeps the default items, including Edit, Move and
        // Delete.
        if(deck == null) {
            return;
        }
        activateMenuItem(FlashcardsHelper.CM_EDIT_ID, false);
        activateMenuItem(FlashcardsHelper.CM_MOVE_ID, false);
        // Edit and Move are hidden for every found deck; Delete stays only when the deck is not
        // shared.
        if(deck.isShared()) {
            activateMenuItem(FlashcardsHelper.CM_DELETE_ID, false);
        } else {
            activateMenuItem(FlashcardsHelper.CM_DELETE_ID, true);
        }
    }

    private void activateCopyMenuItem(boolean activate) {
        activateMenuItem(FlashcardsHelper.CM_COPY_ID, activate);
    }

    private void activateMenuItem(int id, boolean activate) {
        MenuItem menuItem = contextMenu.findItem(id);
        // A missing item id is skipped, so the call is a no-op for it.
        if(menuItem != null) {
            menuItem.setVisible(activate);
        }
    }

    public TextView getTv_id() {
        return tv_id;
    }

    public void setTv_id(TextView tv_id) {
        this.tv_id = tv_id;
    }

    public TextView getTv_class_name() {
        return tv_class_name;
    }

    public void setTv_class_name(TextView tv_class_name) {
        this.tv_class_name = tv_class_name;
    }
}
