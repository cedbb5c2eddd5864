/*
 * Owns the app's single SQLite database and most of the logic built on it. That covers schema
 * creation and step-by-step upgrades, preferences kept in a table, paid-status checks from server
 * quotas and billing subscriptions, the folder tree with its shared and class-attached groups,
 * deck import from JSON, and the dialogs and intents that start these actions. One instance, held
 * in mInstance, and the static database handle are shared by every caller. The constructor opens
 * the database first, which may run onCreate or onUpgrade, then loads preferences, zeroes quotas
 * of unused users and computes the quota expiry. Folder and deck methods read and write through
 * that handle and reload the cached folder list mFolders after changes. Billing state flows from
 * the bound billing service into inAppProducts, the subscriptions table and inAppSubs, and
 * getPaidVersionStatus reads it back.
 */
package com.lorvavo.flashcards.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.DeckEditActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.BillingUnavailableException;
import com.lorvavo.flashcards.billing.InAppProduct;
import com.lorvavo.flashcards.billing.InAppPurchase;
import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.billing.ServerLicense;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;
import com.lorvavo.flashcards.pojos.GroupSettings;
import com.lorvavo.flashcards.pojos.Media;
import com.lorvavo.flashcards.pojos.User;
import com.lorvavo.flashcards.preferences.MainFragment;
import com.lorvavo.flashcards.preferences.PreferencesActivity;
import com.lorvavo.flashcards.quizlet.ImportActivity;
import com.lorvavo.flashcards.sharing.Sharing;
import com.lorvavo.flashcards.sharing.SharingIntentService;
import com.lorvavo.flashcards.sharing.SharingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a SQLiteOpenHelper subclass, the framework calls onCreate for a new database file and
 * onUpgrade when the stored version is below DATABASE_VERSION, each inside a transaction it opens,
 * so the begin and end pairs in those paths nest inside it.
 */
