/*
 * Represents one row of the "folders" table and its links to folder_sharing_info and
 * group_settings, which both reuse the folder's _id as their own _id. The database-backed
 * constructor loads a row and its sharing info and picks a logo, and saveToDatabase writes the row
 * back and then the sharing info. getRootFolder walks up parent_id links to the nearest shared,
 * attached or top-level folder. The delete and move checks sort the decks in a folder's subtree by
 * that root's group key and deck owner. moveFolder recursively moves editable own decks into a
 * mirror tree, then drops emptied folders.
 */
package com.lorvavo.flashcards.pojos;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.sharing.Sharing;
import com.lorvavo.flashcards.sharing.SharingIntentService;

import java.util.ArrayList;

public class Folder
{
    /**
     * Stored in the "type" column; ordinary folders use 0, and folders created by getAttachedStub
     * use FOLDER_TYPE_ATTACHED_STUB.
     */
    public static final long FOLDER_TYPE_DEFAULT = 0;
    public static final long FOLDER_TYPE_ATTACHED_STUB = 1;

    private static final String LOG_TAG = Folder.class.getName();
    /**
     * Zero means the folder has no row yet, so saveToDatabase inserts instead of updating.
     */
    protected long id = 0;
    protected String name = "";
    protected long parent_id = 0;
    protected long type = FOLDER_TYPE_DEFAULT;
    /**
     * Stays null until loaded or built lazily by getSharingInfo; update and insert only save it
     * when it is non-null.
     */
    protected FolderSharingInfo sharingInfo = null;

    /**
     * Cache filled by getGroupSettings, which queries the database again on every call.
     */
    private GroupSettings groupSettings = null;

    private int logoId = R.drawable.fs_folder;
    protected FlashcardsHelper flashcardsHelper;

    public Folder(long key, long parent_id, FlashcardsHelper flashcardsHelper)
    {
        this.flashcardsHelper = flashcardsHelper;
        this.parent_id = parent_id;
        sharingInfo = new FolderSharingInfo(flashcardsHelper);
        sharingInfo.setKey(key);
    }

    public Folder(FlashcardsHelper flashcardsHelper)
    {
        this.flashcardsHelper = flashcardsHelper;
    }

