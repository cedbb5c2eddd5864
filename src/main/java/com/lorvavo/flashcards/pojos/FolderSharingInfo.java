/*
 * Maps one row of the folder_sharing_info table to an object and back. The two-argument
 * constructor loads a row by _id. The static byKey and byId lookups call that constructor once
 * they have found a matching _id, so every loaded object is filled by readFields. saveToDatabase
 * picks insert or update by checking for an existing _id row, and both paths build their columns
 * through putValues. Every method uses the database from the FlashcardsHelper given at
 * construction, and exceptions are logged rather than thrown.
 */
package com.lorvavo.flashcards.pojos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorvavo.flashcards.database.FlashcardsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderSharingInfo {
	static final public String LOG_TAG = FolderSharingInfo.class.getName();

	private long id = 0;
	private long ownerId = 0;
	private long key = 0;
	private String type = null;
	private long usersRevision = 0;
	
	private long decksRevision = 0;
	private long authUserId = 0;
	private String link_at = null;
	private String key_at = null;
	/**
	 * Starts as an empty object so putValues can serialize it even when no row was loaded or the
	 * stored text failed to parse.
	 */
	private JSONObject deletedDecks = new JSONObject();
	
	private FlashcardsHelper flashcardsHelper = null;

	public FolderSharingInfo(FlashcardsHelper flashcardsHelperIn) {
		this.flashcardsHelper = flashcardsHelperIn;
	}

	/**
	 * If no row matches, every field keeps its default, including id 0, so a later saveToDatabase
	 * takes the insert branch.
	 */
	public FolderSharingInfo(FlashcardsHelper flashcardsHelperIn, long id) {
	String selection = "_id=" + id;
	this.flashcardsHelper = flashcardsHelperIn;
	SQLiteDatabase db = flashcardsHelper.getDatabase();
	Cursor c = null;
	try {
		// This order fixes the column indexes readFields uses, so changing one means changing
		// both; note that decksRevision comes before usersRevision here.
		String[] fields = { "_id", "owner_id", "key", "type", "decksRevision", "usersRevision", "auth_user_id", "link_at", "key_at", "deleted_decks" };
		c = db.query("folder_sharing_info", fields, selection, null, null, null, null);
		if (c.moveToFirst()) {
			readFields(c);
		} 
	} catch (Exception ex) {
		ex.printStackTrace();
		if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
	}
	// Closed after the catch so the cursor is released whether the query succeeded or threw an
	// Exception.
	if (c != null) c.close();
}
	
	private void readFields(Cursor c) {
		id = c.getLong(0);
		ownerId = c.getLong(1);
		key = c.getLong(2);
		type = c.getString(3);
		decksRevision = c.getLong(4);
		usersRevision = c.getLong(5);
		authUserId = c.getLong(6);
		link_at = c.getString(7);
		key_at = c.getString(8);
		// If the stored text is not valid JSON, deletedDecks keeps its previous value, which is
		// the empty object for a fresh instance.
		try {
			deletedDecks = new JSONObject( c.getString(9) );
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no row has the given key or the query throws, and uses only the first row
	 * when several match. The query yields only the _id, and the constructor then runs a second
	 * query to load the full row.
	 */
	public static FolderSharingInfo byKey(FlashcardsHelper flashcardsHelper, long key) {
		FolderSharingInfo rval = null;
		SQLiteDatabase db = flashcardsHelper.getDatabase();
		String selection = "key=" + key;
		Cursor c = null;
		try {
			String[] fields = {"_id"};
			c = db.query("folder_sharing_info", fields, selection, null, null, null, null);
			if (c.moveToFirst()) {
				rval = new FolderSharingInfo(flashcardsHelper, c.getLong(0));
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
		}
		if (c != null) c.close();
		return rval;
	}

	/**
	 * Looks up the _id first so that a missing row gives null, whereas the constructor alone would
	 * return an object with default fields.
	 */
	public static FolderSharingInfo byId(FlashcardsHelper flashcardsHelper, long id) {
		FolderSharingInfo rval = null;
		SQLiteDatabase db = flashcardsHelper.getDatabase();
		String selection = "_id=" + id;
		Cursor c = null;
		try {
			String[] fields = {"_id"};
			c = db.query("folder_sharing_info", fields, selection, null, null, null, null);
			if (c.moveToFirst()) {
				rval = new FolderSharingInfo(flashcardsHelper, c.getLong(0));
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
		}
		if (c != null) c.close();
		return rval;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public long getKey() {
		return key;
	}

	public void setKey(long key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getUsersRevision() {
		return usersRevision;
	}

	public void setUsersRevision(long usersRevision) {
		this.usersRevision = usersRevision;
	}

	public long getDecksRevision() {
		return decksRevision;
	}

	public void setDecksRevision(long decksRevision) {
		this.decksRevision = decksRevision;
	}

	public long getAuthUserId() {
		return authUserId;
	}

	public void setAuthUserId(long authUserId) {
		this.authUserId = authUserId;
	}

	public String getLink_at() {
		return link_at;
	}

	public void setLink_at(String link_at) {
		this.link_at = link_at;
	}

	public String getKey_at() {
		return key_at;
	}

	public void setKey_at(String key_at) {
		this.key_at = key_at;
	}

	public JSONObject getDeletedDecks() {
		return deletedDecks;
	}

	public void setDeletedDecks(JSONObject deletedDecks) {
		this.deletedDecks = deletedDecks;
	}

	public boolean saveToDatabase() {
		String[] fields = { "_id" };
		  SQLiteDatabase db = flashcardsHelper.getDatabase();
		  Cursor c = null;

		  try {
		   c = db.query("folder_sharing_info", fields, "_id=" + this.id, null, null, null, null);
		   // An id of 0 or below takes the insert branch whatever the query found. For example, id
		   // 7 with an existing row updates that row, while id 7 with no row inserts a new row
		   // carrying _id 7.
		   if (id <= 0 || c.moveToNext() == false) {
			   insert(db);
		   } else {
			   update(db);
		   }
		  } catch (Exception ex) {
		   ex.printStackTrace();
		   if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
		  }
		  if (c != null) c.close();
		  // The result is true in every case, including after a logged exception.
		  return true;
	}

	private void update(SQLiteDatabase db) {
		  ContentValues values = new ContentValues();
		  this.putValues(values);
		  db.update("folder_sharing_info", values, "_id=" + this.id, null);
		}
	
	private void insert(SQLiteDatabase db) {
		  ContentValues values = new ContentValues();
		  this.putValues(values);
		  db.insert("folder_sharing_info", null, values);
		}

	private void putValues(ContentValues values) {
		  values.put("_id", this.id);
		  values.put("key", this.key);
		  values.put("owner_id", this.ownerId);
		  values.put("type", this.type);
		  values.put("decksRevision", this.decksRevision);
		  values.put("usersRevision", this.usersRevision);
		  values.put("auth_user_id", this.authUserId);
		  values.put("link_at", this.link_at);
		  values.put("key_at", this.key_at);
		  // Stored as JSON text, which readFields parses back into a JSONObject.
		  values.put("deleted_decks", this.deletedDecks.toString());
		}
}
