/*
 * Holds one user's row in the SQLite "users" table and reads or writes it by _id. The constructor
 * loads the row with that id and, if none exists, inserts one at once, while hasUser checks for a
 * row without creating anything. saveToDatabase chooses update or insert, and both fill values
 * through valuesPut, which leaves out string fields still null and numeric fields still at -1, so
 * an update keeps the stored values of those columns. ROLE_TO_STATE maps each role constant to a
 * short status text.
 */
package com.lorvavo.flashcards.pojos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorvavo.flashcards.database.FlashcardsHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * User POJO
 *
 */
public class User  {
	
    public static final String LOG_TAG = User.class.getName();

    
    public static final String ROLE_OWNER = "Owner";
    public static final String ROLE_PENDING = "Pending";
    public static final String ROLE_WRITER = "Writer";
    public static final String ROLE_READER = "Reader";
    public static final String ROLE_LEFT = "Left";
    public static final String ROLE_REJECTED = "Rejected";
    public static final String ROLE_REMOVED = "Removed";

	/**
	 * Wrapped as unmodifiable, so any put on it throws; Map.get returns null for a role not listed
	 * here.
	 */
	public static final Map<String,String> ROLE_TO_STATE;
	static {
	    Map<String,String> aMap = new HashMap<String,String>();
	    aMap.put(ROLE_PENDING,  "invitation sent");
	    aMap.put(User.ROLE_WRITER, "invitation accepted");
	    aMap.put(User.ROLE_REJECTED, "invitation rejected" );
	    aMap.put(User.ROLE_LEFT, "left group" );
	    aMap.put(User.ROLE_REMOVED, "");
	    aMap.put(User.ROLE_READER, "entered group");
	    aMap.put(User.ROLE_OWNER, ROLE_OWNER);
	    ROLE_TO_STATE = Collections.unmodifiableMap(aMap);
	}
	
    protected FlashcardsHelper flashcardsHelper;
    private long ID;
    private String fb_id = null;
    private String name = null;
    private String access_token = null;
    private long totalSize = -1;
    private long sizeLimit = -1;
    private long quotaExpires = -1;
    private String product_id = "";
    private String pictureURL = null;

    /**
     * Constructing a User can write to the database: a missing row is inserted immediately.
     */
    public User (FlashcardsHelper flashcardsHelper, long ID)
    {
        this.flashcardsHelper = flashcardsHelper;
        this.ID = ID;

        SQLiteDatabase db = flashcardsHelper.getDatabase();
        Cursor cursor = null;

        String whereClause = "_id=" + this.ID;

        try {
            cursor = db.query("users",
                    new String[]{"_id", "name", "fb_id", "access_token", "size_limit", "total_size", "quota_expires", "role_ts", "role", "pictureURL", "product_id"},
                    whereClause,
                    null,
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                loadFields(cursor);
            } else {
            	// With a positive ID the new row keeps that key; otherwise no _id is given and ID
            	// becomes the row id SQLite assigns.
            	saveToDatabase();
            }
        } catch (Exception e){
            e.printStackTrace();
            if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
        }
        if(cursor!= null) cursor.close();

    }

    
    /**
     * Read-only counterpart of the constructor, for checking an id without the insert it causes.
     */
    public static boolean hasUser (FlashcardsHelper flashcardsHelper, long ID)
    {
    	
    	boolean hasUser = false;
    	
        SQLiteDatabase db = flashcardsHelper.getDatabase();
        Cursor cursor = null;

        String whereClause = "_id=" + ID;

        try {
            cursor = db.query("users",
                    new String[]{"_id"},
                    whereClause,
                    null,
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
            	hasUser = true;
            }
        } catch (Exception e){
            e.printStackTrace();
            if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
        }
        if(cursor!= null) cursor.close();
        return hasUser;
    }

        @Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof User)) {
			return false;
		}

		final User object = (User) o;

		if (this.getID() != object.getID())
			return false;

		return true;

	}

	@Override
	public int hashCode() {
		return Long.valueOf(getID()).hashCode();
	}

    public long getID()
    {
        return this.ID;
    }

    public void setID(long newID)
    {
        this.ID = newID;
    }
    
    public void setFb_id(String fb_id) {
		this.fb_id = fb_id;
	}
    
    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public void setSizeLimit(long sizeLimit) {
		this.sizeLimit = sizeLimit;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	
	public long getQuotaExpires() {
		return quotaExpires;
	}

	public void setQuotaExpires(long quotaExpires) {
		this.quotaExpires = quotaExpires;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}
	
	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}

    public boolean saveToDatabase() {

        String[] column = new String[]{"_id"};
        Cursor cursor = null;
        SQLiteDatabase db = flashcardsHelper.getDatabase();

        try {
            cursor = db.query("users",
                    column,
                    "_id=" + ID,
                    null,
                    null,
                    null,
                    null);

            // An ID of 0 or less always leads to insert, even if a row with that id exists.
            if (ID > 0 && cursor.moveToNext()) {
                update(db);
            } else {
                insert(db);
            }
        } catch (Exception e){
            e.printStackTrace();
            if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
        }
        if(cursor!= null) cursor.close();

        return true;

    }

    private void update(SQLiteDatabase db) {

    	ContentValues values = new ContentValues();
    	
		values.put("_id", ID);
    	
    	valuesPut(values);

        db.update("users",
                values,
                "_id=" + ID,
                null);

    }

    private void insert(SQLiteDatabase db) {

    	ContentValues values = new ContentValues();

        if (ID > 0) {
        	values.put("_id", ID);
        }
        
        valuesPut(values);

        // The returned row id replaces ID; SQLiteDatabase.insert returns -1 on failure, so ID is
        // -1 afterwards.
        ID = db.insert("users",
                null,
                values);
    }
    
    private void valuesPut(ContentValues values) {
        if (name != null) values.put("name", name);
        if (fb_id != null)values.put("fb_id", fb_id);
        if (access_token != null)values.put("access_token", access_token);
        if (sizeLimit > -1)values.put("size_limit", sizeLimit);
        if (totalSize > -1)values.put("total_size", totalSize);
        if (quotaExpires > -1)values.put("quota_expires", quotaExpires);
        if (quotaExpires > -1)values.put("product_id", product_id);
        if (pictureURL != null)values.put("pictureURL", pictureURL);
		
	}

    /**
     * The indexes follow the column list queried in the constructor; positions 0, 7 and 8 (_id,
     * role_ts, role) are not read into fields.
     */
    private void loadFields(Cursor cursor) {
        name = cursor.getString(1);
        fb_id = cursor.getString(2);
        access_token = cursor.getString(3);
        sizeLimit = cursor.getLong(4);
        totalSize = cursor.getLong(5);
        quotaExpires = cursor.getLong(6);
        pictureURL = cursor.getString(9);
        product_id = cursor.getString(10);
     }
    
}