    public Folder(FlashcardsHelper flashcardsHelper, long id)
    {
        String where = "_id=" + id;
        this.flashcardsHelper = flashcardsHelper;
        SQLiteDatabase folderDB = flashcardsHelper.getDatabase();
        Cursor cursor = null;

        try
        {
            cursor = folderDB.query("folders", new String[]{"_id", "name", "parent_id", "type"}, where, null, null, null, null);

            if (cursor.moveToFirst())
            {
                this.id = cursor.getLong(0);
                this.name = cursor.getString(1);
                this.parent_id = cursor.getLong(2);
                this.type = cursor.getLong(3);
                // Sharing info is only attached when a folder_sharing_info row with the same _id
                // exists; otherwise sharingInfo stays null and the logo below stays the plain
                // folder.
                sharingInfoById(flashcardsHelper, id);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (e.getMessage() != null)
            {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        updateLogoIdBySharingInfoType();
    }

    public static Folder getFolderByKey(long key, FlashcardsHelper flashcardsHelper)
    {
        Folder folder = null;
        String where = "key=" + key;
        SQLiteDatabase sharingInfoDB = flashcardsHelper.getDatabase();
        Cursor cursor = null;

        try
        {
            cursor = sharingInfoDB.query("folder_sharing_info", new String[]{"_id"}, where, null, null, null, null);

            if (cursor.moveToFirst())
            {
                long id = cursor.getLong(0);
                folder = new Folder(flashcardsHelper, id);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (e.getMessage() != null)
            {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return folder;
    }

    public static Folder getAttachedStub(FlashcardsHelper flashcardsHelper, long id)
    {
        Folder attachedStub = null;
        String[] kitValues = new String[2];
        kitValues[0] = String.valueOf(id);
        kitValues[1] = String.valueOf(FOLDER_TYPE_ATTACHED_STUB);
        SQLiteDatabase dataBase = flashcardsHelper.getDatabase();
        Cursor cursor = null;

        try
        {
            cursor = dataBase.query("folders", new String[]{"_id"}, "parent_id=? and type=?", kitValues, null, null, null);

            if (cursor.moveToFirst())
            {
                long stubId = cursor.getLong(0);
                attachedStub = new Folder(flashcardsHelper, stubId);
            }
            else
            {
                attachedStub = new Folder(flashcardsHelper);
                attachedStub.setParent_id(id);
                attachedStub.setName(FlashcardsHelper.getAppContext().getString(R.string.students_folders));
                attachedStub.setType(FOLDER_TYPE_ATTACHED_STUB);
                attachedStub.saveToDatabase();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (e.getMessage() != null)
            {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return attachedStub;
    }

    public Folder getRootFolder()
    {
        Folder rootFolder;
        if ((parent_id == 0) || (this.isShared()) || (this.isAttachedFolder()))
        {
            rootFolder = this;
        }
        else
        {
            rootFolder = new Folder(flashcardsHelper, parent_id);
            // A parent that is top-level or shared is returned directly; the attached check for it
            // happens inside the recursive call.
            if ((rootFolder.getParent_id() > 0) && (rootFolder.getSharingInfo().getKey() == 0))
            {
                rootFolder = rootFolder.getRootFolder();
            }
        }
        return rootFolder;
    }

    private void updateLogoIdBySharingInfoType()
    {
        logoId = R.drawable.fs_folder;
        if (sharingInfo != null)
        {
            String sharingInfoType = sharingInfo.getType();
            if ("Default".equals(sharingInfoType) || sharingInfoType == null)
            {
                logoId = R.drawable.fs_sharedfolder;
            }
            else if ("Class".equals(sharingInfoType))
            {
                logoId = R.drawable.fs_class;
            }
        }

    }

    private void sharingInfoById(FlashcardsHelper flashcardsHelper, long id)
    {
        this.flashcardsHelper = flashcardsHelper;
        SQLiteDatabase dataBase = flashcardsHelper.getDatabase();
        Cursor cursor = null;

        try
        {
            cursor = dataBase.query("folder_sharing_info", new String[]{"_id"}, "_id=" + id, null, null, null, null);

            if (cursor.moveToNext())
            {
                sharingInfo = new FolderSharingInfo(flashcardsHelper, id);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (e.getMessage() != null)
            {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getParent_id()
    {
        return parent_id;
    }

    public void setParent_id(long parent_id)
    {
        this.parent_id = parent_id;
    }

    public long getType()
    {
        return type;
    }

    public void setType(long type)
    {
        this.type = type;
    }

    public int getLogoId()
    {
        return logoId;
    }

    public FolderSharingInfo getSharingInfo()
    {
        if (sharingInfo == null)
        {
            sharingInfo = new FolderSharingInfo(flashcardsHelper);
            if (id > 0)
            {
                sharingInfo.setId(id);
            }
        }
        return sharingInfo;
    }

    public GroupSettings getGroupSettings()
    {
        getSharingInfo();
        if (sharingInfo != null)
        {
            String where = "_id=" + id;
            SQLiteDatabase flashcardsDB = flashcardsHelper.getDatabase();
            Cursor cursor = null;

            try
            {
                cursor = flashcardsDB.query("group_settings", new String[]{"_id"}, where, null, null, null, null);

                if (cursor.moveToFirst())
                {
                    long id = cursor.getLong(0);
                    groupSettings = new GroupSettings(flashcardsHelper, id);
                }
                else
                {
                    groupSettings = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                if (e.getMessage() != null)
                {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }

            if (cursor != null)
            {
                cursor.close();
            }
        }
        return groupSettings;
    }

    public boolean isShared()
    {
        return getSharingInfo().getKey() > 0;
    }

    public boolean isClass()
    {
        return "Class".equals(getSharingInfo().getType());
    }

    public boolean isAttachedFolder()
    {
        // Each call runs a group_settings query through getGroupSettings.
        return (getGroupSettings() != null);
    }

    public boolean isAttachedStub()
    {
        return (type == FOLDER_TYPE_ATTACHED_STUB);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Folder)) return false;

        Folder folder = (Folder) o;

        if (id != folder.id) return false;

        return true;
    }

    public boolean saveToDatabase()
    {
        String[] tables =
                {
                        "_id"
                };
        SQLiteDatabase flashcardsDB = flashcardsHelper.getDatabase();
        Cursor cursor = null;

        try
        {
            cursor = flashcardsDB.query("folders", tables, "_id=" + id, null, null, null, null);

            if ((id > 0) && (cursor.moveToNext()))
            {
                update(flashcardsDB);
            }
            else
            {
                insert(flashcardsDB);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (e.getMessage() != null)
            {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return true;
    }

    private void update(SQLiteDatabase flashcardsDB)
    {
        ContentValues clsValues = new ContentValues();

        clsValues.put("name", name);
        clsValues.put("parent_id", parent_id);
        clsValues.put("type", type);

        flashcardsDB.update("folders", clsValues, "_id=" + id, null);

        if (sharingInfo != null)
        {
            saveSharingInfo();
        }
    }

    private void insert(SQLiteDatabase flashcardsDB)
    {
        ContentValues clsValues = new ContentValues();

        if (id > 0)
        {
            clsValues.put("_id", id);
        }

        clsValues.put("name", name);
        clsValues.put("parent_id", parent_id);
        clsValues.put("type", type);

        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value then
        // becomes the folder's id.
        id = flashcardsDB.insert("folders", null, clsValues);

        if (sharingInfo != null)
        {
            saveSharingInfo();
        }
    }


    private void saveSharingInfo()
    {
        if (sharingInfo.getKey() > 0)
        {
            if (sharingInfo.getId() == 0 && id > 0)
            {
                sharingInfo.setId(id);
            }

            sharingInfo.saveToDatabase();
        }
    }


    private ArrayList<Long> getForeignDecks(FolderSharingInfo sharingInfo, long id)
    {
        ArrayList<Long> result = new ArrayList<Long>();
        SQLiteDatabase dataBase = flashcardsHelper.getDatabase();
        String query =
                "select decks._id " +
                        " from decks, deck_sharing_info " +
                        " where decks._id=deck_sharing_info._id " +
                        " and decks.folder_id = " + id +
                        " and deck_sharing_info.group_key = " + sharingInfo.getKey() +
                        " and deck_sharing_info.owner_id <> " + flashcardsHelper.getLogInID() +
                        " union " +
                        " select decks._id " +
                        " from decks " +
                        " where decks.folder_id = " + id +
                        " and decks.protectionMode = 3";

        Cursor cursor = dataBase.rawQuery(query, null);
        while (cursor.moveToNext())
        {
            long deckId = cursor.getLong(0);
            result.add(deckId);
        }
        cursor.close();
        return result;
    }

    private ArrayList<Long> getSubFoldersList(long id)
    {
        ArrayList<Long> result = new ArrayList<Long>();
        SQLiteDatabase dataBase = flashcardsHelper.getReadableDatabase();
        String query =
                "select _id" +
                        " from folders" +
                        " where parent_id=" + id;
        Cursor cursor = dataBase.rawQuery(query, null);
        while (cursor.moveToNext())
        {
            long subFolderId = cursor.getLong(0);
            result.add(subFolderId);
            result.addAll(getSubFoldersList(subFolderId));
        }
        cursor.close();
        return result;
    }

    private ArrayList<Deck> getOwnDecks()
    {
        ArrayList<Deck> result = new ArrayList<Deck>();
        SQLiteDatabase dataBase = flashcardsHelper.getDatabase();
        String query =
                "select decks._id " +
                        " from decks, deck_sharing_info " +
                        " where decks._id=deck_sharing_info._id " +
                        " and decks.folder_id = " + id +
                        " and deck_sharing_info.group_key = " + getSharingInfo().getKey() +
                        " and deck_sharing_info.owner_id = " + getSharingInfo().getAuthUserId() +
                        " union " +
                        " select decks._id " +
                        " from decks " +
                        " where decks.folder_id = " + id +
                        " and decks.protectionMode < 3";

        Cursor cursor = dataBase.rawQuery(query, null);
        while (cursor.moveToNext())
        {
            long deckId = cursor.getLong(0);
            result.add(new Deck(flashcardsHelper, deckId));
        }
        cursor.close();
        return result;
    }

    public String getAttachedGroupName()
    {
        String attachedName = name;
        if (getGroupSettings() != null)
        {
            Context ctx = FlashcardsHelper.getAppContext();
            long ownerId = 0;
            if (groupSettings.getStid() == 0)
            {
                attachedName = ctx.getString(R.string.teachers_folder);
            }
            else
            {
                ownerId = getSharingInfo().getAuthUserId();
                if (ownerId == 0)
                {
                    ownerId = new Folder(flashcardsHelper, parent_id).getRootFolder().getSharingInfo().getAuthUserId();
                }

                if (ownerId == groupSettings.getStid())
                {
                    attachedName = ctx.getString(R.string.my_class_folder);
                }
                else
                {
                    User user = new User(flashcardsHelper, groupSettings.getStid());
                    attachedName = user.getName();
                }
            }
        }
        return attachedName;
    }

    public boolean canBeDeleted()
    {
        boolean futureResult;
        if (isShared() || isAttachedStub() || isAttachedFolder())
        {
            futureResult = false;
        }
        else
        {
            Folder root = getRootFolder();
            if (root.isAttachedFolder())
            {
                futureResult = true;
            }
            else
            {
                FolderSharingInfo sharingInfo = root.getSharingInfo();
                ArrayList<Long> subFolders = getSubFoldersList(id);
                subFolders.add(id);

                futureResult = !hasForeignDecks(subFolders, sharingInfo);
            }
        }
        return futureResult;
    }

    private boolean hasForeignDecks(ArrayList<Long> subFolders, FolderSharingInfo sharingInfo)
    {
        SQLiteDatabase dataBase = flashcardsHelper.getReadableDatabase();
        String query = "select dsi._id from deck_sharing_info dsi, decks" +
                " where decks.folder_id in (" + TextUtils.join(",", subFolders) + ") " +
                " and dsi._id=decks._id" +
                " and dsi.group_key=" + sharingInfo.getKey() +
                " and dsi.owner_id<>" + sharingInfo.getAuthUserId();
        Cursor cursor = dataBase.rawQuery(query, null);
        boolean found = cursor.moveToNext();
        cursor.close();
        return found;
    }

    public boolean canBeMoved()
    {
        boolean future_result;
        if (isShared() || isAttachedStub() || isAttachedFolder())
        {
            future_result = false;
        }
        else
        {
            Folder root = getRootFolder();
            if (root.isAttachedFolder())
            {
                future_result = true;
            }
            else
            {
                FolderSharingInfo sharingInfo = root.getSharingInfo();
                ArrayList<Long> subFolders = getSubFoldersList(id);
                subFolders.add(id);

                future_result = hasOwnDecks(subFolders, sharingInfo);
                future_result = future_result || !hasForeignDecks(subFolders, sharingInfo);
            }
        }
        return future_result;
    }

    private boolean hasOwnDecks(ArrayList<Long> subFolders, FolderSharingInfo sharingInfo)
    {
        SQLiteDatabase dataBase = flashcardsHelper.getReadableDatabase();
        String query = "select dsi._id from deck_sharing_info dsi, decks" +
                " where decks.folder_id in (" + TextUtils.join(",", subFolders) + ") " +
                " and dsi._id=decks._id" +
                " and dsi.group_key=" + sharingInfo.getKey() +
                " and dsi.owner_id=" + sharingInfo.getAuthUserId();
        Cursor cursor = dataBase.rawQuery(query, null);
        boolean found = cursor.moveToNext();
        cursor.close();
        return found;
    }

    public boolean delete()
    {
        boolean isAllowed = true;
        Folder root = getRootFolder();
        FolderSharingInfo sharingInfo = root.getSharingInfo();
        ArrayList<Long> subFolders = getSubFoldersList(id);
        subFolders.add(id);
        SQLiteDatabase dataBase = flashcardsHelper.getReadableDatabase();
        String query = "select dsi._id from deck_sharing_info dsi, decks" +
                " where decks.folder_id in (" + TextUtils.join(",", subFolders) + ") " +
                " and dsi._id=decks._id" +
                " and dsi.group_key=" + sharingInfo.getKey() +
                " and dsi.owner_id=" + sharingInfo.getAuthUserId();

        Cursor cursor = dataBase.rawQuery(query, null);
        if (cursor.moveToNext())
        {
            long deckId = cursor.getLong(0);
            Deck deck = new Deck(flashcardsHelper, deckId);
            isAllowed = deck.delete(true);
        }
        cursor.close();

        if (isAllowed)
        {
            flashcardsHelper.deleteFolder(this.id, true);
        }

        return isAllowed;
    }

    // moving and sharing

    private void moveDeckSimply(long folderId, Deck deck)
    {
        deck.setFolderId(folderId);
        deck.saveToDatabase(FlashcardsHelper.getAppContext());
    }

    private void putSharingDeck(long folderId, Deck deck)
    {
        flashcardsHelper.addDeckSharingInfo(getSharingInfo(), deck);
        flashcardsHelper.setReachedSizeLimit(false);
        moveDeckSimply(folderId, deck);
        flashcardsHelper.tryShareDeck(deck);
    }

    private void moveOutSharingDeck(Folder destinationFolder, Deck deck)
    {
        flashcardsHelper.setReachedSizeLimit(false);
        DeckSharingInfo sharingInfo = deck.getSharingInfo();
        boolean canDelete = deck.canDelete();
        if (canDelete)
        {
            Context context = FlashcardsHelper.getAppContext();
            Intent intent = new Intent(context, SharingIntentService.class);
            intent.putExtra("method", "deck_remove");
            intent.putExtra("deckKey", sharingInfo.getKey());
            intent.putExtra("groupKey", sharingInfo.getGroupKey());
            intent.putExtra("revision", sharingInfo.getRevision());
            deck.setFolderId(destinationFolder.getId());
            deck.removeSharingInfo();
            deck.saveToDatabase(context);
            context.startService(intent);
        }
    }

    public boolean moveDeck(long deckId, long srcFolderId, Folder destinationFolder)
    {
        boolean result;

        Deck deck = new Deck(flashcardsHelper, deckId);
        Folder srcFolder = new Folder(flashcardsHelper, srcFolderId);
        DeckSharingInfo deckInfo = deck.getSharingInfo();
        FolderSharingInfo folderInfo = destinationFolder.getSharingInfo();
        boolean canEdit = deck.canEdit();

        if (!canEdit)
        {
            result = false;
        }
        else
        {
            // decks moving logic
            if ((deckInfo.getKey() == 0) && (folderInfo.getKey() == 0) && (destinationFolder.getGroupSettings() == null))
            {
                moveDeckSimply(srcFolderId, deck);
            }
            else if ((deckInfo.getKey() == 0) && ((folderInfo.getKey() > 0) || (destinationFolder.getGroupSettings() != null)))
            {
                putSharingDeck(srcFolderId, deck);
            }
            else if ((deckInfo.getKey() > 0) && ((folderInfo.getKey() > 0) || (destinationFolder.getGroupSettings() != null)))
            {
                // A shared deck moving into a shared or attached folder is first unshared from its
                // old group and then shared again through this folder's sharing info.
                moveOutSharingDeck(srcFolder, deck);

                if (folderInfo.getKey() > 0)
                {
                    putSharingDeck(srcFolderId, deck);
                }
                else if (destinationFolder.getGroupSettings() != null)
                {
                    putSharingDeck(srcFolderId, deck);
                }
            }
            else if ((deckInfo.getKey() > 0) && ((folderInfo.getKey() == 0) || (destinationFolder.getGroupSettings() != null)))
            {
                moveOutSharingDeck(srcFolder, deck);
            }

            result = true;
        }
        return result;
    }

    private void moveDeckInFolder(Deck deck, Folder srcFolder, Folder destinationFolder)
    {
        if ((destinationFolder.isAttachedFolder()) && (destinationFolder.getSharingInfo().getKey() == 0))
        {
            moveDeckSimply(srcFolder.getId(), deck);
            deck.setSharingState(Sharing.SHARING_STATE_SHARED | Sharing.SHARING_STATE_CONTENT_UPDATED | Sharing.SHARING_STATE_SHARED_FOR_CLASS);
            deck.saveToDatabase(FlashcardsHelper.getAppContext());
        }
        else
        {
            moveDeck(deck.getId(), srcFolder.getId(), destinationFolder);
        }
    }

    private boolean moveOwnDecks(Folder srcFolder, Folder destinationFolder)
    {
        boolean result = true;
        ArrayList<Deck> decksList = getOwnDecks();
        for (Deck deck : decksList)
        {
            if (deck.canEdit())
            {
                moveDeckInFolder(deck, srcFolder, destinationFolder);
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    @NonNull
    public static Folder getFolderByNameOrNew(long id_parent, String name, FlashcardsHelper flashcardsHelper)
    {
        SQLiteDatabase db = flashcardsHelper.getDatabase();
        Cursor cursor = db.query(
                "folders",
                new String[] {"_id"},
                "parent_id=? and name=?",
                new String[] {String.valueOf(id_parent), name},
                null, null, null);
        Folder folder;
        if (cursor.moveToNext())
        {
            folder = new Folder(flashcardsHelper, cursor.getLong(0));
        }
        else
        {
            folder = new Folder(flashcardsHelper);
            folder.setParent_id(id_parent);
            folder.setName(name);
            folder.saveToDatabase();
        }
        cursor.close();
        return folder;
    }

    public boolean moveFolder(Folder root, Folder srcFolder, Folder destinationFolder)
    {
        boolean result = moveOwnDecks(srcFolder, destinationFolder);

        SQLiteDatabase db = flashcardsHelper.getDatabase();
        Cursor cursor = db.query(
                "folders",
                new String[] {"_id"},
                "parent_id=" + this.getId(),
                null, null, null, null);

        while (cursor.moveToNext())
        {
            Folder child = new Folder(flashcardsHelper, cursor.getLong(0));
            Folder destiny = getFolderByNameOrNew(srcFolder.getId(), child.getName(), flashcardsHelper);
            if (result)
            {
                result = child.moveFolder(root, destiny, destinationFolder);
            }
            else
            {
                // we should try
                child.moveFolder(root, destiny, destinationFolder);
            }
        }
        cursor.close();
        // if no decks left in current folder
        if (result)
        {
            ArrayList<Long> foreignDecks = getForeignDecks(root.getSharingInfo(), this.getId());
            if (foreignDecks.isEmpty())
            {
                flashcardsHelper.deleteFolder(this.getId(), true);
            }
            else
            {
                result = false;
            }
        }

        return result;
    }
}
