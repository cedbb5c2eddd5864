/*
 * Applies one sync delta, a JSON object from the server, to the local SQLite store through
 * FlashcardsHelper and the pojo classes. parseDelta is the entry point. It handles an optional
 * reauthenticate block that saves the signed-in user and sets authUserId, then new groups, group
 * settings, titles, tokens and users, then the per-group deck lists and finally forgotten groups.
 * Deck parsing runs in two passes inside parseGroups: parseDeck fills removedDecks, and those
 * decks are moved or deleted only after every group is read. authUserId is shared state that
 * parseNewGroups copies and parseGroupForget compares, so it must be set by the delta or by
 * setAuthUserId before those steps run.
 */
package com.lorvavo.flashcards.sharing.readers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;
import com.lorvavo.flashcards.pojos.GroupSettings;
import com.lorvavo.flashcards.pojos.GroupUser;
import com.lorvavo.flashcards.pojos.User;
import com.lorvavo.flashcards.sharing.Sharing;
import com.lorvavo.flashcards.sharing.converters.UserConverter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeltaReader {

    public static final String LOG_TAG = DeltaReader.class.getName();
    /**
     * Recreated on every parseGroups call and keyed by server deck key; holds the pending move or
     * delete for each deck, applied only after all groups are parsed.
     */
    private LongSparseArray<RemovedDeck> removedDecks; // <deckKey, RemovedDeck>
    /**
     * Stays 0 until a reauthenticate block is parsed or setAuthUserId is called; at 0,
     * NewGroupsReader leaves each folder's stored auth user unchanged.
     */
    private long authUserId = 0;

    private FlashcardsHelper flashcardsHelper;

    /**
     * The message is logged only when it is non-null, because Log rejects a null message.
     */
    private static void printException(Throwable e){
        e.printStackTrace();
        if(e.getMessage()!=null){
            Log.d(LOG_TAG,e.getMessage());
        }
    }

    public DeltaReader(FlashcardsHelper flashcardsHelper) {
        this.flashcardsHelper = flashcardsHelper;
    }


    /**
     * A JSONException from TitlesReader is logged and not rethrown, so a bad title entry stops the
     * remaining title updates but not the rest of parseDelta.
     */
    private static void parseTitles(JSONObject titles, FlashcardsHelper flashcardsHelper) {

        TitlesReader titlesReader = new TitlesReader(flashcardsHelper);
        try {
            titlesReader.read(titles);
        } catch (JSONException e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

    }

    /**
     * Returns a message naming the first local folder whose sharing row has type "Class", a
     * positive auth user id and the given key, or an empty string when there is none. Folders and
     * sharing rows are joined on the same _id.
     */
    private String alreadyJoined(String groupOfInterest) {
        SQLiteDatabase db = flashcardsHelper.getReadableDatabase();
        String query =
                "SELECT \n" +
                        "folders. name\n" +
                        "FROM \n" +
                        "folders, folder_sharing_info\n" +
                        "WHERE \n" +
                        "folders._id=folder_sharing_info._id\n" +
                        "AND\n" +
                        "folder_sharing_info.auth_user_id>0\n" +
                        "AND\n" +
                        "folder_sharing_info.type=?\n" +
                        "AND \n" +
                        "folder_sharing_info.key=?";
        Cursor folders = db.rawQuery(query,
                new String[]{"Class", groupOfInterest});
        String message = "";
        // Only the first matching row is read; an empty result keeps the empty message, which
        // parseDelta reads as "not joined yet".
        if (folders.moveToFirst()) {
            message = "You already joined to class " + folders.getString(0);
        }
        folders.close();
        return message;
    }

    /**
     * Returns "" after applying the delta, or the already-joined message, in which case nothing
     * else in the delta is applied. JSONExceptions from the section lookups here and from
     * parseGroups reach the caller, while the token, user, settings, title and new-group helpers
     * log their own.
     */
    public String parseDelta(JSONObject delta, long subscription_expires, String strPurchaseSubscripVO) throws JSONException {
        // An empty delta skips all parsing but still makes the same createClassAttachedGroups call
        // that a non-empty delta makes further down.
        if (delta.length() == 0) {
            flashcardsHelper.createClassAttachedGroups();
            return "";
        }
        if (delta.has("reauthenticate")) {
            JSONObject reauthenticate = delta.getJSONObject("reauthenticate");
            // A missing groupOfInterest becomes "", which alreadyJoined then looks up as a key and
            // which stops addGroupUser from being called below.
            String groupOfInterest = reauthenticate.optString("groupOfInterest", "");
            String message = alreadyJoined(groupOfInterest);
            if (!message.isEmpty()) {
                return message;
            } else {
                User user = new UserConverter(flashcardsHelper).json2user(reauthenticate);
                // The caller's subscription expiry and product id are stored on the user before it
                // is saved, and calculateQuotaExpires runs only after that save.
                user.setQuotaExpires(subscription_expires);
                user.setProduct_id(strPurchaseSubscripVO);
                user.saveToDatabase();
                // Set before parseNewGroups reads it, so groups arriving in the same delta get
                // this user as their auth user.
                authUserId = user.getID();
                if (!groupOfInterest.isEmpty()) {
                    addGroupUser(String.valueOf(authUserId), groupOfInterest);
                }
                flashcardsHelper.calculateQuotaExpires();
            }
        }
        if (delta.has("NewGroups")) {
            JSONArray NewGroups = delta.getJSONArray("NewGroups");
            parseNewGroups(NewGroups, authUserId);

        }
        if(delta.has("Settings")){
            JSONObject settings = delta.getJSONObject("Settings");
            parseGroupSettings(settings);
        }
        if (delta.has("Titles")) {
            parseTitles(delta.getJSONObject("Titles"), flashcardsHelper);
        }
        // Tokens and Users are parsed on every non-empty delta; each helper checks for its own
        // key.
        parseTokens(delta);
        parseUsers(delta);
        // Runs after settings, titles, tokens and users are stored and before the group deck lists
        // are read.
        flashcardsHelper.createClassAttachedGroups();
        if (delta.has("groups")) {
            parseGroups(delta.getJSONObject("groups"));

        }
        // Forgetting runs last, so a group that gets decks and is forgotten in the same delta
        // still ends up left or unshared.
        if (delta.has("groupsForget")) {
            JSONArray groupsForget = delta.getJSONArray("groupsForget");
            parseGroupForget(groupsForget);
        }
        return "";
    }

    /**
     * Each key in Tokens is a folder sharing key read as a long. link_at and key_at are
     * overwritten only when present, so an entry that carries one of them keeps the stored value
     * of the other. A JSONException ends the loop but keeps the entries already saved.
     */
    private void parseTokens(JSONObject delta) {
        if (delta.has("Tokens")) {
            try {
                JSONObject Tokens = delta.getJSONObject("Tokens");
                JSONArray names = Tokens.names();
                for(int i=0;names != null && i<names.length();i++){
                    String key = names.getString(i);
                    JSONObject tokenJson = Tokens.getJSONObject(key);
                    FolderSharingInfo sharingInfo = FolderSharingInfo.byKey(flashcardsHelper, Long.parseLong(key));
                    if(tokenJson.has("link_at")){
                        sharingInfo.setLink_at(tokenJson.getString("link_at"));
                    }
                    if(tokenJson.has("key_at")){
                        sharingInfo.setKey_at(tokenJson.getString("key_at"));
                    }
                    sharingInfo.saveToDatabase();
                }
            } catch (JSONException e) {
                printException(e);
            }
        }
    }

    /**
     * Users maps each group key to an array of user objects. An entry with a userID updates that
     * user with whichever of name, picture URL and Facebook id are present, then updates the
     * user's membership in that group with role and role_ts if present. Entries without a userID
     * are skipped.
     */
    private void parseUsers(JSONObject delta) {
        if (delta.has("Users")) {
            try {
                JSONObject users = delta.getJSONObject("Users");
                JSONArray groups = users.names();
                for (int i = 0; groups != null && i < groups.length(); i++) {
                    String groupKey = groups.getString(i);
                    JSONArray groupJSON = users.getJSONArray(groupKey);
                    for (int j = 0; j < groupJSON.length(); j++) {
                        JSONObject userJson = groupJSON.getJSONObject(j);
                        if(userJson.has("userID")) {
                            long userID = userJson.getLong("userID");
                            User user = new User(flashcardsHelper, userID);
                            if(userJson.has("userName")) {
                                user.setName(userJson.getString("userName"));
                            }
                            if(userJson.has("pictureURL")) {
                                user.setPictureURL(userJson.getString("pictureURL"));
                            }
                            if(userJson.has("userFBID")) {
                                user.setFb_id(userJson.getString("userFBID"));
                            }
                            user.saveToDatabase();
                            GroupUser groupUser = new GroupUser(flashcardsHelper, userID, Long.parseLong(groupKey));
                            if(userJson.has("role_ts")) {
                                long role_ts = userJson.getLong("role_ts");
                                groupUser.setRole_ts(role_ts);
                            }
                            if(userJson.has("role")) {
                                String role = userJson.getString("role");
                                groupUser.setRole(role);
                            }
                            groupUser.saveToDatabase();
                        }
                    }
                }
            } catch (JSONException e) {
                printException(e);
            }
        }
    }

    /**
     * Inserts a group_users row only when no row with this groupKey and userId exists, so repeated
     * reauthentication adds no duplicate membership. Errors are logged, and the cursor is closed
     * afterwards whether or not the query failed.
     */
    private void addGroupUser(String userID, String groupKey) {
        Cursor query = null;
        try {
            query = this.flashcardsHelper.getDatabase().query("group_users", null, "groupKey=? and userId=?",
                    new String[]{groupKey, userID}, null, null, null);
            if (!query.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("groupKey", groupKey);
                values.put("userId", userID);
                this.flashcardsHelper.getDatabase().insert("group_users", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        if (query != null) {
            query.close();
        }
    }

    private void parseNewGroups(JSONArray NewGroups, long auth_user_id) {
        NewGroupsReader newGroupsReader = new NewGroupsReader(flashcardsHelper);
        try {
            newGroupsReader.read(NewGroups, auth_user_id);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Settings maps group keys to objects. Each value is read with getString and parsed again, so
     * a value given either as an object or as a JSON string works. Only entries with "pck" are
     * applied, and a missing stid becomes 0.
     */
    private void parseGroupSettings(JSONObject settings) {
        try {
            JSONArray groupKeys = settings.names();
            for(int i=0;groupKeys != null && i<groupKeys.length();i++){
                String groupKey = groupKeys.getString(i);
                JSONObject group = new JSONObject(settings.getString(groupKey));
                if(group.has("pck")){
                    createGroupSettings(Long.valueOf(groupKey), group.optLong("pck",0), group.optLong("stid",0));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Finds the parent class folder by key pck, or creates one, and finds or creates the attached
     * folder for groupKey. It places the attached folder under the parent, copies the parent's
     * owner onto it and writes a group_settings row keyed by the attached folder's id. Example:
     * groupKey 7 and pck 3 with a parent owned by the logged-in user put folder 7 under the stub
     * that getAttachedStub returns for the parent; with any other owner, it goes directly under
     * the parent.
     */
    private void createGroupSettings(long groupKey, long pck, long stid) {
        Folder parentFolder = Folder.getFolderByKey(pck, flashcardsHelper);
        if (parentFolder == null) {
            parentFolder = createParentClassAttached(pck);
        }
        Folder attachedFolder = Folder.getFolderByKey(groupKey, flashcardsHelper);
        if (attachedFolder == null) {
            attachedFolder = new Folder(flashcardsHelper);
            attachedFolder.setName(FlashcardsHelper.getAppContext().getString(R.string.ClassAttachedGroup));
            // Saved here so the new folder has an id before its parent is set and its key is
            // written below.
            attachedFolder.saveToDatabase();

        }
        if (parentFolder.getSharingInfo().getOwnerId() == flashcardsHelper.getLogInID()) {
            Folder stub = Folder.getAttachedStub(flashcardsHelper, parentFolder.getId());
            long attachedStubId = stub.getId();
            attachedFolder.setParent_id(attachedStubId);
        }else {
            attachedFolder.setParent_id(parentFolder.getId());
        }
        attachedFolder.saveToDatabase();
        FolderSharingInfo sharingInfo = attachedFolder.getSharingInfo();
        sharingInfo.setKey(groupKey);
        sharingInfo.setOwnerId(parentFolder.getSharingInfo().getOwnerId());
        sharingInfo.saveToDatabase();

        GroupSettings groupSettings = new GroupSettings(flashcardsHelper);
        groupSettings.setId(attachedFolder.getId());
        groupSettings.setKey(groupKey);
        groupSettings.setStid(stid);
        // pck is taken from the parent's sharing key, which for a parent created here is the pck
        // passed in.
        groupSettings.setPck(parentFolder.getSharingInfo().getKey());
        groupSettings.saveToDatabase();

        // Must run after the new settings row is saved, because the new row's folder id is where
        // the older rows' content is merged.
        checkNotSharedAttachedGroups(groupSettings);
    }

    /**
     * For each group_settings row with the same stid and pck but key 0, moves that folder's decks
     * and child folders under the new attached folder and then deletes the old folder. The moves
     * run first, so the old folder has no decks or child folders left when deleteFolder is called.
     */
    private void checkNotSharedAttachedGroups(GroupSettings groupSettings) {
        SQLiteDatabase db = flashcardsHelper.getReadableDatabase();
        Cursor groups = db.query("group_settings", new String[]{"_id"}, "stid=? and pck=? and key=?",
                new String[]{String.valueOf(groupSettings.getStid()), String.valueOf(groupSettings.getPck()), "0"}, null, null, null);
        while (groups.moveToNext()) {
            long old_folder_id = groups.getLong(0);
            long new_folder_id = groupSettings.getId();
            mergeDecks(old_folder_id, new_folder_id);
            mergeFolders(old_folder_id, new_folder_id);
            flashcardsHelper.deleteFolder(old_folder_id, false);
        }
        groups.close();

    }

    /**
     * Re-parents every folder directly under old_parent_id, without looking at names, so two
     * folders with the same name can end up side by side.
     */
    private void mergeFolders(long old_parent_id, long new_parent_id) {
        SQLiteDatabase db = flashcardsHelper.getReadableDatabase();
        String query = "update folders set parent_id=" + new_parent_id + " where parent_id=" + old_parent_id;
        db.execSQL(query);
    }

    private void mergeDecks(long old_folder_id, long new_folder_id) {
        SQLiteDatabase db = flashcardsHelper.getReadableDatabase();
        String query = "update decks set folder_id=" + new_folder_id + " where folder_id=" + old_folder_id;
        db.execSQL(query);
    }

    /**
     * The folder is saved before its sharing info is filled, so it has an id first; the sharing
     * row gets the given key and type "Class", and the folder is left unnamed.
     */
    @NonNull
    private Folder createParentClassAttached(long groupKey) {
        Folder parent = new Folder(flashcardsHelper);
        parent.saveToDatabase();
        FolderSharingInfo sharingInfo = parent.getSharingInfo();
        sharingInfo.setKey(groupKey);
        sharingInfo.setType("Class");
        sharingInfo.saveToDatabase();
        return parent;
    }

    /**
     * For each forgotten key with a stored folder (id > 0), a class that the current auth user
     * joined but does not own is left through leaveClass; every other stored folder is unshared
     * after the loop. Example: type Class, owner 5, auth user 9 and authUserId 9 lead to
     * leaveClass; the same folder with owner 9 is unshared.
     */
    private void parseGroupForget(JSONArray groupForget) {
        ArrayList<Folder> removedGroups = new ArrayList<>();
        for (int i = 0; i < groupForget.length(); i++) {
            Folder folderByGroupKey = flashcardsHelper.getFolderByGroupKey(groupForget.optLong(i));
            if (folderByGroupKey.getId() > 0) {
                FolderSharingInfo sharingInfo = folderByGroupKey.getSharingInfo();
                if ("Class".equals(sharingInfo.getType()) && sharingInfo.getAuthUserId() != sharingInfo.getOwnerId() && authUserId == sharingInfo.getAuthUserId()) {
                    flashcardsHelper.leaveClass(sharingInfo, folderByGroupKey);
                } else {
                    removedGroups.add(folderByGroupKey);
                }
            }
        }
        for (Folder deleteFolder : removedGroups) {
            flashcardsHelper.unShare(deleteFolder.getId());
        }
    }


    /**
     * Pass one walks each group key: it upserts deck owners, deletes or conflicts decks marked
     * removed, creates or updates the other decks under their path folders, and then stores the
     * group's revisions. Pass two applies the moves and deletions that parseDeck recorded in
     * removedDecks.
     */
    private void parseGroups(JSONObject groups) throws JSONException {
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "parseGroups : \n " + groups.toString());
        }
        removedDecks = new LongSparseArray<>();
        JSONArray groupsID = groups.names();
        //parse folders
        for (int i = 0; groupsID != null && i < groupsID.length(); i++) {
            String folder_key = groupsID.optString(i);
            JSONObject group = groups.getJSONObject(folder_key);
            Folder folder = flashcardsHelper.getFolderByGroupKey(Long.valueOf(folder_key));
            FolderSharingInfo folderSharingInfo = folder.getSharingInfo();
            // Saved before folder.getId() is read as the parent of this group's decks.
            folder.saveToDatabase();
            if (group.has("decks")) {
                JSONArray decks = group.getJSONArray("decks");
                for (int k = 0; k < decks.length(); k++) {
                    long parent_id = folder.getId();
                    JSONObject json_deck = decks.optJSONObject(k);
                    long ownerID = json_deck.optLong("userID");
                    // Only a positive owner id is upserted, and the name is written only when it
                    // is non-empty.
                    if (ownerID > 0) {
                        User user = new User(flashcardsHelper, ownerID);
                        if (json_deck.has("userName")) {
                            String userName = json_deck.optString("userName");
                            if (userName.length() > 0) {
                                user.setName(userName);

                                user.saveToDatabase();
                            }
                        }
                    }
                    long deck_key = json_deck.optLong("deckKey");
                    long removedRev = json_deck.optLong("removedRev");
                    // A removal is applied only when the local deck belongs to this group. A local
                    // revision newer than the removal keeps the deck as a detached conflicted
                    // copy. Example: local 12 and removedRev 10 give a conflict, while local 10
                    // deletes the deck.
                    if (removedRev > 0) {
                        Deck deckByKey = Deck.getDeckByKey(deck_key, flashcardsHelper);
                        if (deckByKey != null && deckByKey.getGroupKey() == folderSharingInfo.getKey()) {

                            if (deckByKey.getRevision() > removedRev) {
                                setConflictedDeck(deckByKey);
                            }else {
                                deckByKey.delete(false);
                            }

                        }
                    } else {
                        // path is a JSON array held as a string: every entry but the last is a
                        // folder name and the last is the deck title. Example:
                        // ["Lang","Verbs","Set 1"] gives folders Lang/Verbs under the group folder
                        // and the title "Set 1". A missing path gives "", which JSONArray rejects,
                        // so the exception leaves parseGroups.
                        JSONArray pathJSON = new JSONArray(json_deck.optString("path"));
                        long deckParentID = parsePath(parent_id, pathJSON);
                        String title = pathJSON.optString(pathJSON.length() - 1);
                        parseDeck(Long.valueOf(folder_key), deckParentID, json_deck, ownerID, deck_key, title);
                    }
                }
            }
            // Written after the decks are read; a missing revision is stored as 0.
            folderSharingInfo.setUsersRevision(group.optLong("usersRevision"));
            folderSharingInfo.setDecksRevision(group.optLong("decksRevision"));
            folderSharingInfo.saveToDatabase();
        }

        //delete or move decks
        for (int i = 0; i < removedDecks.size(); i++) {
            RemovedDeck removedDeck = removedDecks.valueAt(i);
            Deck deckByKey = Deck.getDeckByKey(removedDeck.deckKey, flashcardsHelper);
            if (deckByKey == null) {
                continue;
            }
            // Moving needs both a new parent and a new group key, and only the movedRev branch of
            // parseDeck sets them. Any other record deletes the deck.
            if (removedDeck.getNewParentId() > 0 && removedDeck.getNewGroupKey() > 0) {
                deckByKey.setFolderId(removedDeck.getNewParentId());
                deckByKey.setGroupKey(removedDeck.getNewGroupKey());
                // A recorded revision of 0 keeps the deck's local revision.
                if (removedDeck.getRevision() > 0) {
                    deckByKey.setRevision(removedDeck.getRevision());
                }
                // moved state flags
                deckByKey.setSharingState(8200L);
                deckByKey.saveToDatabase(FlashcardsHelper.getAppContext());
            } else {
                deckByKey.delete(false);
            }
        }

    }


    // Walks all path entries except the last one (the deck title), finding or creating each folder
    private long parsePath(long parent_id, JSONArray pathJSON) throws JSONException {
        // With a path of length 1 or less the loop body never runs and the group folder itself is
        // returned. A lookup matches name, parent and type 0. On an error the last good parent_id
        // is kept, so the following names nest under it.
        for (int i = 0; pathJSON.length() > 1 && i < pathJSON.length() - 1; i++) {
            String name = pathJSON.optString(i);
            Cursor folders = null;
            try {
                SQLiteDatabase db = flashcardsHelper.getDatabase();
                folders = db.query("folders", new String[]{"_id"}, "name = ? and ? = parent_id and type=?",
                        new String[]{name, String.valueOf(parent_id), String.valueOf(0L)}, null, null, null, null);
                if (folders.moveToNext()) {
                    long folderID = folders.getLong(0);
                    Folder folder = new Folder(flashcardsHelper, folderID);
                    parent_id = folder.getId();
                } else {
                    Folder folder = new Folder(0, parent_id, flashcardsHelper);
                    folder.setName(name);
                    folder.saveToDatabase();
                    parent_id = folder.getId();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
            if (folders != null) {
                folders.close();
            }
        }
        return parent_id;
    }


    /**
     * Finds the local deck by key, or gets one through getDeckByGroupKeyOrNew and marks it with
     * state 1. Returns early when the local revision already equals the server one, which also
     * leaves removedDecks untouched. Example: local 5, server 5 returns; local 5, server 7 goes
     * on.
     */
    private void parseDeck(long folder_key, long parentID, JSONObject json_deck, long ownerID, long deck_key, String title) throws JSONException {
        Deck deckByKey = Deck.getDeckByKey(deck_key, flashcardsHelper);
        if (deckByKey == null) {
            deckByKey = Deck.getDeckByGroupKeyOrNew(deck_key, parentID, flashcardsHelper);
            deckByKey.setSharingState(1L);
        }
        long revision = json_deck.optLong("revision");
        if(deckByKey.getRevision() == revision){
            return;
        }
        // a deck whose local changes are not sent yet is in conflict
        if (Sharing.SHARING_STATE_CONTENT_UPDATED == (deckByKey.getSharingState() & Sharing.SHARING_STATE_CONTENT_UPDATED)) {
            setConflictedDeck(deckByKey);
            // The conflicted original keeps its row with key 0, and a fresh deck with this key is
            // saved under parentID to take the server's data.
            deckByKey = new Deck(deck_key, parentID, flashcardsHelper);
            deckByKey.saveToDatabase(FlashcardsHelper.getAppContext());

        }
        if (json_deck.has("cardsNumber")) {
            long cardsNumber = json_deck.optLong("cardsNumber");
            deckByKey.setCardsCount(cardsNumber);
        }
        RemovedDeck rDeck = null;
        // An existing record for this key is reused, so move and removal data for one deck end up
        // in a single entry.
        if (removedDecks.indexOfKey(deck_key) > -1) {
            rDeck = removedDecks.get(deck_key);
        }
        // waiting-for-data flag
        deckByKey.setSharingState(deckByKey.getSharingState() | Sharing.SHARING_STATE_WAITING_DATA);
        // A positive movedRev records the deck's new group and parent, the old group from
        // movedGrp, and the server revision when it is positive.
        if (json_deck.optLong("movedRev") > 0) {
            if (rDeck == null) {
                rDeck = new RemovedDeck();
                rDeck.setDeckKey(deck_key);
            }
            rDeck.setNewGroupKey(folder_key);
            rDeck.setNewParentId(parentID);
            rDeck.setOldGroupKey(json_deck.optLong("movedGrp", 0));
            if (revision > 0) {
                rDeck.setRevision(revision);
            }
        }

        if (json_deck.optLong("removedRev") > 0) {
            if (rDeck == null) {
                rDeck = new RemovedDeck();
                rDeck.setDeckKey(deck_key);
            }
            rDeck.setOldGroupKey(folder_key);
        } else {
            // Fields are written only when the server revision is newer. Example: local 4 and
            // server 6 update the deck, while local 8 and server 6 leave it unchanged. getLong on
            // "revision" and "size" throws when either key is missing.
            if (deckByKey.getRevision() < json_deck.getLong("revision")) {
                if (deckByKey.getFolderId() != parentID) {
                    deckByKey.setFolderId(parentID);
                }
                deckByKey.setTitle(title);
                deckByKey.setOwnerId(ownerID);
                deckByKey.setRevision(json_deck.getLong("revision"));
                deckByKey.setSize(json_deck.getLong("size"));
                deckByKey.setGroupKey(folder_key);
                deckByKey.saveToDatabase(FlashcardsHelper.getAppContext());
            }
        }
        if (rDeck != null) {
            removedDecks.put(deck_key, rDeck);
        }
    }

    /**
     * Detaches the deck from the server. Its key and revision become 0, its state becomes exactly
     * the content-updated flag with all other flags cleared, its title gets the conflicted suffix,
     * and its media rows lose their url.
     */
    private void setConflictedDeck(Deck deckByKey) {
        deckByKey.setKey(0L);
        deckByKey.setRevision(0L);
        deckByKey.setSharingState(Sharing.SHARING_STATE_CONTENT_UPDATED);
        Context appContext = FlashcardsHelper.getAppContext();
        deckByKey.setTitle(deckByKey.getTitle() + appContext.getString(R.string.conflicted));
        deckByKey.saveToDatabase(appContext);
        flashcardsHelper.getDatabase().execSQL("update media set url = null where deck_id = " + deckByKey.getId());
    }


    /**
     * Supplies the auth user when the delta has no reauthenticate block; it takes effect on new
     * groups and forgotten groups only if called before parseDelta.
     */
    public void setAuthUserId(long authUserId) {


        this.authUserId = authUserId;
    }

    /**
     * Pending relocation or deletion of one deck, keyed in removedDecks by deckKey. Positive
     * newGroupKey and newParentId mean move, anything else means delete, and a revision of 0 keeps
     * the local revision.
     */
    class RemovedDeck {
        long deckKey = 0;
        long oldGroupKey = 0;
        long newGroupKey = 0;
        long newParentId = 0;
        long revision = 0;

        void setDeckKey(long deckKey) {
            this.deckKey = deckKey;
        }

        void setOldGroupKey(long oldGroupKey) {
            this.oldGroupKey = oldGroupKey;
        }

        long getNewGroupKey() {
            return newGroupKey;
        }

        void setNewGroupKey(long newGroupKey) {
            this.newGroupKey = newGroupKey;
        }

        long getNewParentId() {
            return newParentId;
        }

        void setNewParentId(long newParentId) {
            this.newParentId = newParentId;
        }

        long getRevision() {
            return revision;
        }

        void setRevision(long revision) {
            this.revision = revision;
        }

    }

}