public class FlashcardsHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "flashcards.db";

    private final static String LOG_TAG = FlashcardsHelper.class.getName();

    /**
     * onUpgrade reaches every step through the upgradeToN chain, which ends at upgradeTo19.
     * Raising this number needs a new step that onUpgrade calls, or a new version will be recorded
     * with no schema change.
     */
    private static final int DATABASE_VERSION = 19;

    /**
     * Set through setApp and kept static so code without a helper instance can reach the App
     * object.
     */
    private static App app;

    public static final String TABLE_FOLDERS = "folders";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_FOLDERS_NAME = "name";
    public static final String FIELD_FOLDERS_PARENT_ID = "parent_id";
    public static final String FIELD_FOLDER_ID = "folder_id";

    public static final String TABLE_DECKS = "decks";
    public static final String FIELD_DECKS_DESCRIPTION = "description";
    public static final String FIELD_DECKS_KEYWORDS = "keywords";
    public static final String FIELD_DECKS_CARD_COUNT = "card_count";
    public static final String FIELD_DECKS_LASTCARDID = "lastCardID";
    public static final String FIELD_DECKS_IMAGESIDE = "imageSide";
    public static final String FIELD_DECKS_SECOND_IMAGE_SIDE = "secondImageSide";
    public static final String FIELD_DECKS_TYPE_DECK = "typeDeck";
    public static final String FIELD_DECKS_FACE_STYLE_NUMBER = "faceStyleNumber";
    public static final String FIELD_DECKS_BACK_STYLE_NUMBER = "backStyleNumber";
    public static final String FIELD_DECKS_LANG_FRONT = "lang_front";
    public static final String FIELD_DECKS_LANG_BACK = "lang_back";
    public static final String FIELD_DECKS_CREATOR = "creator";
    public static final String FIELD_DECKS_DATEOFCREATION = "dateOfCreation";
    public static final String FIELD_DECKS_DATEOFLASTMODIFICATION = "dateOfLastModification";
    public static final String FIELD_DECKS_TOOLS_SETTINGS = "toolsSettings";
    public static final String FIELD_DECKS_FACE_CSS = "faceCSS";
    public static final String FIELD_DECKS_BACK_CSS = "backCSS";
    public static final String FIELD_DECKS_BACKGROUNDS_SET_ID = "backgroundsSetID";
    public static final String FIELD_DECKS_BACKGROUND_INDEX = "backgroundIndex";
    public static final String FIELD_DECKS_IMPORTED_DECK_ID = "flashcardexchange_id";
    public static final String FIELD_DECKS_QUIZLETS_ID = "quizletsID";
    public static final String FIELD_DECKS_ORDER_TYPE = "orderType";
    public static final String FIELD_DECKS_FILTER_TYPE = "filterType";

    public static final String FIELD_DECKS_BACK_FONT_NAME = "backFontName";
    public static final String FIELD_DECKS_FACE_FONT_NAME = "faceFontName";

    public static final String FIELD_DECKS_IS_KALEIDOSCOPIC_BACKGROUND_SHOWN = "isKaleidoscopicBackgroundShown";

    public static final String FIELD_DECKS_PROTECTION_MODE = "protectionMode";

    public static final String FIELD_DECKS_DECKFRONTSIDE = "deckFrontSide";

    public static final String FIELD_DECKS_VISIBILITY_MODE = "visibilityMode";

    public static final String TABLE_CARDS = "cards";
    public static final String TABLE_LISTEN_SETTINGS = "listen_settings";
    public static final String FIELD_DECK_ID = "deck_id";

    public static final String FIELD_CARD_ID = "card_id";
    public static final String FIELD_CARDS_SHARED_ID = "shared_id";
    public static final String FIELD_CARDS_FORMAT = "format";
    public static final String FIELD_CARDS_FRONT = "front";
    public static final String FIELD_CARDS_BACK = "back";
    public static final String FIELD_CARDS_RESOURCES = "resources";
    public static final String FIELD_CARDS_MEDIA = "media";
    public static final String FIELD_CARDS_IMAGES = "images";
    public static final String FIELD_CARDS_QUIZ_OPTIONS = "quizOptions";
    public static final String FIELD_CARDS_COLOR = "color";

    public static final String FIELD_CARDS_I_KNOW = "i_know";
    public static final String FIELD_CARDS_BOOKMARK = "bookmark";

    public static final String TABLE_DECK_SHARING_INFO = "deck_sharing_info";
    public static final String FIELD_DECK_SHARING_INFO_SIZE = "size";
    public static final String FIELD_DECK_SHARING_INFO_REVISION = "revision";
    public static final String FIELD_DECKS_SHARING_INFO_SHARING_STATE = "sharing_state";
    public static final String FIELD_DECKS_SHARING_INFO_GROUP_KEY = "group_key";

    public static final String TABLE_FOLDER_SHARING_INFO = "folder_sharing_info";
    public static final String FIELD_OWNER_ID = "owner_id";
    public static final String FIELD_FOLDER_SHARING_INFO_USERS_REVISION = "usersRevision";
    public static final String FIELD_FOLDER_SHARING_INFO_DECKS_REVISION = "decksRevision";
    public static final String FIELD_FOLDER_SHARING_INFO_DELETED_DECKS = "deleted_decks";
    public static final String FIELD_FOLDER_SHARING_INFO_KEY_AT = "key_at";
    public static final String FIELD_FOLDER_SHARING_INFO_LINK_AT = "link_at";
    public static final String FIELD_FOLDER_SHARING_INFO_AUTH_USER_ID = "auth_user_id";

    public static final String TABLE_USERS = "users";
    public static final String FIELD_USERS_FB_ID = "fb_id";
    public static final String FIELD_USERS_ACCESS_TOKEN = "access_token";
    public static final String FIELD_USERS_NAME = "name";
    public static final String FIELD_USERS_SIZE_LIMIT = "size_limit";
    public static final String FIELD_USERS_TOTAL_SIZE = "total_size";

    public static final String FIELD_USERS_ROLE = "role";
    public static final String FIELD_USERS_PRODUCT_ID = "product_id";

    public static final String FIELD_USERS_QUOTA_EXPIRES = "quota_expires";
    public static final String FIELD_USERS_PICTURE_URL = "pictureURL";
    public static final String FIELD_USERS_ROLE_TS = "role_ts";

    public static final String TABLE_PREFERENCES = "preferences";
    public static final String FIELD_PREFERENCES_KEY = "key";
    public static final String FIELD_PREFERENCES_VALUE = "value";

    public static final String TABLE_GROUP_USERS = "group_users";
    public static final String FIELD_GROUP_USERS_USER_ID = "userId";
    public static final String FIELD_GROUP_USERS_GROUP_KEY = "groupKey";
    public static final String FIELD_GROUP_USERS_ROLE = "role";
    public static final String FIELD_GROUP_USERS_ROLE_TS = "role_ts";

    public static final String TABLE_GROUP_SETTINGS = "group_settings";
    public static final String FIELD_GROUP_SETTINGS_PCK = "pck";
    public static final String FIELD_GROUP_SETTINGS_STID = "stid";

    public static final String TABLE_MEDIA = "media";
    public static final String FIELD_MEDIA_URL = "url";
    public static final String FIELD_MEDIA_SIDE = "side";
    public static final String FIELD_MEDIA_UID = "uid";
    public static final String FIELD_MEDIA_IS_STORED = "is_stored";
    public static final String FIELD_MEDIA_REMOVE = "remove";

    public static final String TABLE_MGF_CONFIDENCE = "mgf_confidence";
    public static final String FIELD_MGF_CONFIDENCE_CONFIDENCE = "confidence";
    public static final String FIELD_MGF_CONFIDENCE_LAST_MODIFIED_TIME = "lastModifiedTime";
    public static final String FIELD_MGF_CONFIDENCE_SRS_SCHEDULE_INTERVAL = "srsScheduleInterval";

    public static final String FIELD_KEY = "key";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_LISTEN_SETTINGS_SIDE = "side";
    public static final String FIELD_LISTEN_SETTINGS_SEQUENCE = "sequence";
    public static final String FIELD_LISTEN_SETTINGS_SIDE_PAUSE = "side_pause";
    public static final String FIELD_LISTEN_SETTINGS_CARD_PAUSE = "card_pause";

    public static final String TABLE_SUBSCRIPTIONS = "subscriptions";

    public static final String FIELD_SUBSCRIPTIONS_PRODUCT_ID = "product_id";
    public static final String FIELD_SUBSCRIPTIONS_ORDER_ID = "order_id";
    public static final String FIELD_SUBSCRIPTIONS_PURCHASE_TIME = "purchase_time";
    public static final String FIELD_SUBSCRIPTIONS_PURCHASE_TOKEN = "purchase_token";
    public static final String FIELD_SUBSCRIPTIONS_AUTO_RENEWING = "auto_renewing";
    public static final String FIELD_SUBSCRIPTIONS_END_TIME = "end_time";
    public static final String FIELD_SUBSCRIPTIONS_ERROR = "error";

    public static final int MAX_FREE_DECKS = 15;
    public static final int MAX_FREE_CARDS = 100;

    /**
     * Created in upgradeTo3. Its single column counts decks with no deck_sharing_info row, so
     * decks that are shared are left out of the count.
     */
    public static final String VIEW_DECK_LIMITS = "deck_limits";

    /**
     * Read by cleanUsers, which uses only its _id column and resets quota_expires to 0 for every
     * user it lists.
     */
    public static final String VIEW_UNUSED_USERS = "unused_users";

    public static final String SHARING_PARAM_ACCESS_TOKEN = "access_token";
    public static final String SHARING_PARAM_PLV = "plv";
    public static final String SHARING_PARAM_PRODUCT_VERSION = "productVer";

    /**
     * Values returned by getPaidVersionStatus, ordered from no paid access through the grace
     * period to full access.
     */
    public static final int PAID_VERSION_STATUS_FREE = 0;
    public static final int PAID_VERSION_STATUS_GRACE = 1;
    public static final int PAID_VERSION_STATUS_FULL = 2;

    /**
     * Static handle used by every method of every instance. onCreate and onUpgrade overwrite it
     * with the database they are handed, so the upgrade steps and the helpers they call all work
     * on that same connection.
     */
    public static SQLiteDatabase database = null;
    private static Context appContext = null;
    /**
     * Set both by getInstance and by the constructor itself, so any direct construction replaces
     * the shared instance.
     */
    private static FlashcardsHelper mInstance = null;

    /**
     * Loaded from default shared preferences by readPreferences. It stays false when that
     * preference has never been written.
     */
    private static boolean reviewLegacyMode = false;

    public static final int CM_DELETE_ID = 1;
    public static final int CM_EDIT_ID = 2;
    public static final int CM_COPY_ID = 3;
    public static final int CM_MOVE_ID = 4;
    public static final int CM_SHARE_ID = 5;
    public static final int CM_LEAVE_ID = 6;
    public static final int CM_MANAGE_MEMBERS_ID = 7;

    /**
     * Cached folder list, filled lazily by getFoldersArray and rebuilt from scratch by
     * initBuiltinDecks. addFolder keeps entries unique by the list's equality check.
     */
    private ArrayList<Folder> mFolders = new ArrayList<>();

    /**
     * Set in initInAppProducts. mService stays null until the billing service connects and becomes
     * null again after it disconnects.
     */
    private ServiceConnection mServiceConn;
    private IInAppBillingService mService;

    /**
     * Item type strings passed to the billing service to ask for subscriptions or for one-time
     * products.
     */
    public final static String SUBS = "subs";
    public final static String INAPP = "inapp";

    /**
     * Product details keyed by product id, filled once the billing service connects.
     * getPurchaseValues reads the subscription period from here, and storePurchasedSubscription
     * ignores purchases whose product is not present yet.
     */
    private HashMap<String, InAppProduct> inAppProducts = new HashMap<>();

    /**
     * Subscription purchases keyed by product id, loaded from the subscriptions table and from the
     * billing service's purchase list.
     */
    private HashMap<String, InAppPurchase> inAppSubs = new HashMap<>();

    /**
     * Latest quota expiry among stored users, as computed by calculateQuotaExpires. It starts at
     * the epoch, so no quota counts as active until that method has run.
     */
    private Date quotaExpires = new Date(0);

    /**
     * Cached id of the logged-in user. A value of 0 means none or not yet read, and getLogInID
     * reloads it from preferences while it is 0.
     */
    private long logInID;

    /**
     * Read and written through its accessors. setDeckContentUpdated clears it whenever a deck
     * under a shared root is marked as changed.
     */
    private boolean reachedSizeLimit = false;

    /**
     * Order matters here. mInstance and appContext are set before getReadableDatabase, because
     * opening may run onUpgrade, whose steps call getLogInID and getAppContext and build Folder
     * objects on this helper. cleanUsers runs before calculateQuotaExpires, so quotas of users
     * listed as unused are zeroed before the maximum is taken.
     */
    public FlashcardsHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mInstance = FlashcardsHelper.this;
        appContext = context;
        database = mInstance.getReadableDatabase();
        readPreferences();
        cleanUsers();
        calculateQuotaExpires();
    }

    /**
     * Lazily creates the shared helper from the application context, so no activity is kept alive
     * by the static field. Once an instance exists, the context passed to later calls is ignored.
     */
    public static FlashcardsHelper getInstance(Context context){
        if (mInstance == null){
            mInstance = new FlashcardsHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Copies the legacy-mode flag into the static field only when its key exists, leaving the
     * current value otherwise.
     */
    private void readPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String LEGACY_MODE = appContext.getString(R.string.LegacyMode);
        if (prefs.contains(LEGACY_MODE)) {
            reviewLegacyMode = prefs.getBoolean(LEGACY_MODE, false);
        }
    }

    /**
     * Takes the largest quota_expires over all users, treats it as seconds since the epoch and
     * multiplies by 1000 to get milliseconds. For example, a stored 86400 gives one day after the
     * epoch. An aggregate without GROUP BY always yields one row, so moveToNext succeeds even on
     * an empty table. A failure is logged and leaves the previous value in place.
     */
    public void calculateQuotaExpires() {
        String stmt;
        Cursor cursor = null;
        try {
            stmt = "select max(\"" + FIELD_USERS_QUOTA_EXPIRES + "\") from \"" + TABLE_USERS + "\"";
            cursor = database.rawQuery(stmt, null);
            if (cursor.moveToNext()) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(cursor.getLong(0) * 1000);
                quotaExpires = c.getTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private Date getQuotaExpires() {return quotaExpires;}

    /**
     * Reopens through the shared instance if the static handle was cleared, so callers always get
     * the same static database the other methods use.
     */
    public SQLiteDatabase getDatabase(){
        if (database == null) {
            database = mInstance.getReadableDatabase();
        }
        return database;
    }

    /**
     * Runs the whole initial schema and seed data in one transaction. If any statement throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back everything created so far.
     * The exception is only logged, together with the text held in operation.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        database = db;
        String operation="";
        try {
            database.beginTransaction();
            operation = runInitScript(operation);
            operation = runInitData(operation);
            database.setTransactionSuccessful();
        } catch (SQLiteException e){
            e.printStackTrace();
            Log.e(LOG_TAG, "Exception at: " + operation);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Exception at: " + operation);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Executes InitDB's schema statements in their array order and returns the last one run, which
     * onCreate keeps for its error log.
     */
    @NonNull
    private String runInitScript(String operation) {
        for (String item: InitDB.dbInitScript) {
            operation = item;
            database.execSQL(operation);
        }
        return operation;
    }

    /**
     * Works like runInitScript for InitDB's seed statements. It must run after the schema so the
     * tables it fills exist.
     */
    private String runInitData(String operation) {
        for (String item: InitDB.dbInitData) {
            operation = item;
            database.execSQL(operation);
        }
        return operation;
    }

    /**
     * Adds the key and value table behind getPreferenceValue and setPreferenceValue. It seeds an
     * empty ultimate_edition row, so later updates to that key find a row to change.
     */
    private void upgradeTo2() {
        String sql;
        sql = "CREATE TABLE \"" + TABLE_PREFERENCES + "\" ( \"" + FIELD_PREFERENCES_KEY + "\" TEXT PRIMARY KEY  NOT NULL  DEFAULT '' \n" +
                ", \"" + FIELD_PREFERENCES_VALUE + "\" TEXT NOT NULL  DEFAULT '' \n)";
        database.execSQL(sql);
        sql = "INSERT INTO \"" + TABLE_PREFERENCES + "\" VALUES('ultimate_edition','')";
        database.execSQL(sql);
    }

    /**
     * Each upgradeToN first calls the step before it while oldVersion is below that step's
     * version, so one call to upgradeTo19 replays every missing step from oldest to newest. For
     * example, oldVersion 16 runs the statements of 17, then 18, then 19, while the guards skip
     * upgradeTo16 and everything earlier.
     */
    private void upgradeTo3(int oldVersion) {
        String sql;
        if (oldVersion < 2) upgradeTo2();

        // A deck counts toward this view only when deck_sharing_info holds no row with its _id.
        sql = "CREATE VIEW \"" + VIEW_DECK_LIMITS + "\" AS SELECT count(d._id) FROM decks d\n" +
                "WHERE not exists (select _id from " + TABLE_DECK_SHARING_INFO + " where _id=d._id)";
        database.execSQL(sql);

    }

    private void upgradeTo4(int oldVersion) {
        String sql = "";
        if (oldVersion < 3) upgradeTo3(oldVersion);

        // ALTER TABLE only appends columns, so every existing deck row takes the stated default
        // for each new column.
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_SECOND_IMAGE_SIDE + "\"  INTEGER DEFAULT 1";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_TYPE_DECK + "\"  INTEGER DEFAULT 0";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_FACE_STYLE_NUMBER + "\"  INTEGER DEFAULT 0";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_BACK_STYLE_NUMBER + "\"  INTEGER DEFAULT 0";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_TOOLS_SETTINGS + "\"  TEXT DEFAULT null";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_FACE_CSS + "\"  TEXT DEFAULT ''";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_BACK_CSS + "\"  TEXT DEFAULT ''";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_BACKGROUNDS_SET_ID + "\"  TEXT DEFAULT ''";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_BACKGROUND_INDEX + "\"  INTEGER DEFAULT 0";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_QUIZLETS_ID + "\"  INTEGER DEFAULT 0";
        database.execSQL(sql);

        sql = "ALTER TABLE \"" + TABLE_USERS + "\" ADD COLUMN \"" + FIELD_USERS_SIZE_LIMIT + "\" INTEGER DEFAULT 0";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_USERS + "\" ADD COLUMN \"" + FIELD_USERS_TOTAL_SIZE + "\" INTEGER DEFAULT 0";
        database.execSQL(sql);

        sql = "ALTER TABLE \"" + TABLE_CARDS + "\" ADD COLUMN \"" + FIELD_CARDS_SHARED_ID + "\" INTEGER DEFAULT 0";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_CARDS + "\" ADD COLUMN \"" + FIELD_CARDS_IMAGES + "\" text default null";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_CARDS + "\" ADD COLUMN \"" + FIELD_CARDS_MEDIA + "\" text default null";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_CARDS + "\" ADD COLUMN \"" + FIELD_CARDS_QUIZ_OPTIONS + "\" text default null";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_CARDS + "\" ADD COLUMN \"" + FIELD_CARDS_COLOR + "\" INTEGER DEFAULT null";
        database.execSQL(sql);

        sql = "ALTER TABLE \"" + TABLE_FOLDER_SHARING_INFO + "\" ADD COLUMN \"" + FIELD_FOLDER_SHARING_INFO_AUTH_USER_ID + "\" INTEGER DEFAULT 0";
        database.execSQL(sql);

        // group_key is added to the old table first so the row copy below can select it from the
        // renamed table.
        sql = "ALTER TABLE \"" + TABLE_DECK_SHARING_INFO + "\" ADD COLUMN \"" + FIELD_DECKS_SHARING_INFO_GROUP_KEY + "\" INTEGER DEFAULT 0";
        database.execSQL(sql);

        // rebuild the deck sharing info table through a temporary copy
        sql = "ALTER TABLE \"" + TABLE_DECK_SHARING_INFO + "\" RENAME TO \"temp_deck_sharing_info\"\n";
        database.execSQL(sql);
        // SQLite's ALTER TABLE can rename a table but not redefine its columns. The table is
        // therefore recreated with the wanted layout and defaults, and its rows are copied back
        // column by column from the renamed copy before that copy is dropped.
        sql = "CREATE TABLE \"" + TABLE_DECK_SHARING_INFO + "\" (\"_id\" INTEGER PRIMARY KEY  NOT NULL ,\"key\" integer  DEFAULT (0) ," +
                "\"owner_id\" integer DEFAULT 0," +
                "\"revision\" integer DEFAULT (0) ,\"size\" integer DEFAULT (0) ,\"sharing_state\" integer DEFAULT (0) ," +
                "\"group_key\" integer DEFAULT (0) )\n";
        database.execSQL(sql);
        sql = "INSERT INTO \"" + TABLE_DECK_SHARING_INFO + "\" " +
                "SELECT \"_id\",\"key\",\"owner_id\",\"revision\",\"size\",\"sharing_state\",\"group_key\" " +
                "FROM \"temp_deck_sharing_info\"\n";
        database.execSQL(sql);
        sql = "DROP TABLE \"temp_deck_sharing_info\"";
        database.execSQL(sql);

        // Recomputes card_count for every deck from the cards table, so the stored count matches
        // the card rows actually present.
        sql = "update " + TABLE_DECKS + " set " + FIELD_DECKS_CARD_COUNT + "  = " +
                "(select count(" + TABLE_CARDS + "._id) from " + TABLE_CARDS +
                " where cards.deck_id=decks._id)" ;
        database.execSQL(sql);

        // Imported ids above 9999999 are copied into quizletsID and set typeDeck to 2. Ids below
        // it set typeDeck to 1 in the next statement. A value of exactly 9999999 matches neither
        // and keeps its typeDeck.
        sql = "update \"" + TABLE_DECKS + "\" set \"" + FIELD_DECKS_TYPE_DECK + "\"=2, \"" + FIELD_DECKS_QUIZLETS_ID +
                "\"=\"" + FIELD_DECKS_IMPORTED_DECK_ID + "\" where \"" + FIELD_DECKS_IMPORTED_DECK_ID + "\" > 9999999";
        database.execSQL(sql);

        sql = "update \"" + TABLE_DECKS + "\" set \"" + FIELD_DECKS_TYPE_DECK + "\"=1 where \"" +
                FIELD_DECKS_IMPORTED_DECK_ID + "\" < 9999999";
        database.execSQL(sql);

    }

    private void upgradeTo5(int oldVersion) {
        String sql = "";

        if (oldVersion < 4) upgradeTo4(oldVersion);

        sql = "CREATE TABLE \"" + TABLE_MEDIA + "\" \n" +
                "(\"_id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL \n" +
                ", \"" + FIELD_DECK_ID + "\" INTEGER \n" +
                ", \"" + FIELD_CARD_ID + "\" INTEGER \n" +
                ", \"" + FIELD_TYPE + "\" INTEGER NOT NULL  DEFAULT 0 \n" +
                ", \"" + FIELD_MEDIA_UID + "\" INTEGER NOT NULL  DEFAULT 0 \n" +
                ", \"" + FIELD_MEDIA_URL + "\" TEXT \n" +
                ", \"" + FIELD_MEDIA_SIDE + "\" INTEGER NOT NULL  DEFAULT -1 \n" +
                ", \"" + FIELD_MEDIA_IS_STORED + "\" TEXT NOT NULL  DEFAULT '')";
        database.execSQL(sql);

        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_PROTECTION_MODE + "\"  INTEGER DEFAULT 0";
        database.execSQL(sql);
    }

    private void upgradeTo6(int oldVersion) {
        String sql = "";

        if (oldVersion < 5) upgradeTo5(oldVersion);
        sql = "ALTER TABLE \"" + TABLE_MEDIA + "\" ADD COLUMN \"" + FIELD_MEDIA_REMOVE + "\"  INTEGER NOT NULL DEFAULT 0";
        database.execSQL(sql);
    }

    private void upgradeTo7(int oldVersion) {
        String sql = "";

        if (oldVersion < 6) upgradeTo6(oldVersion);

        // Numbers cards 1, 2, 3 and so on within each deck in _id order, restarting when deck_id
        // changes. With cards 10 and 12 in deck 5 and card 11 in deck 6, the results are 1 and 2
        // for deck 5 and 1 for deck 6. The updates run in one transaction, which nests inside the
        // one SQLiteOpenHelper holds around onUpgrade.
        sql = "update " + TABLE_CARDS + " set " + FIELD_CARDS_SHARED_ID + "=?" +
                " where " + FIELD_ID + "=?";

        database.beginTransaction();

        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_CARDS, new String[]{FIELD_ID, FIELD_DECK_ID}, null, null, null, null,
                    FIELD_DECK_ID + ", " + FIELD_ID);
            long deck_id = 0;
            long shared_id = 0;
            while (cursor.moveToNext()) {
                // Rows are ordered by deck_id first, so a change in deck_id marks the first card
                // of the next deck and resets the counter.
                if (deck_id != cursor.getLong(1)) {
                    deck_id = cursor.getLong(1);
                    shared_id = 0;
                }
                shared_id++;
                database.execSQL(sql, new Object[]{shared_id, cursor.getLong(0)});
            }
            database.setTransactionSuccessful();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.endTransaction();
        }
    }

    private void upgradeTo8(int oldVersion) {
        String sql = "";

        if (oldVersion < 7) upgradeTo7(oldVersion);
        // These flag and ordering columns are NOT NULL with default 0, so existing cards and decks
        // read as unset instead of null.
        sql = "ALTER TABLE \"" + TABLE_CARDS + "\" ADD COLUMN \"" + FIELD_CARDS_I_KNOW + "\"  INTEGER NOT NULL DEFAULT 0";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_CARDS + "\" ADD COLUMN \"" + FIELD_CARDS_BOOKMARK + "\"  INTEGER NOT NULL DEFAULT 0";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_ORDER_TYPE + "\"  INTEGER NOT NULL DEFAULT 0";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_FILTER_TYPE + "\"  INTEGER NOT NULL DEFAULT 0";
        database.execSQL(sql);

    }

    private void upgradeTo9(int oldVersion) {
        String sql = "";

        if (oldVersion < 8) upgradeTo8(oldVersion);

        sql = "ALTER TABLE \"" + TABLE_FOLDER_SHARING_INFO + "\" ADD COLUMN \"" + FIELD_FOLDER_SHARING_INFO_KEY_AT + "\"  TEXT";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_FOLDER_SHARING_INFO + "\" ADD COLUMN \"" + FIELD_FOLDER_SHARING_INFO_LINK_AT + "\"  TEXT";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_USERS + "\" ADD COLUMN \"" + FIELD_USERS_ROLE_TS + "\"  INTEGER NOT NULL DEFAULT 0";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_USERS + "\" ADD COLUMN \"" + FIELD_USERS_ROLE + "\"  TEXT";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_USERS + "\" ADD COLUMN \"" + FIELD_USERS_PICTURE_URL + "\"  TEXT";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_USERS + "\" ADD COLUMN \"" + FIELD_USERS_QUOTA_EXPIRES + "\"  TEXT";
        database.execSQL(sql);
        sql = "update " + TABLE_FOLDER_SHARING_INFO + " set " + FIELD_FOLDER_SHARING_INFO_USERS_REVISION + "=0";
        database.execSQL(sql);
    }

    private void upgradeTo10(int oldVersion) {
        String sql = "";

        if (oldVersion < 9) upgradeTo9(oldVersion);

        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_BACK_FONT_NAME + "\"  TEXT";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_FACE_FONT_NAME + "\"  TEXT";
        database.execSQL(sql);
        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_IS_KALEIDOSCOPIC_BACKGROUND_SHOWN + "\"  TEXT";
        database.execSQL(sql);
    }

    private void upgradeTo11(int oldVersion) {
        String sql = "";

        if (oldVersion < 10) upgradeTo10(oldVersion);

        // Confidence rows reuse the card's _id, which is why removeConfidenceData deletes by card
        // id. UNIQUE keeps at most one row per card.
        sql = "CREATE TABLE \"" + TABLE_MGF_CONFIDENCE + "\" \n" +
                "( \"" + FIELD_ID + "\" INTEGER UNIQUE not null \n" +
                ", \"" + FIELD_MGF_CONFIDENCE_CONFIDENCE + "\" double default 0 \n" +
                ", \"" + FIELD_MGF_CONFIDENCE_LAST_MODIFIED_TIME + "\" double default 0 \n" +
                ", \"" + FIELD_MGF_CONFIDENCE_SRS_SCHEDULE_INTERVAL + "\" double default 0 \n" +
                ")";
        database.execSQL(sql);
   }

    private void upgradeTo12(int oldVersion) {
        String sql = "";

        if (oldVersion < 11) upgradeTo11(oldVersion);

        // IF NOT EXISTS makes this step do nothing when the table is already present.
        sql = "CREATE  TABLE  IF NOT EXISTS \"main\".\""+ TABLE_LISTEN_SETTINGS + "\" \n" +
                "(\"_id\" INTEGER PRIMARY KEY  NOT NULL  UNIQUE , \n" +
                "\"side\" INTEGER NOT NULL  DEFAULT 0, \n" +
                "\"sequence\" INTEGER NOT NULL  DEFAULT 0, \n" +
                "\"side_pause\" DOUBLE NOT NULL  DEFAULT 1.0, \n" +
                "\"card_pause\" DOUBLE NOT NULL  DEFAULT 2.0\n)";
        database.execSQL(sql);

    }

    private void upgradeTo13(int oldVersion) {

        if (oldVersion < 12) upgradeTo12(oldVersion);

        // Compares the stored ultimate_edition value with the one Installation computes now. On a
        // match, the installation file is removed, and only if that removal succeeds is the value
        // computed again and stored. Without a match, the file is removed and the preference is
        // left alone. getPreferenceValue returns an empty string for a missing key and creates its
        // row.
        if (getPreferenceValue("ultimate_edition").
                equals(Installation.uuid_ue_md5(appContext))) {
            if (Installation.deleteInstallationFile(appContext)) {
                setPreferenceValue("ultimate_edition",
                        Installation.uuid_ue_md5(appContext));
            }
        } else {
            Installation.deleteInstallationFile(appContext);
        }

    }

    private void upgradeTo14(int oldVersion) {
        String sql = "";

        if (oldVersion < 13) upgradeTo13(oldVersion);

        sql = "ALTER TABLE \"" + TABLE_CARDS + "\" ADD COLUMN \"" + FIELD_CARDS_RESOURCES + "\"  TEXT";
        database.execSQL(sql);

    }

    private void upgradeTo15(int oldVersion) {
        String sql = "";

        if (oldVersion < 14) upgradeTo14(oldVersion);

        // Sets bit 8 on every sharing_state whose bit 32 is clear. SQLite binds NOT more loosely
        // than &, so the condition reads as not (state & 32). For example, 1 becomes 9 and 33
        // stays 33.
        sql = "UPDATE " + TABLE_DECK_SHARING_INFO +
                " SET " + FIELD_DECKS_SHARING_INFO_SHARING_STATE + " = " + FIELD_DECKS_SHARING_INFO_SHARING_STATE + " | 8"  +
                " WHERE not " + FIELD_DECKS_SHARING_INFO_SHARING_STATE + " & 32";
        database.execSQL(sql);

    }

    private void upgradeTo16(int oldVersion) {
        String sql = "";

        if (oldVersion < 15) upgradeTo15(oldVersion);

        sql = "ALTER TABLE \"" + TABLE_USERS + "\" ADD COLUMN \"" + FIELD_USERS_PRODUCT_ID + "\"  TEXT";
        database.execSQL(sql);

    }

    private void upgradeTo17(int oldVersion) {
        String sql = "";

        if (oldVersion < 16) upgradeTo16(oldVersion);

        sql = "ALTER TABLE \"" + TABLE_DECKS + "\" ADD COLUMN \"" + FIELD_DECKS_VISIBILITY_MODE + "\"  INTEGER NOT NULL  DEFAULT 0";
        database.execSQL(sql);

    }

    private void upgradeTo18(int oldVersion) {
        String sql = "";

        if (oldVersion < 17) upgradeTo17(oldVersion);

        // Role data is copied from users into group_users. The two columns are added first, then
        // filled by correlated subqueries that match group_users.userId to users._id. Rows with no
        // matching user get NULL.
        sql = "alter table " + TABLE_GROUP_USERS + " add column \"" + FIELD_GROUP_USERS_ROLE_TS + "\" integer default 0";
        database.execSQL(sql);
        sql = "alter table " + TABLE_GROUP_USERS + " add column  \"" + FIELD_GROUP_USERS_ROLE + "\" text";
        database.execSQL(sql);
        sql = "update " + TABLE_GROUP_USERS +
                " set " + FIELD_GROUP_USERS_ROLE +"=(select " + TABLE_USERS + "." + FIELD_GROUP_USERS_ROLE +
                " from " + TABLE_USERS + " where " + TABLE_USERS + "._id=" + TABLE_GROUP_USERS + "." + FIELD_GROUP_USERS_USER_ID + ")";
        database.execSQL(sql);
        sql = "update " + TABLE_GROUP_USERS +
                " set " + FIELD_GROUP_USERS_ROLE_TS +"=(select " + TABLE_USERS + "." + FIELD_GROUP_USERS_ROLE_TS +
                " from " + TABLE_USERS + " where " + TABLE_USERS + "._id=" + TABLE_GROUP_USERS + "." + FIELD_GROUP_USERS_USER_ID + ")";
        database.execSQL(sql);

        sql = "ALTER TABLE \"" + TABLE_FOLDERS + "\" ADD COLUMN \"" + FIELD_TYPE + "\"  INTEGER NOT NULL DEFAULT 0";
        database.execSQL(sql);

        // group_settings and the folders type column must both exist before
        // createClassAttachedGroups below, which writes GroupSettings rows and stub folders with a
        // type.
        sql = "CREATE TABLE \"" + TABLE_GROUP_SETTINGS + "\" \n" +
                "( \"" + FIELD_ID + "\" INTEGER primary key not null unique\n" +
                ", \"" + FIELD_KEY + "\" integer default 0 \n" +
                ", \"" + FIELD_GROUP_SETTINGS_PCK + "\" integer default 0 \n" +
                ", \"" + FIELD_GROUP_SETTINGS_STID + "\" integer default 0 \n" +
                ")";
        database.execSQL(sql);

        // Builds the class-attached folders from the existing shared-folder rows inside the
        // upgrade. It uses the login id stored in preferences to find the teacher's classes.
        createClassAttachedGroups();

        sql = "alter table " + FlashcardsHelper.TABLE_FOLDER_SHARING_INFO +
                " add column \"" + FlashcardsHelper.FIELD_FOLDER_SHARING_INFO_DELETED_DECKS + "\"" +
                " text";
        database.execSQL(sql);

    }

    private void upgradeTo19(int oldVersion) {
        String sql = "";

        if (oldVersion < 18) upgradeTo18(oldVersion);

        // Subscriptions keyed by order_id. end_time and purchase_time are in milliseconds, and
        // auto_renewing and error are 0 or 1 flags read by isValidSubscription.
        sql = "CREATE  TABLE  IF NOT EXISTS "+ TABLE_SUBSCRIPTIONS + " \n"+
                "( \"" + FIELD_SUBSCRIPTIONS_PRODUCT_ID + "\" TEXT NOT NULL DEFAULT '' \n"+
                ", \"" + FIELD_SUBSCRIPTIONS_ORDER_ID + "\" TEXT PRIMARY KEY NOT NULL UNIQUE\n" +
                ", \"" + FIELD_SUBSCRIPTIONS_PURCHASE_TIME + "\" INTEGER default 0 \n" +
                ", \"" + FIELD_SUBSCRIPTIONS_PURCHASE_TOKEN + "\" TEXT NOT NULL DEFAULT ''\n" +
                ", \"" + FIELD_SUBSCRIPTIONS_END_TIME + "\" INTEGER default 0 \n" +
                ", \"" + FIELD_SUBSCRIPTIONS_AUTO_RENEWING + "\" INTEGER default 0 \n" +
                ", \"" + FIELD_SUBSCRIPTIONS_ERROR + "\" INTEGER default 0 \n" +
                ")";

        database.execSQL(sql);

    }

    /**
     * Points the static handle at the database being upgraded, then lets the chain from
     * upgradeTo19 run every step newer than oldVersion. newVersion is not consulted, since version
     * 19 is the only target.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        database = db;

        if (oldVersion < 19) upgradeTo19(oldVersion);

    }

    /**
     * Stubs go first and create each class's (pck, stid 0) settings and the per-member folders.
     * createStudentsFolders then finds any settings already made for a student and skips them.
     * createTeacherFolder reuses the (pck, 0) entry by renaming and moving it instead of creating
     * a second folder.
     */
    public void createClassAttachedGroups() {
        createStudentsFoldersStubs(database);
        createStudentsFolders(database);
        createTeacherFolders(database);
    }

    /**
     * Updates only. A key without a row stays missing, so callers rely on getPreferenceValue or
     * seed data to have created the row first. The affected row count is logged in debug builds.
     */
    private void setPreferenceValue(String key, String value){
        int result = 0;
        if(database != null){
            ContentValues cv = new ContentValues();
            cv.put(FIELD_PREFERENCES_VALUE, value);
            result = database.update(TABLE_PREFERENCES, cv, "\"" +
                            FIELD_PREFERENCES_KEY + "\"=?",
                    new String[]{key});
        }
        if (Installation.IS_DEBUG) {
            Log.i(LOG_TAG, "setPreferenceValue().result=" + result);
        }
    }

    /**
     * Returns the stored value, or an empty string. A missing key gets a new row with an empty
     * value, so a later setPreferenceValue has a row to update. Errors are logged and also give an
     * empty string.
     */
    public String getPreferenceValue(String key){
        String result = "";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select \"" + FIELD_PREFERENCES_VALUE + "\" from \"" + TABLE_PREFERENCES +
                    "\" where \"" + FIELD_PREFERENCES_KEY + "\"=?", new String[]{key});
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
            } else {
                ContentValues values = new ContentValues();
                values.put(FIELD_PREFERENCES_KEY, key);
                values.put(FIELD_PREFERENCES_VALUE, "");
                long r = database.insert(TABLE_PREFERENCES, null, values);
                if (Installation.IS_DEBUG) {
                    Log.d(LOG_TAG, "database.insert() : " + r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Checks in order: any user quota still ahead of now, then the ultimate edition flag, then an
     * active month or year subscription, each giving FULL. Only after all three fail does the
     * grace date decide between GRACE and FREE. The quota is recomputed on every call, so a newly
     * stored user quota counts at once.
     */
    public int getPaidVersionStatus(){
        Date currentDate = Calendar.getInstance().getTime();

        calculateQuotaExpires();

        if (currentDate.before(getQuotaExpires())) {
            return PAID_VERSION_STATUS_FULL;
        }

        if (App.isUltimateEdition()) return PAID_VERSION_STATUS_FULL;

        // check if version is Individual Subscription.
        if (hasActiveIndividualSubscription()) {
            return PAID_VERSION_STATUS_FULL;
        }

        // Both grace helpers return the epoch, so the date here is never after now and the result
        // is FREE.
        return currentDate.before(getGracedIndividualSubscription()) ?
                PAID_VERSION_STATUS_GRACE :
                PAID_VERSION_STATUS_FREE;
    }

    /**
     * The month subscription is checked first. The year query, with its possible side effects in
     * isValidSubscription, runs only when the month check fails.
     */
    public boolean hasActiveIndividualSubscription(){
        boolean result = hasMonthIndividualSubscription();
        if (!result) {
            result = hasYearIndividualSubscription();
        }
        return result;
    }

    public boolean hasMonthIndividualSubscription(){
        boolean result = false;
        Cursor cursor = null;
        try {
            // The latest end_time comes first, so only the newest subscription for the product is
            // judged. The column order must match the indexes isValidSubscription reads.
            cursor = database.rawQuery(
                    "select " + FIELD_SUBSCRIPTIONS_END_TIME
                            + ", " + FIELD_SUBSCRIPTIONS_AUTO_RENEWING
                            + ", " + FIELD_SUBSCRIPTIONS_ERROR
                            + ", " + FIELD_SUBSCRIPTIONS_ORDER_ID
                            + " from " + TABLE_SUBSCRIPTIONS
                            + " where "
                            + FIELD_SUBSCRIPTIONS_PRODUCT_ID + "=? "
                            + " order by " + FIELD_SUBSCRIPTIONS_END_TIME + " desc"
                    , new String[]{"1_month_individual"}
            );
            if (cursor.moveToNext()) {
                result = isValidSubscription(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    public boolean hasYearIndividualSubscription(){
        boolean result = false;
        Cursor cursor = null;
        try {
            // The same query as the month check, for the yearly product id.
            cursor = database.rawQuery(
                    "select " + FIELD_SUBSCRIPTIONS_END_TIME
                            + ", " + FIELD_SUBSCRIPTIONS_AUTO_RENEWING
                            + ", " + FIELD_SUBSCRIPTIONS_ERROR
                            + ", " + FIELD_SUBSCRIPTIONS_ORDER_ID
                            + " from " + TABLE_SUBSCRIPTIONS
                            + " where "
                            + FIELD_SUBSCRIPTIONS_PRODUCT_ID + "=? "
                            + " order by " + FIELD_SUBSCRIPTIONS_END_TIME + " desc"
                    , new String[]{"1_year_individual"}
            );
            if (cursor.moveToNext()) {
                result = isValidSubscription(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Reads column 0 as end_time, 1 as auto_renewing, 2 as error and 3 as order_id. A subscription
     * is valid while its end time in milliseconds lies ahead. An expired one that was
     * auto-renewing with error 0 gets error set to 1 and is still reported valid this once. The
     * next check then finds error 1 and returns false.
     */
    private boolean isValidSubscription(Cursor cursor) {
        boolean result = cursor.getLong(0) > Calendar.getInstance().getTimeInMillis();
        if ((!result) && (cursor.getLong(1) > 0)) {
            if (cursor.getLong(2) == 0) {
                // an expired auto-renewing subscription stays valid once and is marked with an error
                ContentValues values = new ContentValues();
                values.put(FIELD_SUBSCRIPTIONS_ERROR, 1);
                database.update(FlashcardsHelper.TABLE_SUBSCRIPTIONS, values,
                        FIELD_SUBSCRIPTIONS_ORDER_ID + "=?", new String[]{
                                cursor.getString(3)});
                result = true;
            }
            // Calling run() rather than start() executes the FirstRunnable on the current thread,
            // so this check waits for it to return.
            new Thread(new FirstRunnable(this)).run();
        }
        return result;
    }

    /**
     * Returns whichever of the month and year grace dates is later.
     */
    public Date getGracedIndividualSubscription(){
        Date monthGraceDate = getGracedMonthIndividualSubscription();
        Date yearGraceDate = getGracedYearIndividualSubscription();
        return monthGraceDate.before(yearGraceDate) ? yearGraceDate : monthGraceDate;
    }

    public Date getGracedMonthIndividualSubscription(){
        return new Date(0);
    }

    @Nullable
    private Date getGraceDate(Cursor cursor, int grace) {
        Date result = new Date(0);
        long t = cursor.getLong(0);
        if (t > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(t);
            c.add(Calendar.DATE, grace);
            result = c.getTime();
        }
        return result;
    }

    public Date getGracedYearIndividualSubscription(){
        return new Date(0);
    }

    public static App getApp() {
        return app;
    }

    public static void setApp(App application) {
        FlashcardsHelper.app = application;
    }

    /**
     * For every Class-type shared folder owned by the logged-in user, passes the folder id and its
     * key on as parent id and pck.
     */
    private void createTeacherFolders(SQLiteDatabase database) {
        Cursor c = database.rawQuery(
                "select " + FlashcardsHelper.FIELD_ID + ", " + FlashcardsHelper.FIELD_KEY +
                        " from " + FlashcardsHelper.TABLE_FOLDER_SHARING_INFO +
                        " where " + FlashcardsHelper.FIELD_OWNER_ID + "=? AND " + FIELD_TYPE + "=?"
                , new String[]{String.valueOf(getLogInID()), "Class"});
        while (c.moveToNext()) {
            long folderId = c.getLong(c.getColumnIndex(FlashcardsHelper.FIELD_ID));
            long pck = c.getLong(c.getColumnIndex(FlashcardsHelper.FIELD_KEY));
            createTeacherFolder(folderId, pck);
        }
        c.close();
    }

    /**
     * The (pck, stid 0) settings mark the teacher's folder. If they exist, that folder is renamed
     * and moved under the class folder. Otherwise a new folder is created and its settings take
     * the folder's id.
     */
    private void createTeacherFolder(long parentId, long pck) {
        GroupSettings groupSettings = GroupSettings.getByUser(this, pck, 0);
        if (groupSettings == null) {
            Folder folder = createStudentFolder(parentId);
            groupSettings = new GroupSettings(this);
            groupSettings.setId(folder.getId());
            groupSettings.setPck(pck);
            groupSettings.setStid(0);
            groupSettings.saveToDatabase();
        } else {
            Folder folder = new Folder(this, groupSettings.getId());
            folder.setName(getAppContext().getString(R.string.ClassAttachedGroup));
            folder.setParent_id(parentId);
            folder.saveToDatabase();
        }
    }

    /**
     * For each Class folder that has an authorized user other than its owner, makes sure that
     * student's attached folder (pck, stid) exists under the class folder.
     */
    private void createStudentsFolders(SQLiteDatabase database) {
        Cursor c = database.rawQuery(
                "select " + FlashcardsHelper.FIELD_ID + ", " + FlashcardsHelper.FIELD_KEY
                        + ", " + FlashcardsHelper.FIELD_OWNER_ID
                        + ", " + FlashcardsHelper.FIELD_FOLDER_SHARING_INFO_AUTH_USER_ID
                        + " from " + FlashcardsHelper.TABLE_FOLDER_SHARING_INFO +
                        " where " + FlashcardsHelper.FIELD_FOLDER_SHARING_INFO_AUTH_USER_ID + ">? AND " + FIELD_TYPE + "=?"
                , new String[]{"0", "Class"});
        while (c.moveToNext()) {
            long folderId = c.getLong(c.getColumnIndex(FlashcardsHelper.FIELD_ID));
            long pck = c.getLong(c.getColumnIndex(FlashcardsHelper.FIELD_KEY));
            long ownerId = c.getLong(c.getColumnIndex(FlashcardsHelper.FIELD_OWNER_ID));
            long stid = c.getLong(c.getColumnIndex(FlashcardsHelper.FIELD_FOLDER_SHARING_INFO_AUTH_USER_ID));
            if (ownerId != stid) {
                createStudentFolderWithSettings(folderId, pck, stid);
            }
        }
        c.close();
    }

    /**
     * Creates a folder and its (pck, stid) settings only when none exist yet, so repeated runs do
     * not add duplicate folders. The settings row reuses the folder's id.
     */
    private void createStudentFolderWithSettings(long parentId, long pck, long stid) {
        GroupSettings groupSettings = GroupSettings.getByUser(this, pck, stid);
        if (groupSettings == null) {
            Folder folder = createStudentFolder(parentId);
            groupSettings = new GroupSettings(this);
            groupSettings.setId(folder.getId());
            groupSettings.setPck(pck);
            groupSettings.setStid(stid);
            groupSettings.saveToDatabase();
        }
    }

    /**
     * Creates a plain folder named from the ClassAttachedGroup resource under parentId and saves
     * it before returning it.
     */
    @NonNull
    private Folder createStudentFolder(long parentId) {
        Folder folder = new Folder(this);
        folder.setName(getAppContext().getString(R.string.ClassAttachedGroup));
        folder.setParent_id(parentId);
        folder.saveToDatabase();
        return folder;
    }

    /**
     * For each Class folder with an authorized user: makes sure the (pck, 0) folder exists, then
     * finds or creates the students-folders stub under the class folder by name. It then makes
     * sure there is one (pck, userId) folder inside the stub for each member of that key who is
     * not the owner and whose role is Writer or Reader.
     */
    private void createStudentsFoldersStubs(SQLiteDatabase database) {
        Cursor c = database.rawQuery(
                "select " + FlashcardsHelper.FIELD_ID + ", " + FlashcardsHelper.FIELD_KEY
                        + ", " + FlashcardsHelper.FIELD_OWNER_ID
                        + " from " + FlashcardsHelper.TABLE_FOLDER_SHARING_INFO +
                        " where " + FlashcardsHelper.FIELD_FOLDER_SHARING_INFO_AUTH_USER_ID + ">? AND " + FIELD_TYPE + "=?"
                , new String[]{"0", "Class"});
        while (c.moveToNext()) {
            long folderId = c.getLong(c.getColumnIndex(FlashcardsHelper.FIELD_ID));
            long pck = c.getLong(c.getColumnIndex(FlashcardsHelper.FIELD_KEY));
            long ownerId = c.getLong(c.getColumnIndex(FlashcardsHelper.FIELD_OWNER_ID));
            createStudentFolderWithSettings(folderId, pck, 0);
            Folder studentsFolder;
            Cursor cursor = database.rawQuery("select " + FlashcardsHelper.FIELD_ID +
                    " from " + FlashcardsHelper.TABLE_FOLDERS +
                    " where " + FIELD_FOLDERS_PARENT_ID + "=? and " +
                    FIELD_FOLDERS_NAME + "=?", new String[]{String.valueOf(folderId),
                    getAppContext().getString(R.string.students_folders)});
            // The stub is matched by the name string from the current resources, so an existing
            // stub is reused only when its stored name equals that string.
            if (cursor.moveToFirst()) {
                studentsFolder = new Folder(this, cursor.getLong(0));
            } else {
                studentsFolder = new Folder(this);
                studentsFolder.setName(getAppContext().getString(R.string.students_folders));
                studentsFolder.setParent_id(folderId);
                studentsFolder.setType(Folder.FOLDER_TYPE_ATTACHED_STUB);
                studentsFolder.saveToDatabase();
            }
            cursor.close();
            Cursor usersCursor = database.rawQuery("select " + FlashcardsHelper.FIELD_GROUP_USERS_USER_ID +
                            " from " + FlashcardsHelper.TABLE_GROUP_USERS +
                            " where " + FlashcardsHelper.FIELD_GROUP_USERS_GROUP_KEY + "=? AND "
                            + FlashcardsHelper.FIELD_GROUP_USERS_USER_ID + "<>? and " // exclude Teacher
                            + FlashcardsHelper.FIELD_GROUP_USERS_ROLE + " in (?,?)",  // only writer and reader
                    new String[]{String.valueOf(pck), String.valueOf(ownerId), "Writer", "Reader"});
            while (usersCursor.moveToNext()) {
                createStudentFolderWithSettings(studentsFolder.getId(), pck, usersCursor.getLong(0));
            }
            usersCursor.close();
        }
        c.close();
    }

    /**
     * Moving must come first. deleteTeachersStubs removes stub folders and the (pck, 0) folder
     * together with all their subfolders, so the student folders are moved out of them beforehand.
     */
    public void reorganizeAttachedGroupsAfterLogout(long prevLogInID) {
        moveAttachedGroupsAfterLogout(prevLogInID);
        deleteTeachersStubs(prevLogInID);
    }

    /**
     * Deletes the (pck, 0) folder and its subtree, passing false for deleteCards.
     */
    private void deleteTeacherFolder(long pck) {
        GroupSettings groupSettings = GroupSettings.getByUser(this, pck, 0);
        if (groupSettings != null) {
            deleteFolder(groupSettings.getId(), false);
        }
    }

    /**
     * Covers every folder_sharing_info row owned by the given user, whatever its type.
     */
    private void deleteTeachersStubs(long logInID) {
        Cursor cursor = database.query(FlashcardsHelper.TABLE_FOLDER_SHARING_INFO, new String[]{
                FIELD_ID, FlashcardsHelper.FIELD_KEY}, FlashcardsHelper.FIELD_OWNER_ID + "=?",
                new String[]{String.valueOf(logInID)}, null, null, null);
        while (cursor.moveToNext()) {
            deleteStub(cursor.getLong(0));
            deleteTeacherFolder(cursor.getLong(1));
        }
        cursor.close();
    }

    /**
     * Deletes the type 1 child folders of the given folder, each with its whole subtree.
     */
    private void deleteStub(long folderId) {
        Cursor cursor = database.query(TABLE_FOLDERS, new String[]{FIELD_ID}, FIELD_FOLDERS_PARENT_ID + "=? and " + FIELD_TYPE + "=?",
                new String[]{String.valueOf(folderId), String.valueOf(1L)}, null, null, null);
        while (cursor.moveToNext()) {
            deleteFolder(cursor.getLong(0), false);
        }
        cursor.close();
    }

    /**
     * For each folder the user owned that has an authorized user, moves the folder bound to (key,
     * authorized user) directly under that shared folder.
     */
    private void moveAttachedGroupsAfterLogout(long prevLogInID) {
        String selection = FlashcardsHelper.FIELD_OWNER_ID + "=? and " +
                FlashcardsHelper.FIELD_FOLDER_SHARING_INFO_AUTH_USER_ID + ">0";
        Cursor c = database.query(FlashcardsHelper.TABLE_FOLDER_SHARING_INFO, new String[]{
                FIELD_ID, FlashcardsHelper.FIELD_KEY, FlashcardsHelper.FIELD_FOLDER_SHARING_INFO_AUTH_USER_ID
        }, selection, new String[]{String.valueOf(prevLogInID)}, null, null, null);
        while (c.moveToNext()) {
            long folderId = c.getLong(0);
            long pck = c.getLong(1);
            long stid = c.getLong(2);
            GroupSettings groupSettings = GroupSettings.getByUser(this, pck, stid);
            if (groupSettings != null) {
                Folder folder = new Folder(this, groupSettings.getId());
                folder.setParent_id(folderId);
                folder.saveToDatabase();
            }
        }
        c.close();
    }

    /**
     * Lists folders with parent_id above -1, ordered by name. Unshared folders (key 0) always
     * appear and School folders never do. When no one is logged in, an attached group is dropped
     * if its settings have no student or that student's quota has already passed. Any error
     * returns an empty array, because the array is built only after the loop finishes.
     */
    private Folder[] getFolders() {
        Folder[] folders = new Folder[0];
        String[] columns = {FIELD_ID, FIELD_FOLDERS_NAME, FIELD_FOLDERS_PARENT_ID};
        Cursor c = null;
        ArrayList<Folder> arrayList = new ArrayList<>();

        try {
            c = getReadableDatabase().query(FlashcardsHelper.TABLE_FOLDERS, columns, FIELD_FOLDERS_PARENT_ID + ">?",
                    new String[]{"-1"}, null, null, FIELD_FOLDERS_NAME);
            while (c.moveToNext()) {
                Folder folder = new Folder(this, c.getLong(0));
                FolderSharingInfo folderSharingInfo = folder.getSharingInfo();
                if (folderSharingInfo.getKey() == 0) {
                    // NB real folders are always are shown
                    arrayList.add(folder);
                    continue;
                }
                if ("School".equals(folderSharingInfo.getType())) {
                    continue;
                }
                if (logInID == 0) {
                    // NB for anonymous user hide attached groups without a student
                    // or whose student's quota has expired
                    GroupSettings gs = GroupSettings.getByKey(this, folderSharingInfo.getKey());
                    if (gs != null) {
                        if (gs.getStid() == 0) {
                            continue;
                        }
                        User u = new User(this, gs.getStid());
                        // quota_expires is stored in seconds, so it is multiplied by 1000 before
                        // being compared with the clock in milliseconds.
                        if (u.getQuotaExpires() * 1000 < Calendar.getInstance().getTimeInMillis()) {
                            continue;
                        }
                    }
                }
                arrayList.add(folder);
            }
            if (arrayList.size() > 0) {
                folders = new Folder[arrayList.size()];
                arrayList.toArray(folders);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        if (c != null) {
            c.close();
        }
        return folders;
    }

    /**
     * Zeroing these quotas keeps them out of the maximum that calculateQuotaExpires takes.
     */
    public void cleanUsers() {
        String[] columns = {FIELD_ID};
        Cursor c = null;

        try {
            c = database.query(FlashcardsHelper.VIEW_UNUSED_USERS, columns, null,
                    null, null, null, null);
            while (c.moveToNext()) {
                // The id is spliced into the statement as read from the view, one update per
                // listed user.
                String stmt = "update " + TABLE_USERS + " set " + FIELD_USERS_QUOTA_EXPIRES +
                        "=0 where " + FIELD_ID + "=" + c.getString(0);
                database.execSQL(stmt);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Deletes depth first: child folders, then the folder's decks, then the folder itself, but
     * only when fresh queries show no child folder or deck is left. Only the outermost call opens
     * and commits a transaction, and nested calls join it. A failure shows a toast. At the
     * outermost level the transaction then rolls back, while in a nested call the caller's
     * transaction still decides.
     */
    public void deleteFolder(long folderId, boolean deleteCards) {

        boolean isInTransaction = database.inTransaction();

        // Ids of 0 or below do nothing.
        if (folderId > 0) try {
            if (!isInTransaction){
                database.beginTransaction();
            }
            Cursor cursor = database.query(true, TABLE_FOLDERS, new String[]{FIELD_ID}, FIELD_FOLDERS_PARENT_ID + " = " + folderId, null, null, null, null, null);
            while (cursor.moveToNext()) {
                deleteFolder(cursor.getLong(0), deleteCards);
            }
            // Re-queried after the recursion, since a child folder may remain when its own content
            // could not all be removed.
            cursor = database.query(true, TABLE_FOLDERS, new String[]{FIELD_ID}, FIELD_FOLDERS_PARENT_ID + " = " + folderId, null, null, null, null, null);
            boolean hasNestedFolders = cursor.moveToNext();
            cursor.close();

            cursor = database.query(true, TABLE_DECKS, new String[]{FIELD_ID}, FIELD_FOLDER_ID +
                    " = " + folderId, null, null, null, null, null);

            while (cursor.moveToNext()){
                Deck deck = new Deck(FlashcardsHelper.this, cursor.getLong(0));
                deck.delete(deleteCards);
            }

            // Re-queried after deck deletion for the same reason: a deck that is still present
            // keeps the folder.
            cursor = database.query(true, TABLE_DECKS, new String[]{FIELD_ID}, FIELD_FOLDER_ID +
                    " = " + folderId, null, null, null, null, null);
            boolean hasDecks = cursor.moveToNext();
            cursor.close();

            if (!hasDecks && !hasNestedFolders) {
                Folder folder = new Folder(this, folderId);
                // The group key is read from the sharing info before that row is deleted below.
                // Then the group members, the cached entry, the sharing info, the folder row and
                // the group settings are removed.
                database.delete(TABLE_GROUP_USERS, FIELD_GROUP_USERS_GROUP_KEY +
                        "=" + folder.getSharingInfo().getKey(), null);
                mFolders.remove(folder);
                database.delete(TABLE_FOLDER_SHARING_INFO, FIELD_ID + "=" + folderId, null);
                database.delete(TABLE_FOLDERS, FIELD_ID + " = " + folderId, null);
                database.delete(TABLE_GROUP_SETTINGS, FIELD_ID + " = " + folderId, null);
            }
            if (!isInTransaction){
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            if (!isInTransaction){
                database.endTransaction();
            }
        }
    }

    /**
     * Chooses by sharing type. School folders are deleted. A Class folder is unshared when the
     * logged-in user owns it and deleted otherwise. A Default folder is unshared unless it is an
     * attached group, in which case it is deleted. The cached folder list is reloaded afterwards.
     */
    public void unShare(long folderId){
        if (folderId > 0) {
            Folder folder = new Folder(this, folderId);
            FolderSharingInfo sharingInfo = folder.getSharingInfo();
            String type = sharingInfo.getType();
            if ("School".equals(type)) {
                deleteFolder(folderId, false);
            }
            if ("Class".equals(type)) {
                if (getLogInID() == sharingInfo.getOwnerId()) {
                    unShareFolder(folderId, folder);
                } else {
                    deleteFolder(folderId, false);
                }
            }
            if ("Default".equals(type)) {
                if (folder.getGroupSettings() == null) {
                    unShareFolder(folderId, folder);
                } else {
                    deleteFolder(folderId, false);
                }
            }
            initBuiltinDecks();
        }
    }

    /**
     * Unshares child folders recursively through unShare, then removes the sharing rows of the
     * folder's decks, its group members and finally its own sharing row. Folders and decks stay in
     * place. Transaction handling matches deleteFolder.
     */
    private void unShareFolder(long folderId, Folder folder) {
        boolean isInTransaction = database.inTransaction();
        try {
            if (!isInTransaction){
                database.beginTransaction();
            }
            Cursor cursor = database.query(true, TABLE_FOLDERS, new String[]{FIELD_ID}, FIELD_FOLDERS_PARENT_ID + " = " + folderId, null, null, null, null, null);
            while (cursor.moveToNext()) {
                unShare(cursor.getLong(0));
            }
            cursor.close();

            cursor = database.query(true, TABLE_DECKS, new String[]{FIELD_ID}, FIELD_FOLDER_ID +
                    " = " + folderId, null, null, null, null, null);

            while (cursor.moveToNext()){
                unShareDeck(cursor.getLong(0));
            }
            cursor.close();

            if (folder != null) {
                // The key must be read here, while the folder's sharing row still exists.
                database.delete(FlashcardsHelper.TABLE_GROUP_USERS, FlashcardsHelper.FIELD_GROUP_USERS_GROUP_KEY +
                        "=" + folder.getSharingInfo().getKey(), null);
            }

            database.delete(TABLE_FOLDER_SHARING_INFO, FIELD_ID + "=" + folderId, null);
            if (!isInTransaction){
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
            Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            if (!isInTransaction){
                database.endTransaction();
            }
        }
    }

    /**
     * Runs in its own transaction, which nests when a caller's transaction is open. A deckId of 0
     * is accepted.
     */
    private void unShareDeck(long deckId) {
        if (deckId > -1){
            try {
                database.beginTransaction();
                database.delete(TABLE_DECK_SHARING_INFO, FIELD_ID + "=" + deckId, null);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Removes media files and rows, then the confidence row, then the card row. Returns true only
     * when exactly one card row was deleted, so a negative id or a missing card gives false.
     */
    public boolean deleteCard(long cardId){
        boolean result = true;
        int x = 0;
        if (cardId > -1){
            removeMediaData(database, cardId);
            removeConfidenceData(database, cardId);
            x = database.delete(TABLE_CARDS, FIELD_ID + " = " + cardId, null);
        }
        if (x != 1) {
            result = false;
        }
        return result;
    }

    public void removeMediaData(SQLiteDatabase db, long cardId) {

        String[] columns = {FIELD_MEDIA_IS_STORED};
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_MEDIA, columns, FIELD_CARD_ID + "=" + cardId, null,
                    null, null, null);
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path.length() > 0) {
                    boolean result = new File(path.substring("file://".length())).delete();
                    if (Installation.IS_DEBUG) {
                        Log.d(LOG_TAG, "removeMediaData " + path + " : " + String.valueOf(result));
                    }
                }
            }
            db.delete(TABLE_MEDIA, FIELD_CARD_ID + "=" + cardId, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Confidence rows are keyed by the card's own id, matching the mgf_confidence layout from
     * upgradeTo11.
     */
    public void removeConfidenceData(SQLiteDatabase db, long cardId) {
        db.delete(TABLE_MGF_CONFIDENCE, FIELD_ID + "=" + cardId, null);
    }

    /**
     * Replaces the cached list with a new one before reloading, so folders removed from the
     * database also disappear from the cache.
     */
    public void initBuiltinDecks() {
        setFolders(new ArrayList<>());
        loadFolderFromDatabase();
    }

    private void loadFolderFromDatabase() {
        Folder[] folders = getFolders();
        if (folders != null) {
            for (Folder folder : folders) {
                addFolder(folder);
            }
        }
    }

    public Deck getCurrentDeck(long deckId) {
        return new Deck(FlashcardsHelper.this, deckId);
    }

    /**
     * Loads lazily. While nothing is found, an empty cache triggers a fresh query on every call.
     */
    public ArrayList<Folder> getFoldersArray(){
        if (mFolders.size() == 0) {
            loadFolderFromDatabase();
        }
        return mFolders;
    }

    private void setFolders(ArrayList<Folder> mFolders) {
        this.mFolders = mFolders;
    }

    /**
     * Adds only folders not already in the list by its equality check.
     */
    private void addFolder(Folder folder){
        if (mFolders.indexOf(folder) < 0){
            mFolders.add(folder);
        }
    }

    /**
     * The item list comes from the AddDeckMenuItems array, and the listener is given the parent
     * id, this helper and the activity.
     */
    private void selectNewDeckType(Activity activity, long parentId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.create);
        builder.setItems(R.array.AddDeckMenuItems, new NewDeckTypeClickListener(parentId, this, activity));
        AlertDialog alertCreateDeckType = builder.create();
        alertCreateDeckType.show();
    }

    public void startAddDeck(Activity context, long parentId) {
        selectNewDeckType(context, parentId);
    }

    /**
     * Shared folders need a logged-in user. Otherwise a prompt offers to open the preferences
     * screen.
     */
    private void startSharedFolderCreate(Activity context, long parentId) {
        if (getLogInID() > 0) {
            showFolderNameEditor(context, parentId, null, true);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Do you want to log in?");
            builder.setMessage("Please log in to create a shared folder");
            builder.setNegativeButton(R.string.NO, null);
            builder.setPositiveButton(R.string.YES, new LogInPromptYesListener(context));
            builder.show();
        }
    }

    /**
     * The owner is set to the logged-in user and saved before "group_create" starts, so the
     * sharing service sees the owner on the stored folder.
     */
    public void startFolderShare(long folderId){
        FolderSharingInfo fsi = new Folder(this, folderId).getSharingInfo();
        fsi.setOwnerId(getLogInID());
        fsi.saveToDatabase();
        // The service picks its operation from the method extra, and groupId carries the folder
        // id.
        Intent intent = new Intent(appContext, SharingIntentService.class);
        intent.putExtra("method", "group_create");
        intent.putExtra("groupId", folderId);
        appContext.startService(intent);
    }

    /**
     * A null folder opens create mode, optionally followed by sharing. A non-null folder opens
     * rename mode with its current name filled in. The dialog is not cancelable, so it closes only
     * through its buttons.
     */
    public void showFolderNameEditor(Activity context, long parentId, Folder folder, final boolean isStartShare) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View folderNameDialog = factory.inflate(R.layout.folder_name_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Enter the folder title");
        builder.setView(folderNameDialog);
        builder.setCancelable(false);
        if (folder == null) {
            builder.setPositiveButton(R.string.save, new FolderCreateSaveListener(isStartShare, parentId, this, folderNameDialog));
        } else {
            EditText editText = folderNameDialog.findViewById(R.id.et_name);
            editText.setText(folder.getName());
            builder.setPositiveButton(R.string.save, new FolderRenameSaveListener(folderNameDialog, folder));
        }
        builder.setNegativeButton(R.string.Cancel, new DialogCancelListener());
        AlertDialog alertFolderName = builder.create();
        alertFolderName.setOnShowListener(new FolderNameShowListener(context, folderNameDialog));
        alertFolderName.setOnDismissListener(new FolderNameDismissListener(context));
        alertFolderName.show();
    }

    /**
     * Checks connectivity first. The code field is single-line with capital letters forced on the
     * keyboard.
     */
    private void startEnterInvitationCode(final Activity activity) {
        if (isOnline(activity)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.EnterAnInvitationCode);
            builder.setMessage(R.string.IfYouHaveInvitationKey);
            final EditText editText = new EditText(activity);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            editText.setSingleLine(true);
            builder.setView(editText);
            builder.setPositiveButton(R.string.Join, new InvitationCodeJoinListener(editText));
            builder.setNegativeButton(R.string.Cancel, new DialogCancelListener());
            builder.show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.you_have_no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the parent folder id to ImportActivity under the parent_id key.
     */
    private void startQuizletImport(long parentId) {
        Bundle bundle = new Bundle();
        bundle.putLong(FIELD_FOLDERS_PARENT_ID, parentId);
        startNextActivity(bundle, ImportActivity.class.getName());
    }

    /**
     * Online means an active network that is both connected and available. A missing
     * ConnectivityManager counts as offline.
     */
    private boolean isOnline(Activity context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if (cm != null) {
            netInfo = cm.getActiveNetworkInfo();
        }
        return netInfo != null && netInfo.isConnected()
                ? netInfo.isAvailable()
                : false;
    }

    /**
     * Starts the activity named by its class name through the application context.
     * FLAG_ACTIVITY_NEW_TASK is required when starting from a context that is not an activity. A
     * bad class name or a null context shows the error as a toast.
     */
    private void startNextActivity(final Bundle bundle, final String name) {
        try {
            Intent intent = new Intent(appContext, Class.forName(name));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            appContext.startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the folder, reloads the cached folder list and returns the new id.
     */
    private long createFolder(String name, long parentId) {
        Folder folder = new Folder(FlashcardsHelper.this);
        folder.setName(name);
        folder.setParent_id(parentId);
        folder.saveToDatabase();

        initBuiltinDecks();
        return folder.getId();
    }

    /**
     * Returns the subtree under pId in pre-order, each item tagged with its depth. Children follow
     * their parent, and siblings are ordered by name. For pId 0 with folders A, A/B and C, the
     * result is A at 0, B at 1, then C at 0. A skipped folder is left out together with its whole
     * subtree, because the loop continues before recursing.
     */
    public ArrayList<TreeFolderItem> getTreeFolders(long pId, int depth, long excludedFolderId,
                                                    boolean hideSharedFolders) {
        ArrayList<TreeFolderItem> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(FlashcardsHelper.TABLE_FOLDERS, new String[]{FlashcardsHelper.FIELD_ID},
                    FlashcardsHelper.FIELD_FOLDERS_PARENT_ID + "=?", new String[]{String.valueOf(pId)},
                    null, null, FlashcardsHelper.FIELD_FOLDERS_NAME);
            while (cursor.moveToNext()) {
                Folder folder = new Folder(this, cursor.getLong(0));
                if (folder.getId() == excludedFolderId) {
                    continue;
                }
                if (hideSharedFolders && folder.isShared()){
                    continue;
                }
                // School folders, foreign students' class folders and folders inside a class owned
                // by someone else are all left out of the tree.
                if (isSchool(folder)){
                    continue;
                }
                if (isForeignStudentClass(folder)){
                    continue;
                }

                if (isParentForeignClass(folder)) {
                    continue;
                }

                TreeFolderItem item = new TreeFolderItem(folder, depth);

                // For a non-teacher, an attached stub is either dropped with its subtree, shown,
                // or left out itself. In the last case the recursion below still adds its children
                // at depth + 1.
                if (folder.isAttachedStub() && !forTeacher(folder)) {
                    if (hideAttachedGroupStub(folder)) {
                        continue;
                    }
                    if (showAttachedGroupStub(folder)) {
                        result.add(item);
                    }
                } else {
                    result.add(item);
                }

                result.addAll(getTreeFolders(folder.getId(), depth + 1, excludedFolderId, hideSharedFolders));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * With no root class, the folder counts as the teacher's. Otherwise the class's authorized
     * user must also be its owner.
     */
    private boolean forTeacher(Folder folder) {
        Folder attachedGroup = getRootClass(folder);
        if (attachedGroup == null) {
            return true;
        }
        FolderSharingInfo sharingInfo = attachedGroup.getSharingInfo();
        return sharingInfo.getAuthUserId() == sharingInfo.getOwnerId();
    }

    /**
     * A root that is a class is returned directly. A root attached folder leads to the class whose
     * key equals its settings' pck. Anything else gives null.
     */
    private Folder getRootClass(Folder folder) {
        Folder rootFolder = folder.getRootFolder();
        if (rootFolder.isClass()){
            return rootFolder;
        }
        if (rootFolder.isAttachedFolder()) {
            return Folder.getFolderByKey(rootFolder.getGroupSettings().getPck(), this);
        }
        return null;
    }

    /**
     * Shows the stub only when no child folder has group settings with key 0 and a student id
     * above 0. If the query fails, the stub stays shown.
     */
    private boolean showAttachedGroupStub(Folder folder) {
        boolean result = true;
        Cursor cursor = null;
        try {
            String stmt = "SELECT group_settings._id\n" +
                    "FROM group_settings, folders\n" +
                    "WHERE group_settings.key = 0\n" +
                    "  AND group_settings.stid > 0\n" +
                    "  AND folders._id = group_settings._id\n" +
                    "  AND folders.parent_id = " + folder.getId();
            cursor = database.rawQuery(stmt, null);
            result = !cursor.moveToNext();

        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * With no child folders, the stub is hidden. When the parent's owner is also its authorized
     * user, any child keeps it visible. Otherwise it stays visible only if at least one child is
     * not a foreign student's class. A failed query leaves it visible.
     */
    private boolean hideAttachedGroupStub(Folder folder) {
        boolean result = false;

        Folder parentFolder = new Folder(this, folder.getParent_id());
        FolderSharingInfo sharingInfo = parentFolder.getSharingInfo();
        long ownerId = sharingInfo.getOwnerId();
        long authUserId = sharingInfo.getAuthUserId();

        Cursor cursor = null;

        try {
            cursor = database.query(TABLE_FOLDERS, new String[]{FIELD_ID}, FIELD_FOLDERS_PARENT_ID + "=?", new String[]{
                    String.valueOf(folder.getId())
            }, null, null, FIELD_FOLDERS_NAME);
            while (cursor.moveToNext()) {
                if (ownerId == authUserId) {
                    return false;
                } else {
                    Folder child = new Folder(this, cursor.getLong(0));
                    if (!isForeignStudentClass(child)) {
                        return false;
                    }
                }
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * A folder without group settings is never foreign. Otherwise it is foreign when the logged-in
     * user does not own the class found by pck and the class's authorized user is not this
     * folder's student.
     */
    private boolean isForeignStudentClass(Folder folder) {
        boolean result = false;
        GroupSettings groupSettings = folder.getGroupSettings();
        if ((groupSettings == null)) {
            return false;
        }
        Folder attachedGroup = Folder.getFolderByKey(groupSettings.getPck(), this);
        FolderSharingInfo sharingInfo = attachedGroup.getSharingInfo();
        result = ((sharingInfo.getOwnerId() != getLogInID()) &&
                (sharingInfo.getAuthUserId() != groupSettings.getStid()));

        return result;
    }

    /**
     * A null folder or missing sharing info counts as not a School.
     */
    private boolean isSchool(Folder folder) {
        boolean result = false;
        if (folder == null) {
            return false;
        }
        FolderSharingInfo sharingInfo = folder.getSharingInfo();
        if (sharingInfo != null) {
            result = "School".equals(sharingInfo.getType());
        }
        return result;
    }

    /**
     * On Chrome OS, uses the store URL from resources; other devices get a market: URI for the
     * package. A missing handler for the intent is only logged.
     */
    public void sendRate(String packageName, Context context) {
        Uri uri;
        if (App.isChromeOS()) {
            uri = Uri.parse(context.getString(R.string.chrome_webstore_url));
        } else {
            uri = Uri.parse("market://details?id=" + packageName);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * The subject is the app name, the product version in brackets, the versionName in
     * parentheses, then the device model and OS release, for example AppName [v] (1.0), Model, 10.
     * Returns null, after a toast, when the package lookup or the intent building fails.
     */
    public Intent sendMail(String packageName, PackageManager packageManager) {
        Intent emailIntent = null;
        try {
            ServerLicense serverLicense = new ServerLicense();
            String productVersion = serverLicense.productVersion(2);
            String subject = appContext.getString(R.string.app_name) +
                    " [" + productVersion + "] (" +
                    packageManager.getPackageInfo(packageName, 0).versionName + "), " +
                    Build.MODEL + ", " + Build.VERSION.RELEASE;
            emailIntent = makeEmailIntent(new String[]{appContext.getString(R.string.mail_to)},
                    subject, appContext);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setType("message/rfc822");
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(appContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(appContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return emailIntent;
    }

    /**
     * Works like sendMail but with an empty recipient, a zip type and the archive attached, and
     * with no brackets around the product version. The FileProvider authority must match a
     * provider declared in the manifest, or getUriForFile throws and null is returned.
     */
    public Intent sendMailWithFDK(String packageName, PackageManager packageManager, File archivedFile) {
        Intent emailIntent = null;
        try {
            String email = "";
            String[] mail = new String[]{email};
            ServerLicense serverLicense = new ServerLicense();
            String productVersion = serverLicense.productVersion(2);
            String subject = appContext.getString(R.string.app_name) +  " " + productVersion + " (" +
                    packageManager.getPackageInfo(packageName, 0).versionName + "), " +
                    Build.MODEL + ", " + Build.VERSION.RELEASE;
            emailIntent = makeEmailIntent(mail, subject, appContext);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setType("application/zip");

            Uri uri = FileProvider.getUriForFile(appContext, "com.lorvavo.flashcards.cachefileprovider", archivedFile);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(appContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(appContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return emailIntent;
    }

    /**
     * Sets mailto data, the addresses, the subject and a greeting text. A failure is toasted and
     * the partly filled intent is still returned.
     */
    private Intent makeEmailIntent(String[] address, String subject, Context context) {
        Intent emailIntent;
        emailIntent = new Intent(Intent.ACTION_SEND);
        try {
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, address);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Hello!\n"));
        } catch (Exception e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return emailIntent;
    }

    /**
     * A deck's own folder is returned when it sits at the top (parent_id 0 or less), is shared
     * (key above 0) or is an attached group. Otherwise Folder.getRootFolder supplies the top
     * ancestor.
     */
    public Folder getRootFolder(long deckId) {
        Deck deck = getCurrentDeck(deckId);
        Folder folder = new Folder(this, deck.getFolderId());
        if(folder.getParent_id() > 0){
            if (folder.getSharingInfo().getKey() == 0 && folder.getGroupSettings() == null) {
                return folder.getRootFolder();
            }
        }
        return folder;
    }

    /**
     * Falls back to a Folder built from the key with the (key, 0, helper) constructor when no
     * sharing info carries that key.
     */
    public Folder getFolderByGroupKey(long key) {
        FolderSharingInfo sharingInfo;
        Folder folder;
        sharingInfo = FolderSharingInfo.byKey(this, key);
        if (sharingInfo == null) {
            folder = new Folder(key, 0, this);
        } else {
            folder = new Folder(this, sharingInfo.getId());
        }

        return folder;
    }

    /**
     * Walks up through parents until it finds a folder with group settings. Returns null once it
     * passes the top without one.
     */
    private Folder getClassAttachedGroup(long folderId) {
        Folder folder = new Folder(this, folderId);
        if (folder.getGroupSettings() == null) {
            return folder.getParent_id() > 0 ? getClassAttachedGroup(folder.getParent_id()) : null;
        }
        return folder;
    }

    /**
     * Replaces a deck's cards and settings from a shared-deck JSON object and saves it. Cards come
     * from the first of cards, protectedCards or privateCards that is present. protectedCards sets
     * protection mode 1 and privateCards sets 2, while none of them sets mode 3 with a count of 0.
     * Only keys present in the JSON overwrite deck fields. Returns a message in debug builds, an
     * empty string otherwise, or the error text.
     */
    public String parseJsonDeck(Deck deck, final JSONObject jsonObject, Context context, boolean isClassDeck) throws JSONException {
        String result = "";
        try {
            // Existing cards are removed first, so the JSON's cards replace the deck's cards
            // rather than adding to them.
            deck.removeCards();
            JSONArray cards = jsonObject.optJSONArray("cards");
            if (cards == null) {
                cards = jsonObject.optJSONArray("protectedCards");
                deck.setProtectionMode(1L);
            }
            if (cards == null) {
                cards = jsonObject.optJSONArray("privateCards");
                deck.setProtectionMode(2L);
            }

            if (cards == null) {
                deck.setCardsCount(0);
                deck.setProtectionMode(3L);
            } else {
                readCards(deck, context, isClassDeck, cards);
            }

            if (jsonObject.has(FIELD_TITLE)) {
                deck.setTitle(jsonObject.optString(FIELD_TITLE));
            }
            if (jsonObject.has(FIELD_DECKS_DESCRIPTION)) {
                deck.setDescription(jsonObject.optString(FIELD_DECKS_DESCRIPTION));
            }
            if (jsonObject.has(FIELD_DECKS_KEYWORDS)) {
                // Tags are joined with a trailing separator: ["verbs","travel"] becomes "verbs,
                // travel, ".
                StringBuilder keywords = new StringBuilder();
                JSONArray tags = jsonObject.optJSONArray(FIELD_DECKS_KEYWORDS);
                for (int i = 0; i < tags.length(); i++) {
                    keywords.append(tags.get(i));
                    keywords.append(", ");
                }
                deck.setKeywords(keywords.toString());
            }
            if (jsonObject.has(FIELD_DECKS_LASTCARDID)) {
                deck.setLastCardID(jsonObject.optLong(FIELD_DECKS_LASTCARDID));
            }
            if (jsonObject.has(FIELD_DECKS_IMAGESIDE)) {
                deck.setImageSide(jsonObject.optLong(FIELD_DECKS_IMAGESIDE));
            }
            if (jsonObject.has(FIELD_DECKS_SECOND_IMAGE_SIDE)) {
                deck.setSecondImageSide(jsonObject.optLong(FIELD_DECKS_SECOND_IMAGE_SIDE));
            }
            if (jsonObject.has(FIELD_DECKS_TYPE_DECK)) {
                deck.setTypeDeck(jsonObject.optLong(FIELD_DECKS_TYPE_DECK));
            }
            if (jsonObject.has(FIELD_DECKS_TOOLS_SETTINGS)) {
                // optJSONObject returns null when the value is not an object, so toString throws
                // here and parsing ends in the catch below.
                deck.setToolsSettings(jsonObject.optJSONObject(FIELD_DECKS_TOOLS_SETTINGS).toString());
            }
            if (jsonObject.has(FIELD_DECKS_FACE_STYLE_NUMBER)) {
                deck.setFaceStyleNumber(jsonObject.optLong(FIELD_DECKS_FACE_STYLE_NUMBER));
            }
            if (jsonObject.has(FIELD_DECKS_BACK_STYLE_NUMBER)) {
                deck.setBackStyleNumber(jsonObject.optLong(FIELD_DECKS_BACK_STYLE_NUMBER));
            }
            if (jsonObject.has("learnLanguage")) {
                // Language tags are converted from hyphen form to underscore form, so en-US
                // becomes en_US.
                String lang = jsonObject.optString("learnLanguage").replace("-", "_");
                deck.setFrontLanguage(lang);
            }
            if (jsonObject.has("nativeLanguage")) {
                String lang = jsonObject.optString("nativeLanguage").replace("-", "_");
                deck.setBackLanguage(lang);
            }
            if (jsonObject.has("creator")) {
                deck.setCreator(jsonObject.optString("creator"));
            }
            if (jsonObject.has("dateOfCreation")) {
                deck.setDateOfCreation(jsonObject.optString("dateOfCreation"));
            }
            if (jsonObject.has("dateOfLastModification")) {
                deck.setDateOfLastModification(jsonObject.optString("dateOfLastModification"));
            }
            if (jsonObject.has("faceCSS")) {
                deck.setFaceCSS(jsonObject.optString("faceCSS"));
            }
            if (jsonObject.has("backCSS")) {
                deck.setBackCSS(jsonObject.optString("backCSS"));
            }
            if (jsonObject.has("backgroundsSetID")) {
                deck.setBackgroundsSetID(jsonObject.optString("backgroundsSetID"));
            }
            if (jsonObject.has("backgroundIndex")) {
                deck.setBackgroundIndex(jsonObject.optLong("backgroundIndex"));
            }
            if (jsonObject.has("importedDeckID")) {
                deck.setImportedDeckID(jsonObject.optLong("importedDeckID"));
            }
            if (jsonObject.has("quizletsID")) {
                deck.setQuizletsID(jsonObject.optLong("quizletsID"));
            }
            if (jsonObject.has("backFontName")) {
                deck.setBackFontName(jsonObject.optString("backFontName"));
            }
            if (jsonObject.has("faceFontName")) {
                deck.setFaceFontName(jsonObject.optString("faceFontName"));
            }
            if (jsonObject.has("isKaleidoscopicBackgroundShown")) {
                deck.setIsKaleidoscopicBackgroundShown(jsonObject.optString("isKaleidoscopicBackgroundShown"));
            }
            if (jsonObject.has("visibilityMode")) {
                deck.setVisibilityMode(jsonObject.optLong("visibilityMode"));
            }
            // folderPath places the deck into a matching chain of unshared folders, creating any
            // that are missing.
            if (jsonObject.has("folderPath")) {
                JSONArray jsonArray = jsonObject.getJSONArray("folderPath");
                parseFolderPath(jsonArray, deck);
            }

            // The XOR is applied only when the bit is set, so an already clear bit is never turned
            // on by it.
            long state = deck.getSharingState();

            // clear the waiting-for-data sharing flag
            deck.setSharingState((state & Sharing.SHARING_STATE_WAITING_DATA) > 0 ?
                    deck.getSharingState() ^ Sharing.SHARING_STATE_WAITING_DATA :
                    state);

            // Saving comes last, after the cards, the fields and the folder placement, so the
            // stored row reflects everything read above.
            deck.saveToDatabase(context);
            if (Installation.IS_DEBUG) {
                result = isClassDeck ?
                        String.format("You received the class deck [%s].", deck.getTitle()) :
                        String.format("You received the deck [%s].", deck.getTitle());
            }
        } catch (Exception e) {
            // Any exception ends parsing. Its message, or the class name when there is none, is
            // logged and returned to the caller.
            e.printStackTrace();
            result = e.getMessage();
            if (result == null) {
                result = e.getClass().getName();
            }
            Log.e(LOG_TAG, result);
        }

        return result;
    }

    /**
     * Records a media row whose stored path points into the bundled builtInDecks images under
     * android_asset, tied to the given deck, card and side.
     */
    public void writeLocalImage(int uid, String fileName, long side, String url, long deckId, long cardId) throws JSONException {
        Media media = new Media(this, deckId, cardId, uid, 0);
        media.setSide(side);
        media.setIsStored("file:///android_asset/builtInDecks/Images/" + fileName);
        media.setUrl(url);
        media.saveToDatabase();
    }

    /**
     * Walks the path from the top level (parent 0). Each name reuses an unshared subfolder with
     * that name, or creates one, and the deck ends up in the last folder. For
     * ["Languages","French"] with only Languages present, French is created under it.
     */
    private void parseFolderPath(JSONArray jsonArray, Deck deck) throws JSONException {
        long folderId = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            String folderName = jsonArray.getString(i);
            long fid = findSimpleSubFolderByName(folderId, folderName);
            if (fid == folderId) {
                Folder folder = new Folder(FlashcardsHelper.this);
                folder.setParent_id(folderId);
                folder.setName(folderName);
                folder.saveToDatabase();
                folderId = folder.getId();
            } else {
                folderId = fid;
            }
        }
        deck.setFolderId(folderId);
    }

    // Returns the id of a not shared subfolder with the given name, or parentId if there is none
    private long findSimpleSubFolderByName(long parentId, String folderName) {
        String[] columns = new String[]{FlashcardsHelper.FIELD_ID};
        Cursor cursor = database.query(FlashcardsHelper.TABLE_FOLDERS, columns,
                FlashcardsHelper.FIELD_FOLDERS_NAME + "=? and " +
                        FlashcardsHelper.FIELD_FOLDERS_PARENT_ID + "=?", new String[]{
                        folderName, String.valueOf(parentId)}, null, null, null);
        // A candidate counts only when folder_sharing_info has no row with its id, so shared
        // folders with the same name are passed over.
        while (cursor.moveToNext()) {
            Cursor c = database.query(FlashcardsHelper.TABLE_FOLDER_SHARING_INFO,
                    columns, FlashcardsHelper.FIELD_ID + "=?",
                    new String[]{cursor.getString(0)}, null, null, null);
            if (!c.moveToNext()) {
                long folderId = cursor.getLong(0);
                cursor.close();
                c.close();
                return folderId;
            }
        }
        return parentId;
    }

    /**
     * Entries that are not JSON objects are skipped.
     */
    private void readCards(Deck deck, Context context, boolean isClassDeck, JSONArray cards) {
        for (int m = 0; m < cards.length(); m++) {
            JSONObject cardObject = cards.optJSONObject(m);
            if (cardObject != null) {
                readCard(deck, context, isClassDeck, cardObject);
            }
        }
    }

    /**
     * Missing fields get defaults: ID and format 0, an empty question and answer, and color 0.
     * images stays null when absent, while a missing quizOptions becomes an empty array. A present
     * images or quizOptions value that is not an array is stored as [].
     */
    private void readCard(Deck deck, Context context, boolean isClassDeck, JSONObject cardObject) {

        int shared_id = cardObject.has("ID") ? cardObject.optInt("ID") : 0;
        long format = cardObject.has("format") ? cardObject.optLong("format") : 0;

        String resources = null;
        String media = null;

        if (cardObject.has("resources")) {
            resources = cardObject.optJSONArray("resources").toString();
        }
        if (cardObject.has("media")) {
            media = cardObject.optJSONObject("media").toString();
        }
        String question = cardObject.has("question") ? cardObject.optString("question") : "";
        String answer = cardObject.has("answer") ? cardObject.optString("answer") : "";
        String images = null;
        if (cardObject.has("images")) {
            JSONArray jsonArray = cardObject.optJSONArray("images");
            images = jsonArray == null ? "[]" : jsonArray.toString();
        }
        String quizOptions;
        if (cardObject.has("quizOptions")) {
            JSONArray jsonArray = cardObject.optJSONArray("quizOptions");
            quizOptions = jsonArray == null ? "[]" : jsonArray.toString();
        } else {
            quizOptions = new JSONArray().toString();
        }

        long color = cardObject.has("color") ? cardObject.optLong("color") : 0;

        Card card = new Card(FlashcardsHelper.this);
        card.setFormat(format);
        card.setQuestion(question);
        card.setAnswer(answer);
        card.setDeck_id(deck.getId());
        card.setShared_id(shared_id);
        card.setResources(resources);
        card.setMedia(media);
        card.setImages(images);
        card.setQuizOptions(quizOptions);
        card.setColor(color);

        // The card is tied to the deck through deck.getId() and carries the JSON ID as shared_id.
        card.saveToDatabase(context, isClassDeck, true);
    }

    /**
     * packageName plus "_preferences" is the file PreferenceManager uses for default preferences,
     * so this reads the same store that setLogInID writes. While the cached id is 0, the file is
     * read again on every call.
     */
    public long getLogInID() {
        if (logInID == 0) {
            SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName() +
                    "_preferences", Context.MODE_PRIVATE);
            logInID = prefs.getLong("LogInID", 0);
        }
        return logInID;
    }

    /**
     * Stores a user row only for a positive id, then writes the LogIn flag and the id. apply
     * writes asynchronously, so the field set here is the immediate source for getLogInID. The
     * LogIn flag is written as true even when ownerId is 0.
     */
    public void setLogInID(long ownerId){
        logInID = ownerId;
        if (logInID > 0) {
            User user = new User(this, logInID);
            user.saveToDatabase();
        }

        SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName() +
                "_preferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean(appContext.getString(R.string.LogIn), true);
        prefsEdit.putLong("LogInID", logInID);
        prefsEdit.apply();
    }

    /**
     * Uses the logInID field directly, so the id must already be loaded by getLogInID or
     * setLogInID. A missing row or a NULL token gives an empty string.
     */
    public String getLoginToken() {
        String result = "";
        String[] columns = {FlashcardsHelper.FIELD_USERS_ACCESS_TOKEN};
        Cursor c = null;
        try {
            c = database.query(FlashcardsHelper.TABLE_USERS, columns,
                    FlashcardsHelper.FIELD_ID + "=?",
                    new String[]{String.valueOf(logInID)}, null, null, null);
            if (c.moveToFirst()) {
                result = c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        if (c != null) {
            c.close();
        }

        return result == null ? "" : result;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Only decks under a shared root (key above 0) are flagged as content updated, and only then
     * is reachedSizeLimit cleared.
     */
    public void setDeckContentUpdated(long deckId) {
        long rootFolderKey = getRootFolder(deckId).getSharingInfo().getKey();
        if (rootFolderKey > 0) {
            Deck deck = new Deck(this, deckId);
            deck.setSharingState(deck.getSharingState() | Sharing.SHARING_STATE_CONTENT_UPDATED);
            deck.saveToDatabase(appContext);
            reachedSizeLimit = false;
        }
    }

    /**
     * Appends folder names from the top down and leaves out the top folder, whose parent_id is 0
     * or less. For Root, A, B nested in that order, calling with B returns ["A","B"].
     */
    public JSONArray getSharedPathArray(long folderId, JSONArray arr) {
        Folder folder = new Folder(this, folderId);
        if (folder.getParent_id() > 0){
            arr = getSharedPathArray(folder.getParent_id(), arr);
            arr.put(folder.getName());
        }
        return arr;
    }

    public boolean isReachedSizeLimit() {
        return reachedSizeLimit;
    }

    public void setReachedSizeLimit(boolean reachedSizeLimit) {
        this.reachedSizeLimit = reachedSizeLimit;
    }

    /**
     * True when a user row with this id has a non-empty access token. The id is spliced into the
     * selection as a number.
     */
    public boolean isAuthUser(long fbid) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = getDatabase().query(FlashcardsHelper.TABLE_USERS,
                    new String[]{FlashcardsHelper.FIELD_ID},
                    FlashcardsHelper.FIELD_USERS_ACCESS_TOKEN + "<>'' and " + FIELD_ID + "=" + fbid,
                    null, null, null, null, null);
            if (cursor.moveToNext()) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Broadcasts locally with the action named in the toast_receiver resource, carrying the text
     * in the message extra.
     */
    public void sendToast(String message) {
        Intent intent = new Intent(getAppContext().getString(R.string.toast_receiver));
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
    }

    public static boolean isReviewLegacyMode() {
        return reviewLegacyMode;
    }

    public static void setReviewLegacyMode(boolean reviewLegacyMode) {
        FlashcardsHelper.reviewLegacyMode = reviewLegacyMode;
    }

    /**
     * Collects shared folders (key above 0) where the given user is either the owner or the
     * authorized user.
     */
    public ArrayList<FolderSharingInfo> getFolderSharedInfo(long id) {
        Cursor cursor = null;
        ArrayList<FolderSharingInfo> result = new ArrayList<>();
        String[] columns = {FIELD_ID};
        try {
            cursor = getReadableDatabase().query(TABLE_FOLDER_SHARING_INFO, columns,
                    FlashcardsHelper.FIELD_KEY + ">0 AND (" +
                            FlashcardsHelper.FIELD_OWNER_ID + "=" + id + " OR " +
                            FlashcardsHelper.FIELD_FOLDER_SHARING_INFO_AUTH_USER_ID + "=" + id + ")", null,
                    null, null, null);
            while (cursor.moveToNext()) {
                result.add(new FolderSharingInfo(this, cursor.getLong(0)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Outside a class-attached group, the deck joins its root folder's sharing when that root is
     * shared. Inside a group whose settings still have key 0, the deck is only flagged, the
     * service is asked to create the group, and the method returns before sendUpdatedDeck.
     * Otherwise the deck joins the group's sharing. Every path except that early return ends by
     * sending the deck as updated.
     */
    public void tryShareDeck(Deck deck) {
        Folder attachedGroup = getClassAttachedGroup(deck.getFolderId());
        if (attachedGroup == null) {
            FolderSharingInfo sharingInfo = getRootFolder(deck.getId()).getSharingInfo();
            if (sharingInfo.getKey() > 0) {
                addDeckSharingInfo(sharingInfo, deck);
            }
        } else {
            if (attachedGroup.getGroupSettings() != null) {
                if (attachedGroup.getGroupSettings().getKey() == 0) {
                    deck.setSharingState(deck.getSharingState() | Sharing.SHARING_STATE_CONTENT_UPDATED | Sharing.SHARING_STATE_SHARED_FOR_CLASS);
                    deck.saveToDatabase(appContext);
                    groupAttachedCreate(attachedGroup);
                    return;
                }
                addDeckSharingInfo(attachedGroup.getSharingInfo(), deck);
            }
        }
        deck.sendUpdatedDeck(appContext);
    }

    /**
     * The service receives the folder id, the class key as parent_class_key and the student id
     * from the group settings.
     */
    public void groupAttachedCreate(Folder folder) {
        Log.d(LOG_TAG, "group_attachedcreate");
        Intent intent = new Intent(getAppContext(), SharingIntentService.class);
        intent.putExtra("method", "group_attachedcreate");
        intent.putExtra(FIELD_FOLDER_ID, folder.getId());
        intent.putExtra("parent_class_key", folder.getGroupSettings().getPck());
        intent.putExtra("student_id", folder.getGroupSettings().getStid());
        getAppContext().startService(intent);
    }

    /**
     * The owner comes from the folder's authorized user only when the deck has none yet. The group
     * key and the content-updated flag are then set and saved.
     */
    public void addDeckSharingInfo(FolderSharingInfo sharingInfo, Deck deck){
        deck.setId(deck.getId());
        if (deck.getOwnerId() == 0) {
            deck.setOwnerId(sharingInfo.getAuthUserId());
        }
        deck.setGroupKey(sharingInfo.getKey());
        deck.setSharingState(deck.getSharingState() | Sharing.SHARING_STATE_CONTENT_UPDATED);
        deck.saveToDatabase(appContext);
    }

    /**
     * A Class folder counts as foreign when someone other than the logged-in user owns it.
     */
    public boolean isForeignClass(Folder folder) {
        FolderSharingInfo folderSharingInfo = folder.getSharingInfo();
        return "Class".equals(folderSharingInfo.getType()) &&
                folderSharingInfo.getOwnerId() != getLogInID();
    }

    /**
     * Type 1 folders and attached groups never count. For any other folder, the parent folder
     * decides.
     */
    private boolean isParentForeignClass(Folder folder) {
        if (1L == folder.getType()) {
            return false;
        }
        if (folder.getGroupSettings() != null) {
            return false;
        }
        return isForeignClass(new Folder(this, folder.getParent_id()));
    }

    public void cleanAuthUserIDForTeacherLogout(long prevLogInID) {
        // write to database:
        // update folder_sharing_info set auth_user_id=0 where auth_user_id={user_id} and owner_id={user_id}
        try {
            getReadableDatabase().execSQL("update " + TABLE_FOLDER_SHARING_INFO +
                    " set auth_user_id=0 where auth_user_id=" + prevLogInID + " and " +
                    FIELD_OWNER_ID + "=" + prevLogInID);
        } catch (SQLException e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(MainFragment.LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * For each attached group bound to this class key and the leaving student, moves its folder
     * under the new folder and names it from my_class_folder. It then drops the deck sharing rows,
     * the folder sharing row and the settings, leaving the content as plain folders. The group key
     * is read before its sharing row is deleted.
     */
    private void unShareStudentsFolders(FolderSharingInfo fsi, Folder folder) {
        SQLiteDatabase db = getReadableDatabase();
        String stmt = FlashcardsHelper.FIELD_GROUP_SETTINGS_PCK + "=" + fsi.getKey() + " and "
                + FlashcardsHelper.FIELD_GROUP_SETTINGS_STID + "=" + fsi.getAuthUserId();
        Cursor c = db.query(true, FlashcardsHelper.TABLE_GROUP_SETTINGS,
                new String[]{FlashcardsHelper.FIELD_ID}, stmt, null, null, null, null, null);
        while (c.moveToNext()) {
            long id = c.getLong(0);
            Folder gf = new Folder(this, id);
            gf.setParent_id(folder.getId());
            gf.setName(getAppContext().getString(R.string.my_class_folder));
            gf.saveToDatabase();
            stmt = FlashcardsHelper.FIELD_DECKS_SHARING_INFO_GROUP_KEY + " = " + gf.getSharingInfo().getKey();
            Cursor cursor = db.query(true, FlashcardsHelper.TABLE_DECK_SHARING_INFO,
                    new String[]{FlashcardsHelper.FIELD_ID}, stmt, null, null, null, null, null);

            while (cursor.moveToNext()) {
                stmt = FlashcardsHelper.FIELD_ID + "=" + cursor.getLong(0);
                db.delete(FlashcardsHelper.TABLE_DECK_SHARING_INFO, stmt, null);
            }
            cursor.close();

            stmt = FlashcardsHelper.FIELD_ID + "=" + id;
            db.delete(FlashcardsHelper.TABLE_FOLDER_SHARING_INFO, stmt, null);

            stmt = FlashcardsHelper.FIELD_ID + "=" + id;
            db.delete(FlashcardsHelper.TABLE_GROUP_SETTINGS, stmt, null);
        }
        c.close();
    }

    /**
     * Student folders are moved out before the class folder is deleted, because deleteFolder
     * removes every subfolder. The new folder takes the class folder's name.
     */
    public void leaveClass(FolderSharingInfo fsi, Folder folder) {
        if (fsi.getAuthUserId() > 0) {
            Folder leftClassFolder = new Folder(this);
            leftClassFolder.setName(folder.getName());
            leftClassFolder.saveToDatabase();

            unShareStudentsFolders(fsi, leftClassFolder);

        }
        deleteFolder(folder.getId(), false);
    }

    /**
     * Stored subscriptions are loaded before the runnable, so inAppSubs is filled even if billing
     * never connects. run() executes the SecondRunnable on the current thread.
     */
    public void initInApps() {
        readStoredSubscriptions();

        new Thread(new SecondRunnable(this)).run();
    }

    /**
     * A later row overwrites an earlier one with the same product id. auto_renewing counts as true
     * only when it equals 1.
     */
    public void readStoredSubscriptions() {
        Cursor cursor = null;
        try {
            String[] columns = new String[]{
                    FlashcardsHelper.FIELD_SUBSCRIPTIONS_ORDER_ID,
                    FlashcardsHelper.FIELD_SUBSCRIPTIONS_PRODUCT_ID,
                    FlashcardsHelper.FIELD_SUBSCRIPTIONS_PURCHASE_TIME,
                    FlashcardsHelper.FIELD_SUBSCRIPTIONS_PURCHASE_TOKEN,
                    FlashcardsHelper.FIELD_SUBSCRIPTIONS_AUTO_RENEWING,
            };
            cursor = database.query(FlashcardsHelper.TABLE_SUBSCRIPTIONS, columns,
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                InAppPurchase inAppPurchase = new InAppPurchase(cursor.getString(0), cursor.getString(1),
                        cursor.getLong(2), cursor.getString(3), cursor.getInt(4) == 1
                );
                inAppSubs.put(inAppPurchase.getProductId(), inAppPurchase);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Binds to the billing service by action with its package set explicitly, since bindService
     * needs an explicit intent. On connection, products and subscriptions are fetched before
     * purchases, because storing a purchase needs its product in inAppProducts. A
     * BillingUnavailableException stops the sequence before purchases and shows its message.
     */
    private void initInAppProducts() {

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    initProducts(mService);
                    initSubscriptions(mService);
                    initPurchases(mService);
                } catch (BillingUnavailableException e) {
                    e.printStackTrace();
                    if (e.getLocalizedMessage() != null) {
                        Toast.makeText(appContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        appContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

    }

    public void initProducts(IInAppBillingService mService) throws BillingUnavailableException {
        InAppProduct product = getInApps("ultimate_edition", INAPP, mService);
        if (product != null) {
            inAppProducts.put(product.getProductId(), product);
        }
    }

    public void initSubscriptions(IInAppBillingService mService) throws BillingUnavailableException {
        InAppProduct product = getInApps("1_year_individual", SUBS, mService);
        if (product != null) {
            inAppProducts.put(product.getProductId(), product);
        }
        product = getInApps("1_month_individual", SUBS, mService);
        if (product != null) {
            inAppProducts.put(product.getProductId(), product);
        }
    }

    /**
     * Asks for one product id with API version 3. A RESPONSE_CODE other than 0 throws
     * BillingUnavailableException. Products already in inAppProducts are not replaced, and the
     * returned product is the last one parsed. Remote or JSON errors are logged and return what
     * was parsed so far, which may be null.
     */
    private InAppProduct getInApps(String code, String type, IInAppBillingService mService) throws BillingUnavailableException {
        InAppProduct product = null;

        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(code);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            Bundle skuDetails = mService.getSkuDetails(3, appContext.getPackageName(),
                    type, querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");
                if (responseList != null) {
                    for (String listItem : responseList) {
                        JSONObject json = new JSONObject(listItem);
                        product = new InAppProduct(json);
                        if (!inAppProducts.containsKey(product.getProductId())) {
                            inAppProducts.put(product.getProductId(), product);
                        }
                    }
                }
            } else {
                throw new BillingUnavailableException("Billing unavailable!");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return product;
    }

    /**
     * Fetches one-time items, then subscriptions, then rereads the subscriptions table so
     * inAppSubs also holds rows stored earlier.
     */
    public void initPurchases(IInAppBillingService mService) {
        getPurchasedInApp(mService);
        getPurchasedSubscriptions(mService);
        readStoredSubscriptions();
    }

    private void getPurchasedInApp(IInAppBillingService mService) {
        getPurchases(INAPP, mService);
    }

    private void getPurchasedSubscriptions(IInAppBillingService mService) {
        getPurchases(SUBS, mService);
    }

    /**
     * Pages through purchases while the service returns a continuation token, and a failing
     * response code ends the loop. For subscriptions, each successful page first replaces
     * inAppSubs with an empty map.
     */
    private void getPurchases(String type, IInAppBillingService mService) {
        String token = null;

        do {
            try {
                Bundle ownedItems = mService.getPurchases(3, appContext.getPackageName(),
                        type, token);

                if (ownedItems.getInt("RESPONSE_CODE", -1) == 0) {
                    if (SUBS.equals(type)) {
                        inAppSubs = new HashMap<>();
                    }
                } else {
                    return;
                }

                token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                ArrayList<String> responseList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                if (responseList != null) {
                    // Clears auto_renewing on error-free subscription rows before reading the
                    // page. Only purchases the service still reports as auto-renewing get the flag
                    // back through storePurchasedSubscription.
                    reset_renew_without_error();
                    for (String listItem : responseList) {
                        readPurchase(listItem);
                    }
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } while (token != null);

    }

    private void reset_renew_without_error() {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_SUBSCRIPTIONS_AUTO_RENEWING, 0);
        database.update(TABLE_SUBSCRIPTIONS, cv, FlashcardsHelper.FIELD_SUBSCRIPTIONS_ERROR + "=0",
                null);
    }

    /**
     * JSON with an autoRenewing key is treated as a subscription and stored in the table. Without
     * that key, the purchase is a one-time product recorded as a preference. Parse errors are
     * logged and the item is skipped.
     */
    public void readPurchase(String listItem) {
        try {
            JSONObject json = new JSONObject(listItem);
            InAppPurchase inAppPurchase = new InAppPurchase(json);
            String productId = inAppPurchase.getProductId();
            if (inAppSubs.containsKey(productId)) {
                InAppPurchase existedPurchase = inAppSubs.get(productId);
                if (existedPurchase.getPurchaseTime() < inAppPurchase.getPurchaseTime()) {
                    inAppSubs.remove(existedPurchase.getProductId());
                }
            } else {
                inAppSubs.put(productId, inAppPurchase);
            }

            if (json.has("autoRenewing")) {
                storePurchasedSubscription(inAppPurchase);
            } else {
                savePurchasedInApp(productId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored unless the product is known. An existing order is rewritten when its stored row
     * still renews or the new data renews, and a non-renewing update to a non-renewing row is left
     * alone. An unknown order is inserted.
     */
    private void storePurchasedSubscription(InAppPurchase inAppPurchase) {
        String productId = inAppPurchase.getProductId();
        if (inAppProducts.containsKey(productId)) {
            Cursor cursor = database.rawQuery("select " + FIELD_SUBSCRIPTIONS_AUTO_RENEWING +
                    " from " + TABLE_SUBSCRIPTIONS + " where " + FIELD_SUBSCRIPTIONS_ORDER_ID + "=?",
                    new String[]{inAppPurchase.getOrderId()});
            if (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0) {
                    updatePurchase(inAppPurchase, database, productId);
                } else if (inAppPurchase.isAutoRenewing()) {
                    updatePurchase(inAppPurchase, database, productId);
                }
            } else {
                insertPurchase(inAppPurchase, database, productId);
            }
            cursor.close();
        }
    }

    private void insertPurchase(InAppPurchase inAppPurchase, SQLiteDatabase db, String productId) {
        try {
            db.insert(TABLE_SUBSCRIPTIONS, null, getPurchaseValues(inAppPurchase, productId));
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    private void updatePurchase(InAppPurchase inAppPurchase, SQLiteDatabase db, String productId) {
        db.update(TABLE_SUBSCRIPTIONS, getPurchaseValues(inAppPurchase, productId), FIELD_SUBSCRIPTIONS_ORDER_ID + "=?",
                new String[]{inAppPurchase.getOrderId()});
    }

    /**
     * The end time starts at the purchase time and moves forward by whole periods until it lies
     * after now. A monthly purchase made 70 days ago gets three months added and ends about 20
     * days ahead. Other periods leave it at the purchase time. The product must already be in
     * inAppProducts. The error flag is reset to 0.
     */
    @NonNull
    private ContentValues getPurchaseValues(InAppPurchase inAppPurchase, String productId) {
        InAppProduct inAppProduct = inAppProducts.get(productId);
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(inAppPurchase.getPurchaseTime());
        if ("P1Y".equals(inAppProduct.getSubscriptionPeriod())) {
            do {
                endTime.add(Calendar.YEAR, 1);
            } while (endTime.before(Calendar.getInstance()));
        }
        if ("P1M".equals(inAppProduct.getSubscriptionPeriod())) {
            do {
                endTime.add(Calendar.MONTH, 1);
            } while (endTime.before(Calendar.getInstance()));
        }

        ContentValues values = new ContentValues();
        values.put(FIELD_SUBSCRIPTIONS_PRODUCT_ID, productId);
        values.put(FIELD_SUBSCRIPTIONS_ORDER_ID, inAppPurchase.getOrderId());
        values.put(FIELD_SUBSCRIPTIONS_PURCHASE_TIME, inAppPurchase.getPurchaseTime());
        values.put(FIELD_SUBSCRIPTIONS_PURCHASE_TOKEN, inAppPurchase.getPurchaseToken());
        values.put(FIELD_SUBSCRIPTIONS_END_TIME, endTime.getTimeInMillis());
        values.put(FIELD_SUBSCRIPTIONS_AUTO_RENEWING, inAppPurchase.isAutoRenewing() ? 1 : 0);
        values.put(FIELD_SUBSCRIPTIONS_ERROR, 0);
        return values;
    }

    /**
     * Stores an MD5 of the installation id and product id under the product's key, and turns on
     * the ultimate edition flag when that product is bought. The stored value persists only if the
     * key's row already exists.
     */
    private void savePurchasedInApp(String productId) {
        setPreferenceValue(productId, Installation.toMD5(Installation.id() + " " + productId));
        if (!App.isUltimateEdition() && "ultimate_edition".equals(productId)) {
            App.setUltimateEdition(true);
        }
    }

    public ServiceConnection getmServiceConn() {
        return mServiceConn;
    }

    public IInAppBillingService getmService() {
        return mService;
    }

    public HashMap<String, InAppProduct> getInAppProducts() {
        return inAppProducts;
    }

    /**
     * Both entry points only start the billing service binding.
     */
    void firstRun() {
        initInAppProducts();
    }

    void secondRun() {
        initInAppProducts();
    }

    /**
     * item is the position in the AddDeckMenuItems list. Position 0 opens the deck editor for a
     * new deck (id 0) in the folder, 1 asks for a folder name, 2 starts a shared folder, 3 asks
     * for an invitation code and 4 opens the import screen. A reordered array changes which action
     * runs.
     */
    void onNewDeckTypeClick(long parentId, Activity activity, DialogInterface di, int item) {
            switch (item) {
                case 0:
                    Bundle bundle = new Bundle();
                    bundle.putLong(FIELD_FOLDERS_PARENT_ID, parentId);
                    bundle.putLong(FIELD_DECK_ID, 0);
                    Intent intent = new Intent(activity, DeckEditActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                    break;
                case 1:
                    showFolderNameEditor(activity, parentId, null, false);
                    break;
                case 2:
                    startSharedFolderCreate(activity, parentId);
                    break;
                case 3:
                    startEnterInvitationCode(activity);
                    break;
                case 4:
                    startQuizletImport(parentId);
                    break;
                default:
                    break;
            }
    }

    /**
     * Opens the preferences screen from the prompt's positive button.
     */
    static void onLogInPromptYes(Activity context, DialogInterface di, int which) {
        context.startActivity(
                    new Intent(context, PreferencesActivity.class));
    }

    /**
     * Creates the folder from the typed name and starts sharing it only when sharing was requested
     * and the save produced a positive id.
     */
    void onFolderCreateSave(final View folderNameDialog, long parentId, final boolean isStartShare, DialogInterface di, int which) {
                EditText editText = folderNameDialog.findViewById(R.id.et_name);
                long folderId = createFolder(editText.getText().toString(), parentId);
                if (isStartShare && folderId > 0) {
                    startFolderShare(folderId);
                }
    }

    /**
     * After renaming, marks the folder's decks as updated through SharingManager.
     */
    static void onFolderRenameSave(final View folderNameDialog, Folder folder, DialogInterface di, int which) {
                EditText editText1 = folderNameDialog.findViewById(R.id.et_name);
                folder.setName(editText1.getText().toString());
                folder.saveToDatabase();
                SharingManager.setUpdatedDecksInFolder(folder.getId());
    }

    static void onDialogCancel(DialogInterface di, int which) {
        di.cancel();
    }

    /**
     * Asks the input method to show the keyboard for the name field once the dialog appears.
     */
    static void onFolderNameShow(Activity context, final View folderNameDialog, DialogInterface dialog) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(folderNameDialog.findViewById(R.id.et_name), InputMethodManager.SHOW_IMPLICIT);
            }
    }

    /**
     * Recreates the activity once the dialog is dismissed, whichever button closed it.
     */
    static void onFolderNameDismiss(Activity context, DialogInterface dialog) {
        context.recreate();
    }

    /**
     * An empty code sends nothing. Otherwise the code goes to MainFragment.sendAuthRequest with
     * the application context.
     */
    static void onInvitationCodeJoin(final EditText editText, DialogInterface di, int which) {
                String inviteCode = editText.getText().toString();
                if (!inviteCode.isEmpty()) {
                    MainFragment.sendAuthRequest(inviteCode, getAppContext());
                }
    }
}
