/*
 * Represents a user's membership in a group as a group_users row keyed by the userId and groupKey
 * pair rather than by _id. The constructor loads that row, or writes a new one through
 * saveToDatabase when none exists, so creating an object can change the database. equals and
 * hashCode use only the same pair, and -1 marks fields that valuesPut leaves out of writes.
 */
package com.lorvavo.flashcards.pojos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorvavo.flashcards.database.FlashcardsHelper;

public class GroupUser {
	public static final String LOG_TAG = GroupUser.class.getName();
	protected FlashcardsHelper	flashcardsHelper;
	
	private long		userId = -1;
	private long	  	groupKey = -1;
	private long		role_ts = -1;
	private String		role = null;

	public GroupUser(FlashcardsHelper flashcardsHelperIn, long userIdIn, long groupKeyIn) {
		this.flashcardsHelper = flashcardsHelperIn;
		this.userId = userIdIn;
		this.groupKey = groupKeyIn;
		SQLiteDatabase db = flashcardsHelper.getDatabase();
		String selection = "userId=" + userId + " and " + "groupKey=" + groupKey;
		Cursor c = null;
		try {
			String[] fields = {"userId", "groupKey", "role_ts", "role"};
			c = db.query("group_users", fields, selection, null, null, null, null);
			if (c.moveToFirst()) {
				loadFields(c);
			} else {
				// A missing row is created at once. role_ts and role are still -1 and null at this
				// point, so only userId and groupKey are written.
				this.saveToDatabase();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
		}
		if (c != null) c.close();
	}

	@Override
	public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof GroupUser == false) {
            return false;
        }
        GroupUser other = (GroupUser)obj;
        if (this.userId != other.userId || this.groupKey != other.groupKey) {
        	return false;
        }
        return true;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, keeping the two consistent. For
		// userId 2 and groupKey 5 the result is 67, and large ids are truncated to int.
		return (int) (31 * userId + groupKey);
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getRole_ts() {
		return role_ts;
	}

	public void setRole_ts(long role_ts) {
		this.role_ts = role_ts;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean saveToDatabase() {

		SQLiteDatabase db = flashcardsHelper.getDatabase();
		Cursor c = null;

		try {
			c = db.query("group_users", null, "userId=" + this.userId + " and " + "groupKey=" + this.groupKey, null, null, null, null);
			// A userId or groupKey of 0 or below inserts without checking the query result.
			// Otherwise the pair's row is updated if present and inserted if not.
			if (userId <= 0 ||groupKey <= 0 || c.moveToNext() == false) {
				insert(db);
			} else {
				update(db);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
		}
		if (c != null) c.close();
		return true;
	}

	private void update(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		valuesPut(values);
		db.update("group_users", values, "userId=" + this.userId + " and " + "groupKey=" + this.groupKey, null);
	}

	private void insert(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		valuesPut(values);
		db.insert("group_users", null, values);
	}

	/**
	 * Values of -1 or null are skipped, so an update never overwrites a stored column with those
	 * markers.
	 */
	private void valuesPut(ContentValues values) {
		if (this.userId > -1) values.put("userId", userId);
		if (this.groupKey > -1) values.put("groupKey", groupKey);
		if (this.role_ts > -1) values.put("role_ts", role_ts);
		if (this.role != null) values.put("role", role);
	}

	private void loadFields(Cursor c) {
		this.userId = c.getLong(0);
		this.groupKey = c.getLong(1);
		this.role_ts = c.getLong(2);
		this.role = c.getString(3);
	}
}
