/*
 * Holds one row of the deck_sharing_info table in memory and writes it back. The id constructor
 * fills the fields from the row with that _id; saveToDatabase then updates that row if it exists,
 * or inserts a new one and takes the returned row id. All fields start at 0 and stay 0 when no row
 * is found or the query fails.
 */
package com.lorvavo.flashcards.pojos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.sharing.Sharing;

public class DeckSharingInfo {
    public static final String LOG_TAG = DeckSharingInfo.class.getName();

    private long id = 0;
    private long ownerId = 0;
    private long key = 0;
    private long revision = 0;
    private long size = 0;
    private long sharingState = 0;
    private long groupKey = 0;

    private FlashcardsHelper flashcardsHelper;


    /**
     * Every field starts at 0, so the first saveToDatabase takes the insert path because id is not
     * positive.
     */
    public DeckSharingInfo(FlashcardsHelper helper) {
        this.flashcardsHelper = helper;
    }

    public DeckSharingInfo(FlashcardsHelper helper, long deckSharingInfoId){
        // The id is a long, so concatenating it gives a numeric condition that needs no quoting.
        String where = "_id" + "=" + deckSharingInfoId;
        flashcardsHelper = helper;
        SQLiteDatabase db = helper.getDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query("deck_sharing_info", new String[] {"_id", "owner_id", "key", "revision", "size", "sharing_state", "group_key"}, where, null, null, null, null);
            // When no row matches, every field keeps its value of 0.
            if(cursor.moveToFirst()){
                // Indexes follow the projection order above, from 0 for _id to 6 for group_key.
                id = cursor.getLong(0);
                ownerId = cursor.getLong(1);
                key = cursor.getLong(2);
                revision = cursor.getLong(3);
                size = cursor.getLong(4);
                sharingState = cursor.getLong(5);
                groupKey = cursor.getLong(6);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(e.getMessage() != null)
                Log.e(LOG_TAG, e.getMessage());
        }
        // Placed after the catch so the cursor is released on both the success and failure paths.
        if(cursor != null) cursor.close();
    }

    // the waiting-data bit of the sharing state marks a deck waiting for data
    public boolean isWaitingForData(){return (this.sharingState & Sharing.SHARING_STATE_WAITING_DATA) == Sharing.SHARING_STATE_WAITING_DATA;}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long own_id) {
        this.ownerId = own_id;
    }

    public long getKey() {
        return key;
    }

    public void setKey(long key) {
        this.key = key;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSharingState(){
        return sharingState;
    }

    public void setSharingState(long sharingState){
        this.sharingState = sharingState;
    }

    public long getGroupKey(){
        return this.groupKey;
    }

    public void setGroupKey(long groupKey){
        this.groupKey = groupKey;
    }

    public boolean saveToDatabase() {

        SQLiteDatabase db = flashcardsHelper.getDatabase();
        Cursor cursor = null;
        try {

            String where = "_id" + "=" + id;
            cursor = db.query("deck_sharing_info", new String[] {"_id"}, where, null, null, null, null);
            // An existing row is updated only when id is positive; an id of 0 or less, or no row
            // found, goes to insert.
            if (id > 0 && cursor.moveToNext()){
                update(db);
            } else {
                insert(db);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(e.getMessage() != null)
                Log.e(LOG_TAG, e.getMessage());
        }
        if(cursor != null) cursor.close();
        // Returns true on every path, including when an exception was only logged, so the result
        // does not signal failure.
        return true;
    }

    private void update(SQLiteDatabase db){
        ContentValues values = new ContentValues();
        putValues(values);
        // The where clause uses id, which putValues never writes, so an update cannot move the row
        // to another _id.
        db.update("deck_sharing_info", values, "_id" + "=" + id, null);
    }

    private void insert(SQLiteDatabase db){
        ContentValues values = new ContentValues();
        // The current id is written explicitly as _id, even when it is 0 or has no existing row.
        values.put("_id", id);
        putValues(values);
        long newId = db.insert("deck_sharing_info", null, values);
        // SQLiteDatabase.insert returns the new row id, or -1 on error, and that value becomes id.
        id = newId;
    }

    /**
     * Shared by insert and update so both write the same six columns.
     */
    private void putValues(ContentValues values){
        values.put("key", key);
        values.put("owner_id", ownerId);
        values.put("size", size);
        values.put("revision", revision);
        values.put("sharing_state", sharingState);
        values.put("group_key", groupKey);
    }

}
