/*
 * Synchronises the local flashcard database with a deck-sharing server over HTTPS. It requests a
 * delta of group changes, downloads waiting decks and their media, uploads changed decks with
 * their media, and creates, forgets or prunes shared groups. executeSharingRequest runs one sync
 * pass in a fixed order, while the group and folder methods are called on their own for single
 * actions. Each request sends name/value pairs with a user's token, user id and ServerLicense
 * fields, and any JSON error_message is broadcast through sendNotify. A shared transaction string
 * links media calls to the deck upload that follows them.
 */
package com.lorvavo.flashcards.sharing;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.widget.Toast;

import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.billing.ServerLicense;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.https.HttpsClient;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.DeckSharingInfo;
import com.lorvavo.flashcards.pojos.Folder;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;
import com.lorvavo.flashcards.pojos.GroupSettings;
import com.lorvavo.flashcards.pojos.Media;
import com.lorvavo.flashcards.pojos.User;
import com.lorvavo.flashcards.preferences.StudentNameForPublicClassActivity;
import com.lorvavo.flashcards.sharing.readers.DeltaReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharingManager {

    /**
     * Path segments appended to the sharing server URL to name each endpoint; every request method
     * below posts to or queries one of these paths.
     */
    public static final String REQUEST_METHOD_DELTA = "delta";
    public static final String REQUEST_METHOD_AUTH = "auth";
    public static final String REQUEST_METHOD_GROUP_CREATE = "group_create";
    public static final String REQUEST_METHOD_GROUP_ATTACHED_CREATE = "group_attachedcreate";
    public static final String REQUEST_METHOD_GROUP_FORGET = "group_forget";
    public static final String REQUEST_METHOD_DECK_GET = "deck_get";
    public static final String REQUEST_METHOD_DECK_PUT = "deck_put";
    public static final String REQUEST_METHOD_IMAGE_PUT = "image_put";
    public static final String REQUEST_METHOD_IMAGE_GET = "image_get";
    public static final String REQUEST_METHOD_IMAGE_REMOVE = "image_remove";
    public static final String REQUEST_METHOD_GROUP_RESET_CLASS_TOKENS = "reset_classTokens";
    public static final String REQUEST_METHOD_GROUP_REMOVE_FOLDER = "group_remove_folder";
    public static final String REQUEST_METHOD_GROUP_ADD_FOLDER = "group_add_folder";
    public static final String REQUEST_METHOD_DECK_REMOVE = "deck_remove";

    private static final String LOG_TAG = SharingManager.class.getName();
    /**
     * Media strings queued per deck id for the image_remove call made by removeMedia; deckPut
     * clears the deck's list once the deck request has been sent.
     */
    public static LongSparseArray<ArrayList<String>> removeMediaMap = new LongSparseArray<ArrayList<String>>();
    /**
     * Media rows queued per deck id for upload by putMedia; deckPut clears the deck's list after
     * sending the deck, so each queued item is uploaded with one deck put.
     */
    public static LongSparseArray<ArrayList<Media>> putMediaMap = new LongSparseArray<ArrayList<Media>>();
    /**
     * The single instance handed out by getInstance.
     */
    private static SharingManager singleton;
    /**
     * Reset to false at the start of each executeSharingRequest pass and set to true by
     * showAndroidException or by a JSON failure in getGroupsByUser, so it reports whether the
     * current pass hit one of those errors.
     */
    public static boolean brokenSharing = false;
    private Context appContext;
    /**
     * Holds the user last loaded in refreshSharingByUsers or last written in reauthenticate.
     */
    private User reAuthenticatedUser;
    private SQLiteDatabase db;
    private FlashcardsHelper helper;
    /**
     * Server-issued tr value passed from image_remove and image_put replies into the next request;
     * deckPut sends it with the deck and then sets it back to "0", and a failed media upload also
     * resets it.
     */
    private String transaction = "0";

    /**
     * Keeps the context for broadcasts, toasts and activity starts, and caches the helper's
     * database handle used by most queries in this class.
     */
    public SharingManager(Context context) {
        appContext = context;
        helper = FlashcardsHelper.getInstance(context);
        db = helper.getDatabase();
    }

    /**
     * Creates the instance lazily with the first context passed in; later calls return that
     * instance and ignore their argument.
     */
    public static SharingManager getInstance(Context context) {
        if (singleton == null) {
            singleton = new SharingManager(context);
        }
        return singleton;
    }


    /**
     * Runs one full sync pass on the calling thread. tokenDropbox is the access token sent with
     * the delta request, dateLastSync is parsed as the user id for the licence and userID fields,
     * and method is sent as the name field. Exceptions from the steps are caught and logged here
     * or inside each step, so none reaches the caller.
     */
    public void executeSharingRequest(String tokenDropbox, String requestMethod, String method, String dateLastSync) {
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "executeSharingRequest() : start");
        }
        // Cleared first so the flag reflects only failures seen during this pass.
        brokenSharing = false;
        try {
            JSONObject groups;
            // An auth request sends an empty groups object, so the server receives no per-group
            // revisions; other requests send the revisions stored for the user id given in
            // dateLastSync.
            if ((REQUEST_METHOD_AUTH).equals(requestMethod))
                groups = new JSONObject();
            else
                groups = getGroupsByUser(dateLastSync);

            // A non-empty token asks the server for this user's delta; an empty one instead
            // refreshes every user that owns or is authorised on a shared folder. A null token
            // throws here, which skips all later steps and is only logged.
            if (tokenDropbox.length() > 0)
                getDeltaByUser(tokenDropbox, dateLastSync, groups, method, requestMethod);
            else
                restoreSharingState();
            // The remaining steps each select their own work from the database and run in this
            // order: fetch decks waiting for data, download card media, upload changed decks, then
            // create server groups for new student folders.
            receiveWaitingForDataDecks();
            requestMediaData();
            sendUpdatedDecks();
            sendNewStudentGroupDecks();

        } catch (Exception ex) {
            // A failure in any step stops the rest of the pass; it is printed but not reported to
            // the user.
            printException(ex);
        }

        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "executeSharingRequest() : end");
        }
    }


    private void restoreSharingState() {
        refreshSharingByUsers();
    }


    /**
     * Downloads every shared deck flagged as waiting for data. The first half of the union takes
     * decks whose folder has an authorised user with a non-empty token; the second half takes
     * decks whose folder has auth_user_id 0, returning id 0 and an empty token that are then
     * replaced by the logged-in user's. A broadcast without extras is sent for every deck
     * requested.
     */
    public void receiveWaitingForDataDecks() {

        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "receiveWaitingForDataDecks() : start");
        }

        Cursor cursor = null;
        try {
            String sql = "SELECT \n"
                    + "  dsi.key, \n"
                    + "  dsi.group_key, \n"
                    + "  dsi.revision, \n"
                    + "  u._id, \n" + "  u.access_token,\n"
                    + "  fsi._id as folder_id \n"
                    + "FROM \n" + "  deck_sharing_info dsi,\n"
                    + "  folder_sharing_info fsi,\n"
                    + "  users u" + "\n"
                    + "WHERE \n"
                    + "  u.access_token > ''"
                    + "\n  and dsi.sharing_state & ?"
                    + "\n  and dsi.group_key = fsi.key"
                    + "\n  and u._id = fsi.auth_user_id" + "\n"
                    + "UNION \n" + "SELECT \n"
                    + "  dsi.key, \n"
                    + "  dsi.group_key, \n"
                    + "  dsi.revision, \n" + "  0, \n"
                    + "  '',\n"
                    + "  fsi._id\n" + "FROM \n"
                    + "  deck_sharing_info dsi,"
                    + "\n" + "  folder_sharing_info fsi" + "\n"
                    + "WHERE \n"
                    + "   dsi.sharing_state & ?\n"
                    + "  and dsi.group_key = fsi.key" + "\n"
                    + "  and fsi.auth_user_id = 0";
            // 8 is the sharing state flag of decks waiting for data
            cursor = db.rawQuery(sql, new String[]{
                    String.valueOf(Sharing.SHARING_STATE_WAITING_DATA),
                    String.valueOf(Sharing.SHARING_STATE_WAITING_DATA)});
            while (cursor.moveToNext()) {
                long deckKey = cursor.getLong(0);
                String groupKey = cursor.getString(1);
                String revision = cursor.getString(2);
                long authUserID = cursor.getLong(3);
                String authUserTmpToken = cursor.getString(4);
                long folderSharingInfoId = cursor.getLong(5);
                // Rows from the second half of the union carry user 0, so the logged-in id and
                // token are used instead; when that id is not positive the deck is skipped.
                if (authUserID == 0) {
                    authUserID = helper.getLogInID();
                    authUserTmpToken = helper.getLoginToken();
                }
                if (authUserID > 0) {
                    // Form fields for deck_get; deckKey names the deck and rev sends the locally
                    // stored revision.
                    List<BasicNameValuePair> nameValuesPairs = new ArrayList<>();
                    nameValuesPairs.add(new BasicNameValuePair("access_token", authUserTmpToken));
                    nameValuesPairs.add(new BasicNameValuePair("userID", String.valueOf(authUserID)));
                    nameValuesPairs.add(new BasicNameValuePair("deckKey", String.valueOf(deckKey)));
                    nameValuesPairs.add(new BasicNameValuePair("dscVer", "20"));
                    nameValuesPairs.add(new BasicNameValuePair("expires", "0"));
                    nameValuesPairs.add(new BasicNameValuePair("grpKey", groupKey));
                    // The licence is initialised per user so productVer and plv belong to the user
                    // making the request.
                    ServerLicense serverLicense = new ServerLicense();
                    serverLicense.init(authUserID);
                    nameValuesPairs.add(new BasicNameValuePair("productVer", serverLicense.serverProductVersion()));
                    nameValuesPairs.add(new BasicNameValuePair("plv", serverLicense.productLocalVersion()));
                    nameValuesPairs.add(new BasicNameValuePair("rev", revision));

                    // deckRequest stores the downloaded deck itself; its return value is an error
                    // text, used here only for logging.
                    String response = deckRequest(nameValuesPairs, deckKey, folderSharingInfoId);
                    if (Installation.IS_DEBUG && response != null) {
                        Log.d(LOG_TAG, "receiveWaitingForDataDecks() : end");
                    }

                    // Sent for each deck requested, whether or not the download succeeded.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(SharingIntentService.ACTION_SHARING_INTENT_SERVICE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    appContext.sendBroadcast(broadcastIntent);
                }
            }
        } catch (Exception ex) {
            // A failure ends the remaining rows; the cursor is still closed below because the
            // close sits after the catch.
            ex.printStackTrace();
            if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
        }
        if (cursor != null) {
            cursor.close();
        }

        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "receiveWaitingForDataDecks() : end");
        }
    }

    /**
     * Downloads images and sounds for shared decks that have at least one card with resources,
     * images or media set. The user is chosen by the same two-part union as in
     * receiveWaitingForDataDecks, without a sharing-state filter. Because UNION removes duplicate
     * rows and no card column is selected, each deck appears once however many cards qualify.
     */
    public void requestMediaData() {
        Cursor cursor = null;
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "requestMediaData() : start");
        }
        try {
            String sql = "SELECT \n" + "  dsi.key, \n"
                    + "  dsi.group_key, \n"
                    + "  dsi.revision, \n"
                    + "  u._id, \n" + "  u.access_token,\n"
                    + "  fsi._id as folder_id\n"
                    + "FROM \n" + "  deck_sharing_info dsi,"
                    + "\n" + "  folder_sharing_info fsi,"
                    + "\n" + "  users u, \n" + "  cards c"
                    + "\n" + "WHERE \n"
                    + "  u.access_token > ''"
                    + "\n  and dsi.group_key = fsi.key"
                    + "\n  and u._id = fsi.auth_user_id\n"
                    + "  and c.deck_id = dsi._id \n"
                    + "  and not (resources is null and images is null and media is null)\n" + "UNION \n"
                    + "SELECT \n" + "  dsi.key, \n"
                    + "  dsi.group_key, \n"
                    + "  dsi.revision, \n" + "  0, \n"
                    + "  '',\n"
                    + "  fsi._id\n" + "FROM \n"
                    + "  deck_sharing_info dsi,"
                    + "\n" + "  folder_sharing_info fsi,"
                    + "\n" + "  cards c" + "\n"
                    + "WHERE \n"
                    + "  dsi.group_key = fsi.key"
                    + "\n" + "  and fsi.auth_user_id = 0"
                    + "\n  and c.deck_id = dsi._id \n"
                    + "  and not (resources is null and images is null and media is null)";
            // No parameters are bound: unlike the other sync queries this one does not test
            // sharing_state.
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                long deckKey = cursor.getLong(0);
                String groupKey = cursor.getString(1);
                String revision = cursor.getString(2);
                long authUserID = cursor.getLong(3);
                String authUserTmpToken = cursor.getString(4);
                // Same fallback to the logged-in user as for waiting decks; a non-positive id
                // skips the deck.
                if (authUserID == 0) {
                    authUserID = helper.getLogInID();
                    authUserTmpToken = helper.getLoginToken();
                }
                if (authUserID > 0) {
                    // Same deck_get style fields; getMediaForDeck reads deckKey from them and
                    // getMedia reuses the whole list as query parameters for image_get.
                    List<BasicNameValuePair> nameValuesPairs = new ArrayList<>();
                    nameValuesPairs.add(new BasicNameValuePair(
                            "access_token", authUserTmpToken));
                    nameValuesPairs.add(new BasicNameValuePair(
                            "userID", String
                            .valueOf(authUserID)));
                    nameValuesPairs.add(new BasicNameValuePair("deckKey",
                            String.valueOf(deckKey)));
                    nameValuesPairs.add(new BasicNameValuePair(
                            "dscVer",
                            "20"));
                    nameValuesPairs.add(new BasicNameValuePair(
                            "expires", "0"));
                    nameValuesPairs.add(new BasicNameValuePair(
                            "grpKey", groupKey));
                    ServerLicense serverLicense = new ServerLicense();
                    serverLicense.init(authUserID);
                    nameValuesPairs.add(new BasicNameValuePair(
                            "productVer", serverLicense
                            .serverProductVersion()));
                    nameValuesPairs.add(new BasicNameValuePair(
                            "plv",
                            serverLicense
                                    .productLocalVersion()));
                    nameValuesPairs.add(new BasicNameValuePair(
                            "rev", revision));
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final List<BasicNameValuePair> valuePairs = nameValuesPairs;
                    // run() is called directly rather than start(), so the body executes on this
                    // thread and each deck's media finishes downloading before the next row is
                    // read.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getMediaForDeck(valuePairs);
                            } catch (HttpResponseException ex) {
                                printException(ex);
                            } catch (Exception e) {
                                printException(e);
                            }
                        }
                    }).run();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
        }
        if (cursor != null) {
            cursor.close();
        }
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "requestMediaData() : end");
        }
    }

    /**
     * Uploads every shared deck flagged as content-updated. Rows come from folders with an
     * authorised user holding a token, or from folders authorised to nobody or to the logged-in
     * user; in the latter half the user id column is 0 and deckPutPrepare swaps in the logged-in
     * user.
     */
    public void sendUpdatedDecks() {

        Cursor cursor = null;

        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "sendUpdatedDecks() : start");
        }

        try {
            String sql = "SELECT \n" + "  dsi.key, \n"
                    + "  dsi.group_key, \n"
                    + "  dsi.revision, \n"
                    + "  u._id, \n" + "  u.access_token,\n"
                    + "  fsi._id as folder_id, \n"
                    + "  dsi._id as deck_id\n"
                    + "FROM \n" + "  deck_sharing_info dsi,"
                    + "\n" + "  folder_sharing_info fsi,"
                    + "\n" + "  users u" + "\n"
                    + "WHERE \n"
                    + "  u.access_token > ''"
                    + "\n  and dsi.sharing_state & ?"
                    + "\n  and dsi.group_key = fsi.key"
                    + "\n  and u._id = fsi.auth_user_id"
                    + "\n" + "UNION \n" + "SELECT \n"
                    + "  dsi.key, \n"
                    + "  dsi.group_key, \n"
                    + "  dsi.revision, \n" + "  0, \n"
                    + "  '',\n"
                    + "  fsi._id as folder_id,\n"
                    + "  dsi._id as deck_id\n" + "FROM \n"
                    + "  deck_sharing_info dsi,"
                    + "\n" + "  folder_sharing_info fsi"
                    + "\n" + "WHERE \n"
                    + "   dsi.sharing_state & ?"
                    + "\n" + "  and dsi.group_key = fsi.key"
                    + "\n"
                    + "  and (fsi.auth_user_id = 0 or fsi.auth_user_id = ?)";
            // 32 is the sharing state flag of updated decks waiting to be sent
            cursor = db
                    .rawQuery(
                            sql,
                            new String[]{
                                    String.valueOf(Sharing.SHARING_STATE_CONTENT_UPDATED),
                                    String.valueOf(Sharing.SHARING_STATE_CONTENT_UPDATED),
                                    String.valueOf(helper.getLogInID())});
            // Columns 3, 5 and 6 are the user id, the folder_sharing_info id and dsi._id, which
            // deckPutPrepare loads as the deck id. A true result means the size limit is reached
            // and ends the loop.
            while (cursor.moveToNext()) {
                if (deckPutPrepare(cursor.getLong(3), cursor.getLong(5), cursor.getLong(6)))
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null)
                Log.e(LOG_TAG, ex.getMessage());
        }
        if (cursor != null) {
            cursor.close();
        }

        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "sendUpdatedDecks() : end");
        }

    }


    /**
     * Creates server groups for decks whose sharing info has group key 0 and a positive sharing
     * state, when the deck's root folder is an attached folder still without a group key. The
     * folder's group settings supply the id, parent key and student id passed to
     * groupAttachedCreate.
     */
    private void sendNewStudentGroupDecks() {
        Cursor cursor = db.query("deck_sharing_info", new String[]{"_id"}, "group_key=0 AND sharing_state>0", null, null, null, null);
        GroupSettings groupSettings;
        Folder folder;
        while (cursor.moveToNext()) {
            folder = helper.getRootFolder(cursor.getLong(0));
            // Requires an attached root folder whose sharing key is still 0; other folders are
            // left alone.
            if (folder.isAttachedFolder() && (folder.getSharingInfo().getKey() == 0)) {
                groupSettings = folder.getGroupSettings();
                groupAttachedCreate(groupSettings.getId(), groupSettings.getPck(), groupSettings.getStid());
            }
        }
        cursor.close();
    }

    /**
     * Loads the user, folder sharing info and deck for one upload and hands them to deckPut with
     * the folder path below the shared folder. Returns true only when the helper reports the size
     * limit as reached, which stops sendUpdatedDecks; an owner id of 0 falls back to the logged-in
     * user, and a non-positive id skips the upload.
     */
    public boolean deckPutPrepare(long ownerId, long folderSharingInfoId, long deckId) {
        if (helper.isReachedSizeLimit()) return true;
        if (ownerId == 0) ownerId = helper.getLogInID();
        if (ownerId > 0) {
            User user = new User(helper, ownerId);
            FolderSharingInfo folderSharingInfo = new FolderSharingInfo(helper, folderSharingInfoId);
            Deck deck = new Deck(helper, deckId);
            JSONArray path = new JSONArray();
            // The path starts empty and is filled from the top folder down by the recursion.
            path = getSharingPathForDeck(deck.getFolderId(), folderSharingInfo.getId(), path);

            try {
                deckPut(folderSharingInfo, user, deck, path);
            } catch (JSONException e) {
                printException(e);
            }
        }
        return false;
    }



    /**
     * Builds the folder names from just below stopFolderId down to folderId by recursing to the
     * parent first and appending the current name on the way back. Example: folder 1 (parent 0),
     * folder 2 named B (parent 1), folder 3 named C (parent 2), stopFolderId 1: the call for 3
     * recurses to 2 and then 1, which matches and returns, so B then C are appended, giving
     * ["B","C"]. Ids below 1 end the walk, so with no match every name up the chain is returned.
     */
    JSONArray getSharingPathForDeck(long folderId, long stopFolderId, JSONArray path) {
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "getSharingPathForDeck() : start");
        }
        if (folderId < 1)
            return path;
        Folder folder = new Folder(helper, folderId);
        // The stop folder itself is not added to the path.
        if (folder.getId() == stopFolderId) {
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, "getSharingPathForDeck() : end");
            }
            return path;
        }
        path = getSharingPathForDeck(folder.getParent_id(), stopFolderId, path);
        path.put(folder.getName());
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "getSharingPathForDeck() : end");
        }
        return path;
    }


    /**
     * Refreshes every user that owns or is authorised on a shared folder and has a token: for
     * each, it builds that user's group revisions and requests a delta with the user id in the
     * dateLastSync slot and empty name and request method. UNION removes duplicate rows, so a user
     * who both owns and is authorised is refreshed once.
     */
    private void refreshSharingByUsers() {
        Cursor cursor = null;
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "refreshSharingByUsers() : start");
        }
        try {
            String[] columns = {"_id", "access_token"};
            String sql = "SELECT users._id, users.access_token \n"
                    + "FROM users, folder_sharing_info\n"
                    + "WHERE users._id = folder_sharing_info.owner_id\n"
                    + "and users.access_token > ''\n"
                    + "UNION\n"
                    + "SELECT users._id, users.access_token \n"
                    + "FROM users, folder_sharing_info\n"
                    + "WHERE users._id = folder_sharing_info.auth_user_id\n"
                    + "and users.access_token > ''";

            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                long authUserID = cursor.getLong(0);
                String groups = getGroupsByUser(String.valueOf(authUserID)).toString();
                String authUserTmpToken = cursor.getString(1);
                // Each user is stored in turn, so after the loop the field holds the last one
                // refreshed.
                reAuthenticatedUser = new User(helper, authUserID);
                getDeltaByUser(authUserTmpToken,String.valueOf(authUserID), new JSONObject(groups), "", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
        }
        if (cursor != null) {
            cursor.close();
        }
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "refreshSharingByUsers() : end");
        }
    }

    /**
     * Collects the stored revisions of each folder group authorised to the user id given in
     * dateLastSync, keyed by group key. Example: a row with key 123, usersRevision 5 and
     * decksRevision 9 yields {"123":{"usersRevision":"5","decksRevision":"9"}}. The id is
     * concatenated into the selection, so it must be a numeric string; on a query error the object
     * keeps the rows read so far.
     */
    private JSONObject getGroupsByUser(String dateLastSync) {

        if (Installation.IS_DEBUG)
            Log.d(LOG_TAG, "getGroupsByUser() : start");

        JSONObject jSONObject = new JSONObject();
        Cursor cursor = null;

        try {

            String[] columns = {"usersRevision",
                    "decksRevision",
                    "key"};

            if (dateLastSync.equals(String.valueOf(helper.getLogInID())))
                cursor = db.query("folder_sharing_info",
                        columns, "auth_user_id" +
                                "=" + dateLastSync, null, null, null, null
                );
            else
                cursor = db.query("folder_sharing_info",
                        columns, "auth_user_id" +
                                "=" + dateLastSync, null, null, null, null
                );

            while (cursor.moveToNext()) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("usersRevision", cursor.getString(0));
                    object.put("decksRevision", cursor.getString(1));
                    jSONObject.put(cursor.getString(2), object);
                } catch (JSONException exception) {
                    printException(exception);
                    brokenSharing = true;
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null)
                Log.e(LOG_TAG, ex.getMessage());
        }

        if (cursor != null) {
            cursor.close();
        }

        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, jSONObject.toString());
        }

        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "getGroupsByUser() : end");
        }

        return jSONObject;

    }

    /**
     * Sends the delta request for one user. dateLastSync carries the user id: Long.valueOf parses
     * it, so a non-numeric value throws NumberFormatException to the caller, and it is also sent
     * as userID. Deleted decks are reported to the server first, then the reply is parsed, and any
     * non-empty result text is broadcast as an alert.
     */
    private void getDeltaByUser(String tokenDropbox, String dateLastSync, JSONObject groups, String method, String requestMethod) {
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "getDeltaByUser() : start");
        }
        List<BasicNameValuePair> nameValuesPairs = new ArrayList<>();
        nameValuesPairs.add(new BasicNameValuePair("access_token", tokenDropbox));
        nameValuesPairs.add(new BasicNameValuePair("dscVer", "20"));
        nameValuesPairs.add(new BasicNameValuePair("expires", "0"));
        // Holds the per-group revisions from getGroupsByUser, or {} for an auth request.
        nameValuesPairs.add(new BasicNameValuePair("groups", groups.toString()));
        ServerLicense serverLicense =new ServerLicense();
        serverLicense.init(Long.valueOf(dateLastSync));
        nameValuesPairs.add(new BasicNameValuePair("productVer", serverLicense.serverProductVersion()));
        nameValuesPairs.add(new BasicNameValuePair("plv", serverLicense.productLocalVersion()));
        nameValuesPairs.add(new BasicNameValuePair("userID", dateLastSync));
        nameValuesPairs.add(new BasicNameValuePair("name", method));
        // Only auth requests carry authParams, which lists the logged-in user and every user with
        // a token.
        if (REQUEST_METHOD_AUTH.equals(requestMethod))
            nameValuesPairs.add(new BasicNameValuePair("authParams", getAuthParams()));

        // Runs before the delta request, so deck removals pending locally reach the server first.
        sendDeletedDecks();
        String response = deltaRequest(nameValuesPairs);
        // deltaRequest returns an empty string when there is nothing to report or the host could
        // not be reached.
        if (!response.isEmpty())
            sendNotify(response);
    }

    /**
     * Reads each folder_sharing_info row whose deleted_decks text is longer than two characters,
     * which skips an empty object {}, and asks the server to remove each listed deck. The text
     * maps deck key to revision, so {"55":3} leads to removeSharedDeck(groupKey, 55, 3). A
     * malformed row is logged and skipped.
     */
    private void sendDeletedDecks() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cur = db.query("folder_sharing_info",
                new String[]{"key", "deleted_decks"}, "length(deleted_decks)>2", null, null, null, null);
        while (cur.moveToNext()) {
            try {
                long groupKey = cur.getLong(0);
                JSONObject decks = new JSONObject(cur.getString(1));
                JSONArray names = decks.names();
                for (int i = 0; i < names.length(); i++) {
                    String deckKey = names.getString(i);
                    long rev = decks.getLong(deckKey);
                    removeSharedDeck(groupKey, Long.parseLong(deckKey), rev);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        cur.close();
    }

    /**
     * Builds the authParams JSON text. authenticatedUser is added only when someone is logged in,
     * its token only when non-empty, and users only when at least one user row has a token, so
     * with nobody logged in and no tokens stored the result is {}.
     */
    private String getAuthParams() {
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "getAuthParams() : start");
        }
        JSONObject object = new JSONObject();
        try {
            JSONObject authenticatedUser = new JSONObject();
            if (helper.getLogInID() > 0) {
                authenticatedUser.put("userID", helper.getLogInID());
                if (!helper.getLoginToken().isEmpty())
                    authenticatedUser.put("access_token",
                            helper.getLoginToken());
            }
            if (authenticatedUser.length() > 0)
                object.put("authenticatedUser", authenticatedUser);
            JSONObject users = getAuthUsers();
            if (users.length() > 0)
                object.put("users", users);
        } catch (JSONException e) {
            printException(e);
        }
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "getAuthParams() : end");
        }
        return object.toString();
    }

    /**
     * Maps each user id, as text, to an object with userID, access_token and quota_expires for
     * every user whose token compares greater than the empty string, that is, every non-empty
     * token.
     */
    private JSONObject getAuthUsers() throws JSONException {
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "getAuthUsers() : start");
        }
        JSONObject users = new JSONObject();
        Cursor cursor = null;
        try {
            String[] columns = {"_id", "access_token",
                    "quota_expires"};
            cursor = helper.getDatabase().query("users", columns,
                    "access_token" + ">''", null, null, null, null, null);
            while (cursor.moveToNext()) {
                JSONObject user = new JSONObject();
                String keyID = cursor.getString(0);
                user.put("userID", keyID);
                user.put("access_token", cursor.getString(1));
                user.put("quota_expires", cursor.getString(2));
                users.put(keyID, user);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null)
                Log.e(LOG_TAG, ex.getMessage());
        }
        if (cursor != null) {
            cursor.close();
        }
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "getAuthUsers() : end");
        }
        return users;
    }


    /**
     * Logs the exception and sets brokenSharing; most request methods in this class route their
     * failures through here.
     */
    private void showAndroidException(Exception ex) {
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "showAndroidException() : start");
        }
        printException(ex);
        if (appContext != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.flashcards_icon);
            builder.setCancelable(true);
            builder.setMessage(ex.getLocalizedMessage());
            builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        }
        brokenSharing = true;
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "showAndroidException() : end");
        }
    }

    /**
     * Sends one request with a new client whose user agent reads "<app name> (<version name>),
     * <device model>, <Android release>". The package lookup for the version name can throw
     * NameNotFoundException, which the callers catch.
     */
    public HttpResponse executeHttpsClient(HttpUriRequest request) throws IOException, IllegalStateException, JSONException, PackageManager.NameNotFoundException {
        PackageManager manager = appContext.getPackageManager();
        DefaultHttpClient httpClient = (DefaultHttpClient) HttpsClient.getNewDefaultHttpClient(appContext.getString(R.string.app_name) + " (" + manager.getPackageInfo(appContext.getPackageName(), 0).versionName + "), " + Build.MODEL + ", " + Build.VERSION.RELEASE);
        return httpClient.execute(request);
    }


    /**
     * Decodes the whole body as UTF-8 one character at a time into a string.
     */
    private String readInputStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        int k;
        while ((k = reader.read()) >= 0) {
            sb.append((char) k);
        }
        if (Installation.IS_DEBUG)
            Log.d(LOG_TAG, sb.toString());
        return sb.toString();
    }


    /**
     * Reads a gzip-compressed UTF-8 body into a string. Running out of memory is caught and
     * logged, in which case null is returned; I/O errors propagate to the caller.
     */
    private String readZIPInputStream(InputStream in) throws IOException {
        String s = null;
        StringBuilder sb = new StringBuilder();
        try {
            BufferedInputStream bi = new BufferedInputStream(in);
            GZIPInputStream gzi = new GZIPInputStream(bi);
            InputStreamReader re = new InputStreamReader(gzi, "UTF8");
            BufferedReader reader = new BufferedReader(re);
            int k;
            while ((k = reader.read()) > -1) {
                sb.append((char) k);
            }
            s = sb.toString();
            if (Installation.IS_DEBUG)
                Log.d(LOG_TAG, s);
            reader.close();
            re.close();
            gzi.close();
            bi.close();
        } catch (OutOfMemoryError e) {
            printException(e);
        }
        return s;
    }

    /**
     * Posts the delta form and turns the JSON reply into a message through parseResponse, using
     * the userID field, or "0" when absent, as the authorised user. Other failures go through
     * showAndroidException and return their message.
     */
    private String deltaRequest(List<BasicNameValuePair> nameValuesPairs) {
        String out = "";
        HttpPost httpPost = new HttpPost(Sharing.DECK_SHARING_SERVER_URL_HTTPS + "/" + REQUEST_METHOD_DELTA);
        try {
            if (Installation.IS_DEBUG) {
                StringBuilder paramsLog = new StringBuilder();
                paramsLog.append("deltaRequest() : {");
                for (BasicNameValuePair nameValue : nameValuesPairs) {
                    paramsLog.append(nameValue.getName())
                            .append("=").append(nameValue.getValue())
                            .append(";");
                }
                paramsLog.append("}");
                Log.d(LOG_TAG, paramsLog.toString());
            }
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuesPairs, "UTF-8"));
            String userId = "0";
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, REQUEST_METHOD_DELTA + "\t" + nameValuesPairs.toString());
            }
            HttpResponse response = executeHttpsClient(httpPost);
            if (Installation.IS_DEBUG)
                Log.d(LOG_TAG, response.getEntity().getContentType().getName());
            String value = readInputStream(response.getEntity().getContent());
            JSONObject jsonResp = new JSONObject(value);
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, "deltaRequest : \n " + jsonResp.toString(2));
            }
            // An error_message is broadcast here before parseResponse looks at the ok value.
            if(jsonResp.has("error_message"))
                sendNotify(jsonResp.optString("error_message"));
            for (BasicNameValuePair nameValuePair : nameValuesPairs) {
                if (nameValuePair.getName().equals("userID")) {
                    userId = nameValuePair.getValue();
                    break;
                }
            }
            String message = "";
            message = parseResponse(userId, jsonResp);
            return message;
        } catch (HttpHostConnectException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            // something went wrong encoding the parameters
            showAndroidException(e);
            out = e.getLocalizedMessage();
        } catch (IOException e) {
            // something went wrong getting a response
            showAndroidException(e);
            out = e.getLocalizedMessage();
        } catch (JSONException e) {
            // something went wrong parsing the response
            showAndroidException(e);
            out = e.getLocalizedMessage();
        } catch (Exception e) {
            showAndroidException(e);
            out = e.getLocalizedMessage();
        }
        return out;
    }

    /**
     * Broadcasts the message under the alert extra with the sharing service action and default
     * category.
     */
    private void sendNotify(String message) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("alert", message);
        broadcastIntent.setAction(SharingIntentService.ACTION_SHARING_INTENT_SERVICE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        appContext.sendBroadcast(broadcastIntent);
    }

    /**
     * Prints the stack trace and logs the message at debug level when there is one.
     */
    private static void printException(Throwable ex) {
        ex.printStackTrace();
        if (ex.getMessage() != null)
            Log.d(LOG_TAG, ex.getMessage());
    }

    /**
     * Returns a text for the user, or "". With ok equal to 1, an already-joined class invitation
     * wins; otherwise a reauthentication error wins; only when both are empty is the delta object,
     * if present, handed to DeltaReader with the quota expiry and product id. With any other ok
     * value the server's error_message is returned.
     */
    private String parseResponse(String authUserId, JSONObject response) throws JSONException {
        String message = "";
        if (response.optInt("ok") == 1) {

            message = parseClassInvitation(response);

            if (message.length() == 0)
                message = reauthenticate(authUserId, response);

            if (message.length() == 0) {

                long quotaExpires = response.optLong("quota_expires");
                String productId = response.optString("productId");

                DeltaReader reader = new DeltaReader(helper);
                // authUserId comes from the request's userID field, or "0" when missing; a
                // non-numeric value throws NumberFormatException up to deltaRequest.
                reader.setAuthUserId(Long.parseLong(authUserId));
                JSONObject delta = response.optJSONObject("delta");

                if (delta != null)
                    message = reader.parseDelta(delta, quotaExpires, productId);
            }

        } else
            message = response.optString("error_message");
        return message;
    }

    /**
     * Applies a reauthenticate block from the reply. The current login loses its token; the target
     * user (authUserId, or the reply's userID when that is 0 or less) takes the name, userFBID,
     * token, size limit and total size only when non-empty or positive, always takes
     * quota_expires, and becomes the logged-in user. Returns "" on success or the exception's
     * message.
     */
    private String reauthenticate(String authUserId, JSONObject response) {
        String message = "";
        try {

            if (response.has("reauthenticate")) {
                long quotaExpires = response.optLong("quota_expires");
                String newAccessToken = response.optString("newat");
                String userName = response.optString("userName");
                long size = response.optLong("totalSize");
                long limit = response.optLong("sizeLimit");
                String fbId = response.optString("userFBID");
                long userId = Long.valueOf(authUserId);
                if (userId <= 0)
                    userId = response.optLong("userID");

                // The previous login loses its token before the switch, so it no longer matches
                // the access_token > '' queries used by the sync steps.
                if (helper.getLogInID() > 0) {
                    User currentUser = new User(helper, helper.getLogInID());
                    currentUser.setAccess_token("");
                    currentUser.saveToDatabase();
                }

                reAuthenticatedUser = new User(helper, userId);

                if (userName.length() > 0)
                    reAuthenticatedUser.setName(userName);

                if (fbId.length() > 0)
                    reAuthenticatedUser.setFb_id(fbId);

                if (newAccessToken.length() > 0)
                    reAuthenticatedUser.setAccess_token(newAccessToken);

                if (limit > 0)
                    reAuthenticatedUser.setSizeLimit(limit);

                if (size > 0)
                    reAuthenticatedUser.setTotalSize(size);
                // Set even when the reply lacks quota_expires, in which case optLong gives 0.
                reAuthenticatedUser.setQuotaExpires(quotaExpires);

                if (response.has("productId"))
                    reAuthenticatedUser.setProduct_id(response.optString("productId"));

                reAuthenticatedUser.saveToDatabase();
                helper.setLogInID(userId);
                helper.calculateQuotaExpires();

                // Toasts are shown from the main looper; posting there keeps this working when the
                // sync runs off the main thread.
                Handler uiHandler = new Handler(appContext.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, "You have been authenticated as " + userName, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        } catch (Exception e) {
            printException(e);
            message = e.getLocalizedMessage();
        }
        return message;
    }

    /**
     * Handles a ClassInvitation block. If its grpKey already exists as a folder_sharing_info key,
     * returns an already-joined text with the class title; otherwise opens
     * StudentNameForPublicClassActivity with the invitation's at, owner and title values and
     * returns "". An invitation without grpKey always opens the activity.
     */
    private String parseClassInvitation(JSONObject response) throws JSONException {
        String message = "";
        if (response.has("ClassInvitation")) {
            JSONObject invitation = response.getJSONObject("ClassInvitation");
            if (invitation.has("grpKey")) {
                String grpKey = invitation.optString("grpKey");
                Cursor cursor = null;
                try {
                    cursor = db.query("folder_sharing_info", null, "key=?", new String[]{grpKey}, null, null, null);
                    if (cursor.moveToNext()) {
                        message = String.format("You already joined to class [%s]", invitation.optString("title"));
                        cursor.close();
                        return message;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString("access_token", invitation.optString("at"));
            bundle.putString("owner", invitation.optString("owner"));
            bundle.putString("title", invitation.optString("title"));
            Intent intent = new Intent(appContext, StudentNameForPublicClassActivity.class);
            // Needed because the activity is started from a plain context rather than an Activity,
            // which Android allows only with a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            appContext.startActivity(intent);
        }
        return message;
    }

    /**
     * Fetches one deck with deck_get. grp_key receives the deck key, and the local deck is found
     * or created from it and the folder sharing info id. A gzip octet-stream reply is parsed into
     * that deck by the helper and its result returned; any other reply is plain JSON whose
     * error_message, or "", is returned.
     */
    private String deckRequest(List<BasicNameValuePair> nameValuesPairs, long grp_key, long folderId) {

        String out = "";

        Deck deck = Deck.getDeckByGroupKeyOrNew(grp_key, folderId, helper);

        HttpPost httpPost = new HttpPost(Sharing.DECK_SHARING_SERVER_URL_HTTPS + "/"
                + REQUEST_METHOD_DECK_GET);

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuesPairs, "UTF-8"));

            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, REQUEST_METHOD_DECK_GET + "\t" + nameValuesPairs.toString());
            }
            HttpResponse response = executeHttpsClient(httpPost);
            String value = response.getEntity().getContentType().getValue();
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, value);
            }
            // The content type decides the format: only application/octet-stream is read as a gzip
            // deck body.
            if (value.equals("application/octet-stream")) {
                value = readZIPInputStream(response.getEntity().getContent());
                JSONObject jSONObject = new JSONObject(value);
                if (Installation.IS_DEBUG) {
                    Log.d(LOG_TAG, jSONObject.toString());
                }
                if (jSONObject.has("error_message"))
                    sendNotify(jSONObject.optString("error_message"));
                out = helper.parseJsonDeck(deck, jSONObject, appContext, true);
            } else {
                value = readInputStream(response.getEntity().getContent());
                JSONObject jSON = new JSONObject(value);
                if (Installation.IS_DEBUG) {
                    Log.d(LOG_TAG, jSON.toString());
                }
                // A plain reply with ok 1 and a positive rev deletes the local deck instead of
                // updating it.
                if (jSON.has("ok") && jSON.optInt("ok") == 1)
                    if (jSON.optLong("rev") > 0)
                        deck.delete(false);
                out = jSON.optString("error_message");
            }
        } catch (UnsupportedEncodingException e) {
            // something went wrong encoding the parameters
            showAndroidException(e);
            out = e.getLocalizedMessage();
        } catch (IOException e) {
            // something went wrong getting a response
            showAndroidException(e);
            out = e.getLocalizedMessage();
        } catch (JSONException e) {
            // something went wrong parsing the response
            showAndroidException(e);
            out = e.getLocalizedMessage();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            out = (e.getMessage() != null) ? e.getMessage() : e.toString();
        }
        catch (Exception e) {
            showAndroidException(e);
            out = e.getLocalizedMessage();
        }
        return out;
    }

    public String mediaRequest(String imageURL, long deckId, long cardID, long uid, int type) throws IOException, JSONException, PackageManager.NameNotFoundException {

        String out = "";

        HttpGet httpGetRequest = new HttpGet(imageURL);

        if (Installation.IS_DEBUG)
            Log.d(LOG_TAG, "mediaRequest\t" + imageURL);

        HttpResponse httpResponse = executeHttpsClient(httpGetRequest);
        StatusLine statusLine = httpResponse.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "mediaRequest() : " + imageURL);
            Log.d(LOG_TAG, "httpResponse.toString() : " + httpResponse.toString());
            Log.d(LOG_TAG, "httpResponse.getStatusLine().toString() : " + statusLine.toString());
            Log.d(LOG_TAG, "httpResponse.getStatusLine().getStatusCode() : " + statusCode);
            Log.d(LOG_TAG, "httpResponse.getEntity().toString() : " + httpResponse.getEntity().toString());
            Log.d(LOG_TAG, "httpResponse.getEntity().getContentType().getName() : " + httpResponse.getEntity().getContentType().getName());
        }
        // Any status other than 200 throws; inside getMediaForDeck that ends the loop over the
        // deck's remaining cards.
        if (statusCode != HttpStatus.SC_OK) {
            throw new HttpResponseException(statusCode, statusLine.getReasonPhrase());
        }
        InputStream inputStream = httpResponse.getEntity().getContent();
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        // Grows as needed from an initial 50 bytes; the whole file is held in memory before
        // writing.
        ByteArrayBuffer baf = new ByteArrayBuffer(50);

        int current;
        while ((current = bis.read()) != -1) {
            baf.append((byte) current);
        }

        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "ByteArrayBuffer.length() : " + baf.length());
        }

        // The card is loaded only for its shared id, which names the file.
        Card card = new Card(helper, cardID);
        File mediaDir = appContext.getDir("media", Context.MODE_PRIVATE);
        File file = new File(mediaDir, String.valueOf(deckId));
        // The deck folder is created on first use; the mkdirs result is only logged.
        if (!file.exists()) {
            boolean isExist = file.mkdirs();
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, "mediaDir.mkdirs() : " + isExist);
            }
        }
        String fileName;
        switch (type) {
            case 0:
                fileName = "Image" + "_" + card.getShared_id();
                if (uid > 0)
                    fileName += "_" + uid;
                fileName += ".jpg";

                File imageFile = new File(file, fileName);
                FileOutputStream outputStream = new FileOutputStream(imageFile);

                outputStream.write(baf.toByteArray());
                outputStream.close();
                out = "file://" + imageFile.getAbsolutePath();
                break;
            case 1:
                fileName = "Sound" + "_" + card.getShared_id();
                if (uid > 0)
                    fileName += "_" + uid;
                fileName += ".m4a";
                File mediaFile = new File(file, fileName);
                FileOutputStream mediaOutputStream = new FileOutputStream(mediaFile);
                mediaOutputStream.write(baf.toByteArray());
                mediaOutputStream.close();
                out = "file://" + mediaFile.getAbsolutePath();
                break;
        }

        if (Installation.IS_DEBUG)
            Log.d(LOG_TAG, "URL save : " + imageURL);

        return out;
    }

    /**
     * Downloads media for the deck named by the deckKey field; Long.decode accepts plain decimal
     * keys as well as 0x or # hex. Each card of that deck with images, media or resources set goes
     * to exactly one parser: resources first, then media, then images. An error on any card ends
     * the loop and is logged, and a missing deck does nothing.
     */
    private void getMediaForDeck(List<BasicNameValuePair> valuePairs) throws Exception {

        Cursor cursor = null;
        Deck deck = null;
        for (BasicNameValuePair nameValuePair : valuePairs) {
            if (nameValuePair.getName().equals("deckKey")) {
                long deckkey = Long.decode(nameValuePair.getValue());
                deck = Deck.getDeckByKey(deckkey, helper);
                break;
            }
        }
        if (deck != null) {
            try {
                String[] columns = {"_id"};
                String selection = "deck_id=" + deck.getId()
                        + " and not (images is null and "
                        + "media is null and resources"
                        + " is null" + ")";
                cursor = helper.getDatabase().query("cards", columns,
                        selection, null, null, null, null);
                while (cursor.moveToNext()) {
                    Card card = new Card(helper, cursor.getLong(0));
                    if (card.getResources() == null)
                        if (card.getMedia() == null)
                            parseCardImages(valuePairs, card, deck);
                        else
                            parseCardMedia(valuePairs, card, deck);
                    else
                        parseCardResources(valuePairs, card, deck);

                }

            } catch (Exception ex) {
                ex.printStackTrace();
                if (ex.getMessage() != null)
                    Log.e(LOG_TAG, ex.getMessage());
            }

            if (cursor != null) {
                cursor.close();
            }

        }

    }

    /**
     * Treats resources as a JSON array of media objects; an empty string is skipped and invalid
     * JSON throws to getMediaForDeck.
     */
    private void parseCardResources(List<BasicNameValuePair> valuePairs, Card card, Deck deck) throws Exception {
        String resources = card.getResources();
        if (resources.length() == 0) {
            return;
        }
        JSONArray sound = new JSONArray(resources);
        for (int soundi = 0; soundi < sound.length(); soundi++) {
            getMedia(valuePairs, card, sound.optJSONObject(soundi), deck);
        }
    }

    /**
     * Treats media as a JSON object whose optional images and sounds arrays both hold media
     * objects; images are fetched before sounds.
     */
    private void parseCardMedia(List<BasicNameValuePair> valuePairs, Card card, Deck deck) throws Exception {
        String cardMedia = card.getMedia();
        if (cardMedia.length() == 0) {
            return;
        }
        JSONObject cardMultimedia = new JSONObject(cardMedia);
        if (cardMultimedia.has("images")) {
            JSONArray images = cardMultimedia.optJSONArray("images");
            for (int imagse = 0; imagse < images.length(); imagse++) {
                getMedia(valuePairs, card, images.optJSONObject(imagse), deck);
            }
        }
        if (cardMultimedia.has("sounds")) {
            JSONArray sound = cardMultimedia.optJSONArray("sounds");
            for (int soundi = 0; soundi < sound.length(); soundi++) {
                getMedia(valuePairs, card, sound.optJSONObject(soundi), deck);
            }
        }
    }


    /**
     * images is a JSON array of media objects; null means the card has none.
     */
    private void parseCardImages(List<BasicNameValuePair> valuePairs, Card card, Deck deck) throws Exception {
        if (card.getImages() != null) {
            JSONArray images = new JSONArray(card.getImages());
            for (int imagse = 0; imagse < images.length(); imagse++) {
                getMedia(valuePairs, card, images.optJSONObject(imagse), deck);
            }
        }
    }

    private String getMedia(List<BasicNameValuePair> valuePairs, Card card, JSONObject object, Deck deck) throws Exception {
        Cursor cursor = null;
        String result = "";
        final String imageURL = object.optString("imageURL");
        if (imageURL.length() == 0)
            // no url for download.
            return result;

        try {
            String[] columns = {"is_stored"};
            String selection = "card_id=? and url=?";
            cursor = helper.getDatabase().query("media", columns, selection, new String[]{String.valueOf(card.getID()), imageURL}, null, null, null);
            if (cursor.moveToFirst()) {
                // Only a row with a stored path counts as done; a row with an empty is_stored is
                // fetched again.
                if (cursor.getString(0).length() > 0)
                    // the file is already downloaded.
                    return result;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null)
                Log.e(LOG_TAG, ex.getMessage());
        }

        if (cursor != null) {
            cursor.close();
        }

        if (imageURL.startsWith("http"))
            result = mediaRequest(imageURL, card.getDeck_id(), card.getID(), object.optLong("uid"), object.optInt("type"));

        if (imageURL.startsWith("nko.flashcardsImages")) {
            StringBuilder param = new StringBuilder();
            String paramName;
            // Builds name=value& pairs and ends with image=<url>; only the token is URL-encoded.
            // Example: access_token "a b" and userID 7 start the query as
            // access_token=a+b&userID=7&.
            for (BasicNameValuePair nameValuePair : valuePairs) {
                paramName = nameValuePair.getName();
                param.append(paramName).append("=");
                if (nameValuePair.getName().equals("access_token"))
                    param.append(URLEncoder.encode(nameValuePair.getValue(), "UTF-8"));
                else
                    param.append(nameValuePair.getValue());
                param.append("&");
            }
            param.append("image").append("=").append(imageURL);
            result = mediaRequest(Sharing.DECK_SHARING_SERVER_URL_HTTPS + "/" + REQUEST_METHOD_IMAGE_GET
                    + "?" + param.toString(), card.getDeck_id(), card.getID(), object.optLong("uid"), object.optInt("type"));
        }

        if (imageURL.startsWith("file://")) {
            String fileName = imageURL.substring(8);
            if (!fileName.contains("/")) {
                helper.writeLocalImage(object.getInt("uid"), fileName, object.optLong("imageSide", -1), object.getString("imageURL"), card.getDeck_id(), card.getID());
            }
        } else {
            // Uid and type default to 0 and side to -1 when the object lacks them.
            Media media = new Media(helper, deck.getId(), card.getID(), object.optLong("uid", 0), object.optLong("type", 0));
            media.setSide(object.optLong("imageSide", -1));
            media.setIsStored(result);
            media.setUrl(imageURL);
            media.saveToDatabase();
        }
        return "";
    }


    /**
     * Asks the server to reset the class tokens of the group and, on ok 1, stores any returned
     * key_at and link_at on the sharing info. The request runs in an AsyncTask, but get() blocks
     * this thread until the reply arrives; a non-JSON reply, such as an error text, ends in
     * showAndroidException.
     */
    public void groupTokenReset(FolderSharingInfo info) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(info.getKey());
        User user = new User(helper, helper.getLogInID());
        SharingTaskGroupResetTokens task = new SharingTaskGroupResetTokens();
        ServerLicense license = new ServerLicense();
        license.init(helper.getLogInID());
        // Eight fields in a fixed array, passed to the task as its varargs.
        BasicNameValuePair[] valuePairses = new BasicNameValuePair[8];
        valuePairses[0] = new BasicNameValuePair("access_token", user.getAccess_token());
        valuePairses[1] = new BasicNameValuePair("dscVer", "20");
        valuePairses[2] = new BasicNameValuePair("expires", "0");
        valuePairses[3] = new BasicNameValuePair("grpKey", String.valueOf(info.getKey()));
        valuePairses[4] = new BasicNameValuePair("productVer", license.serverProductVersion());
        valuePairses[5] = new BasicNameValuePair("plv", license.productLocalVersion());
        valuePairses[6] = new BasicNameValuePair("userID", String.valueOf(user.getID()));
        valuePairses[7] = new BasicNameValuePair("type", "");

        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "groupTokenReset() : " + info.getKey());
        }
        AsyncTask<BasicNameValuePair, Void, String> asyncTask = task.execute(valuePairses);
        try {
            String resp = asyncTask.get();
            JSONObject serverResponse = new JSONObject(resp);
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, "groupTokenReset() : " + serverResponse.toString());
            }
            if (serverResponse.has("ok") && (serverResponse.optLong("ok") == 1)) {
                if (serverResponse.has("key_at")) {
                    info.setKey_at(serverResponse.optString("key_at"));
                }
                if (serverResponse.has("link_at")) {
                    info.setLink_at(serverResponse.optString("link_at"));
                }
                info.saveToDatabase();
            }
        } catch (InterruptedException e) {
            showAndroidException(e);
        } catch (ExecutionException e) {
            showAndroidException(e);
        } catch (JSONException e) {
            showAndroidException(e);
        }
    }


    /**
     * Leaves or trims a shared group. A folder without its own key inside a keyed root starts the
     * sharing service with the folder id and group_forget when the folder is the root,
     * group_remove_folder otherwise. A folder with a key sends group_forget in the background as
     * its authorised user, or as the logged-in user when there is none; with neither, nothing is
     * sent.
     */
    public void groupForget(Folder folder) {
        Folder rootFolder = folder.getRootFolder();
        FolderSharingInfo shareInfo = folder.getSharingInfo();

        if (shareInfo.getKey() == 0) {
            if (rootFolder != null && rootFolder.getSharingInfo().getKey() > 0) {
                Intent i = new Intent(appContext, SharingIntentService.class);
                if (rootFolder.getId() == folder.getId())
                    i.putExtra("method", REQUEST_METHOD_GROUP_FORGET);
                else
                    i.putExtra("method", REQUEST_METHOD_GROUP_REMOVE_FOLDER);

                i.putExtra("folderId", folder.getId());
                appContext.startService(i);
            }
        } else {
            long userId;
            if (shareInfo.getAuthUserId() > 0)
                userId = shareInfo.getAuthUserId();
            else
                userId = helper.getLogInID();

            if (userId == 0) {
                return;
            }

            User user = new User(helper, userId);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(shareInfo.getKey());

            ServerLicense license = new ServerLicense();
            license.init(userId);

            // Not waited on: the task posts the request, and groupForgetRequest handles the reply
            // on the task's thread.
            new SharingTaskGroupForget().execute(
                    new BasicNameValuePair("access_token", user.getAccess_token()),
                    new BasicNameValuePair("dscVer", "20"),
                    new BasicNameValuePair("expires", "0"),
                    new BasicNameValuePair("groups", jsonArray.toString()),
                    new BasicNameValuePair("productVer", license.serverProductVersion()),
                    new BasicNameValuePair("plv", license.productLocalVersion()),
                    new BasicNameValuePair("userID", String.valueOf(user.getID())),
                    new BasicNameValuePair("name", user.getName())
            );
        }
    }


    /**
     * Creates the server group for an attached student folder: folderId is the local folder,
     * parentKey the parent group key, userId the student id or 0. The group revisions of the
     * student, or of the parent group's owner, are sent with stdgrp such as [["500","7"]] for
     * parent 500 and student 7, or [["500"]] without a student. The call blocks until the reply
     * arrives.
     */
    void groupAttachedCreate(long folderId, long parentKey, long userId) {

        Folder folder = new Folder(helper, folderId);
        FolderSharingInfo shareInfo = folder.getSharingInfo();

        long grpKey;
        Iterable<FolderSharingInfo> folderShares;

        // With a student id the revisions of the groups authorised to that student are sent;
        // otherwise those of the parent group's owner.
        if (userId > 0)
            folderShares = helper.getFolderSharedInfo(userId);
        else {
            FolderSharingInfo parentInfo = FolderSharingInfo.byKey(helper, parentKey);
            folderShares = helper.getFolderSharedInfo(parentInfo.getOwnerId());
        }

        JSONObject groupsObject = new JSONObject();
        for (FolderSharingInfo info : folderShares) {
            JSONObject o;
            try {
                o = new JSONObject();
                o.put("usersRevision", String.valueOf(info.getUsersRevision()));
                o.put("decksRevision", String.valueOf(info.getDecksRevision()));
                groupsObject.put(String.valueOf(info.getKey()), o);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        JSONArray stdgrp = new JSONArray();
        stdgrp.put(String.valueOf(parentKey));
        User user;
        // With no student id the logged-in user sends the request, or nothing is sent when nobody
        // is logged in.
        if (userId == 0) {
            if (helper.getLogInID() > 0) {
                user = new User(helper, helper.getLogInID());
            } else {
                return;
            }
        } else {
            stdgrp.put(String.valueOf(userId));
            user = new User(helper, userId);
        }
        long logInId = user.getID();
        String token = user.getAccess_token();
        // A user without a token falls back to the root group's authorised user, then to the
        // logged-in user; with neither, the empty token is sent.
        if (token.isEmpty()) {
            Folder rootFolder = Folder.getFolderByKey(parentKey, helper);
            FolderSharingInfo rootInfo = rootFolder.getSharingInfo();
            if (rootInfo.getAuthUserId() > 0) {
                logInId = rootInfo.getAuthUserId();
                user = new User(helper, logInId);
                token = user.getAccess_token();
            } else if (helper.getLogInID() > 0) {
                logInId = helper.getLogInID();
                user = new User(helper, logInId);
                token = user.getAccess_token();
            }
        }
        SharingTaskGroupAttachedClassCreate task = new SharingTaskGroupAttachedClassCreate();
        ServerLicense license = new ServerLicense();
        // The licence is initialised for the logged-in user even when another user's token is
        // sent.
        license.init(helper.getLogInID());
        BasicNameValuePair[] valuePairses = new BasicNameValuePair[8];
        valuePairses[0] = new BasicNameValuePair("access_token", token);
        valuePairses[1] = new BasicNameValuePair("dscVer", "20");
        // Unlike the other group calls, expires carries the user's quota expiry instead of 0.
        valuePairses[2] = new BasicNameValuePair("expires", String.valueOf(user.getQuotaExpires()));
        valuePairses[3] = new BasicNameValuePair("productVer", license.serverProductVersion());
        valuePairses[4] = new BasicNameValuePair("plv", license.productLocalVersion());
        valuePairses[5] = new BasicNameValuePair("userID", String.valueOf(logInId));
        valuePairses[6] = new BasicNameValuePair("groups", groupsObject.toString());
        // stdgrp is wrapped in an outer array, so the server receives a list of parent and student
        // entries.
        valuePairses[7] = new BasicNameValuePair("stdgrp", new JSONArray().put(stdgrp).toString());

        if (Installation.IS_DEBUG) {
            Log.d(LOG_TAG, "groupAttachedCreate() : " + folder.getName());
        }
        AsyncTask<BasicNameValuePair, Void, String> asyncTask = task.execute(valuePairses);
        try {
            String resp = asyncTask.get();
            JSONObject serverResponse = new JSONObject(resp);
            if (serverResponse.has("ok") && (serverResponse.optLong("ok") == 1)) {
                JSONArray invitations = serverResponse.optJSONArray("created");
                if (invitations != null)
                    for (int j = 0; j < invitations.length(); j++) {
                        JSONArray invitation = invitations.getJSONArray(j);
                        // A created entry holds pck, stid and group key at indexes 0, 1 and 2; it
                        // gives the folder its key and authorised user and uploads its decks.
                        if (invitation.length() > 2) {
                            shareInfo.setAuthUserId(invitation.optLong(1, 0));
                            grpKey = invitation.optLong(2, 0);
                            shareInfo.setKey(grpKey);
                            shareInfo.saveToDatabase();
                            GroupSettings groupSettings = folder.getGroupSettings();
                            // Existing settings keep their pck and stid; only newly built settings
                            // take them from the entry.
                            if (groupSettings == null) {
                                groupSettings = new GroupSettings(helper, folderId);
                                groupSettings.setPck(invitation.optLong(0, 0));
                                groupSettings.setStid(invitation.optLong(1, 0));
                            }
                            groupSettings.setKey(grpKey);
                            groupSettings.saveToDatabase();
                            // Decks directly in the folder get an empty path; subfolder decks get
                            // their folder names.
                            JSONArray path = new JSONArray();
                            putFolderDecks(folderId, shareInfo, user, path);
                            putSubFolders(folderId, shareInfo, user, path);
                        } else {
                            // A shorter entry deletes the folder's sharing and group settings
                            // rows, matching their _id to the folder id.
                            shareInfo = null;
                            helper.getReadableDatabase().execSQL("delete from folder_sharing_info where _id=" + folder.getId());
                            helper.getReadableDatabase().execSQL("delete from group_settings where _id=" + folder.getId());
                        }
                    }

                // Saved for the sending user whenever ok is 1, whether or not groups were created;
                // missing values become 0 and "".
                long quotaExpires = serverResponse.optLong("quota_expires");
                String productId = serverResponse.optString("productId");
                user.setQuotaExpires(quotaExpires);
                user.setProduct_id(productId);
                user.saveToDatabase();

                DeltaReader reader = new DeltaReader(helper);
                JSONObject delta = serverResponse.optJSONObject("delta");
                if (delta != null)
                    reader.parseDelta(delta, quotaExpires, productId);
            }
        } catch (InterruptedException e) {
            showAndroidException(e);
        } catch (ExecutionException e) {
            showAndroidException(e);
        } catch (JSONException e) {
            showAndroidException(e);
        }
        // Recalculated on every path, including failures and replies without ok.
        helper.calculateQuotaExpires();
    }

    /**
     * Creates a server group titled with the folder name for the logged-in user, blocking until
     * the reply arrives. On ok 1 any returned grpKey and usersRevision go to the sharing info and
     * the quota, product, size limit and total size go to the user; then every deck of the folder
     * and its subfolders is uploaded into the new group.
     */
    public void groupCreate(long folderId) {

        Folder folder = new Folder(helper, folderId);
        FolderSharingInfo shareInfo = folder.getSharingInfo();
        if (shareInfo != null) {

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(folder.getSharingInfo().getKey());

            User user = new User(helper, helper.getLogInID());
            SharingTaskGroupCreate task = new SharingTaskGroupCreate();
            ServerLicense license = new ServerLicense();
            license.init(helper.getLogInID());
            BasicNameValuePair[] valuePairses = new BasicNameValuePair[8];
            valuePairses[0] = new BasicNameValuePair("access_token", user.getAccess_token());
            valuePairses[1] = new BasicNameValuePair("dscVer", "20");
            valuePairses[2] = new BasicNameValuePair("expires", "0");
            valuePairses[3] = new BasicNameValuePair("groupTitle", folder.getName());
            valuePairses[4] = new BasicNameValuePair("productVer", license.serverProductVersion());
            valuePairses[5] = new BasicNameValuePair("plv", license.productLocalVersion());
            valuePairses[6] = new BasicNameValuePair("userID", String.valueOf(user.getID()));
            valuePairses[7] = new BasicNameValuePair("type", "");

            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, "groupCreate() : " + folder.getName());
            }
            AsyncTask<BasicNameValuePair, Void, String> asyncTask = task.execute(valuePairses);
            try {
                String resp = asyncTask.get();
                JSONObject serverResponse = new JSONObject(resp);
                if (serverResponse.has("ok") && (serverResponse.optLong("ok") == 1)) {
                    if (serverResponse.has("grpKey")) {
                        shareInfo.setKey(serverResponse.optLong("grpKey"));
                    }
                    if (serverResponse.has("quota_expires")) {
                        user.setQuotaExpires(serverResponse.optLong("quota_expires"));
                    }
                    if (serverResponse.has("productId")) {
                        user.setProduct_id(serverResponse.optString("productId"));
                    }
                    if (serverResponse.has("sizeLimit")) {
                        user.setSizeLimit(serverResponse.optLong("sizeLimit"));
                    }
                    if (serverResponse.has("totalSize")) {
                        user.setTotalSize(serverResponse.optLong("totalSize"));
                    }
                    if (serverResponse.has("usersRevision")) {
                        shareInfo.setUsersRevision(serverResponse.optLong("usersRevision"));
                    }
                    shareInfo.saveToDatabase();
                    user.saveToDatabase();
                    JSONArray path = new JSONArray();
                    putFolderDecks(folderId, shareInfo, user, path);
                    putSubFolders(folderId, shareInfo, user, path);
                }
            } catch (InterruptedException e) {
                showAndroidException(e);
            } catch (ExecutionException e) {
                showAndroidException(e);
            } catch (JSONException e) {
                showAndroidException(e);
            }
        }
        helper.calculateQuotaExpires();
    }


    /**
     * Recursively uploads the decks of every subfolder. Each child gets its own copy of the path
     * with its name appended: from [] the child Math gets ["Math"] and its child Algebra gets
     * ["Math","Algebra"], while siblings never see each other's names. An error stops the
     * remaining subfolders of this level and is logged.
     */
    public void putSubFolders(long folderId, FolderSharingInfo folderSharingInfo, User user, JSONArray path) throws JSONException {
        Cursor cursor = null;
        try {
            cursor = db.query("folders", new String[]{"_id","name"}, "parent_id=" + folderId,null,null,null,null);
            while (cursor.moveToNext()) {
                long subFolderId = cursor.getLong(0);
                // Copied through its text so appending does not change the parent's array.
                JSONArray newPath = new JSONArray(path.toString());
                newPath.put(cursor.getString(1));
                putFolderDecks(subFolderId, folderSharingInfo, user, newPath);
                putSubFolders(subFolderId, folderSharingInfo, user, newPath);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
        }

        if(cursor != null){
            cursor.close();
        }
    }

    /**
     * Uploads every deck in one folder whose protectionMode is below 3. A deck with group key 0
     * first gets a sharing info row for the group, then deckPut sends it with the given path.
     */
    public void putFolderDecks(long folderId, FolderSharingInfo folderSharingInfo, User user, JSONArray path) throws JSONException {

        Cursor cursor = null;
        try {
            String[] columns = {"_id"};
            String whereClause = "folder_id=?" +" and " + "protectionMode<?";
            // decks with protection mode 3 and above are not shared
            cursor = db.query("decks", columns, whereClause
                    , new String[]{String.valueOf(folderId), String.valueOf(3L)}
                    , null, null, null);
            Deck deck;
            String result;
            while (cursor.moveToNext()) {
                deck = new Deck(helper, cursor.getLong(0));

                if (deck.getGroupKey() == 0) {
                    helper.addDeckSharingInfo(folderSharingInfo, deck);
                }

                result = deckPut(folderSharingInfo, user, deck, path);

                if (Installation.IS_DEBUG && result != null) {
                    Log.d(LOG_TAG, "deckPut() : " + result);
                }

                try {
                    // Pauses one second after each deck, so a folder of n decks takes at least n
                    // seconds to upload.
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    printException(e);
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Uploads one deck with its media changes in a fixed order: queued removals through
     * image_remove, queued uploads through image_put, removal of media rows flagged remove, then
     * the deck itself through deck_put. If either of the first two steps fails, the deck is not
     * sent and its updated flag stays set. Once the deck request is done, the transaction returns
     * to "0" and the deck's queued media lists are cleared.
     */
    private String deckPut(FolderSharingInfo folderSharingInfo, User user, Deck deck, JSONArray path) throws JSONException {
        String result = "";
        List<BasicNameValuePair> nameValuesPairs = new ArrayList<>();
        String folderSharingInfoKey = String.valueOf(folderSharingInfo.getKey());
        long deckId = deck.getId();

        // Base fields shared with putMedia, which appends to this same list before the deck fields
        // are added.
        initNameValuesPairs(user, nameValuesPairs);

        boolean isRemoved = removeMedia(deckId, user, folderSharingInfoKey);

        // From here isRemoved also records whether the upload step succeeded.
        if (isRemoved)
            isRemoved = putMedia(folderSharingInfo, nameValuesPairs, deckId);

        if (isRemoved) {
            // Copied so the caller's path is not changed; ["Math"] with deck title Fractions
            // becomes ["Math","Fractions"].
            path = new JSONArray(path.toString());
            path.put(deck.getTitle());
            nameValuesPairs.add(new BasicNameValuePair("deckKey", String.valueOf(deck.getKey())));
            nameValuesPairs.add(new BasicNameValuePair("rev", String.valueOf(deck.getRevision())));
            nameValuesPairs.add(new BasicNameValuePair("path", path.toString()));
            nameValuesPairs.add(new BasicNameValuePair("cardsNumber", String.valueOf(deck.getCardsCount())));
            nameValuesPairs.add(new BasicNameValuePair("dscVer", "20"));
            nameValuesPairs.add(new BasicNameValuePair("grpKey", folderSharingInfoKey));
            // Read after the media calls, so it carries the latest tr they returned.
            nameValuesPairs.add(new BasicNameValuePair("tr", transaction));
            result = sendDeck(user, deck, removeSharedMedia(deck, nameValuesPairs));
            transaction = "0";
            if (removeMediaMap.indexOfKey(deckId) > -1)
                removeMediaMap.get(deckId).clear();
            if (putMediaMap.indexOfKey(deckId) > -1)
                putMediaMap.get(deckId).clear();
        }

        return result;
    }

    /**
     * Uploads each queued Media of the deck through image_put. Each item appends another grpKey
     * and tr pair to the shared list before its request, so later items and the deck request that
     * follows carry all earlier pairs as well. Returns false at the first failed upload and true
     * otherwise, including when nothing is queued.
     */
    public boolean putMedia(FolderSharingInfo folderSharingInfo, List<BasicNameValuePair> nameValuesPairs, long deckId) {
        if (putMediaMap.indexOfKey(deckId) > -1) {

            ArrayList<Media> mediaArrayList = putMediaMap.get(deckId);
            if (mediaArrayList != null) {
                for (Media m : mediaArrayList) {
                    nameValuesPairs.add(new BasicNameValuePair("grpKey", String.valueOf(folderSharingInfo.getKey())));
                    nameValuesPairs.add(new BasicNameValuePair("tr", transaction));
                    if (mediaPutRequest(nameValuesPairs, m).length() > 0)
                        return false;
                }
            }

        }
        return true;
    }

    /**
     * Sends the deck's queued removal list as the images field of image_remove and stores any
     * returned tr. Returns true when nothing is queued or on an I/O or package lookup failure,
     * otherwise only when ok reads "1"; a JSON failure throws to deckPut.
     */
    private boolean removeMedia(long deckId, User user, String folderSharingInfoKey) throws JSONException {
        if (removeMediaMap.indexOfKey(deckId) > -1) {
            ArrayList<String> removeMediaArrayList = removeMediaMap.get(deckId);
            if (removeMediaArrayList != null) {
                List<BasicNameValuePair> nameValuesPairs = new ArrayList<>();
                initNameValuesPairs(user, nameValuesPairs);
                nameValuesPairs.add(new BasicNameValuePair("grpKey", folderSharingInfoKey));
                nameValuesPairs.add(new BasicNameValuePair("tr", transaction));
                JSONArray removeMediaImages = new JSONArray(removeMediaArrayList);
                nameValuesPairs.add(new BasicNameValuePair("images", removeMediaImages.toString()));
                HttpPost httpPost = new HttpPost(Sharing.DECK_SHARING_SERVER_URL_HTTPS + "/" + REQUEST_METHOD_IMAGE_REMOVE);
                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuesPairs, "UTF-8"));
                    if (Installation.IS_DEBUG) {
                        Log.d(LOG_TAG, REQUEST_METHOD_IMAGE_REMOVE + "\t" + nameValuesPairs.toString());
                    }
                    HttpResponse response = executeHttpsClient(httpPost);
                    String value = readInputStream(response.getEntity().getContent());
                    JSONObject result = new JSONObject(value);

                    if(result.has("error_message"))
                        sendNotify(result.optString("error_message"));

                    if (result.has("tr"))
                        transaction = result.optString("tr");
                    return "1".equals(result.optString("ok"));
                } catch (IOException e) {
                    e.printStackTrace();
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Appends access_token, userID, expires 0, plv and productVer for the user, with the licence
     * initialised for that user's id.
     */
    private void initNameValuesPairs(User user, List<BasicNameValuePair> nameValuesPairs) throws JSONException {
        ServerLicense license = new ServerLicense();
        license.init(user.getID());
        Collections.addAll(nameValuesPairs,
                new BasicNameValuePair("access_token", user.getAccess_token()),
                new BasicNameValuePair("userID", String.valueOf(user.getID())),
                new BasicNameValuePair("expires", "0"),
                new BasicNameValuePair("plv", license.productLocalVersion()),
                new BasicNameValuePair("productVer", license.serverProductVersion()));
    }

    /**
     * Asks the server to remove the deck's media rows flagged remove>0 whose url sorts after
     * "nko." (nko.flashcardsImages... does, http... does not), and deletes those rows locally when
     * ok reads "1". Returns the deck request fields with tr replaced by the returned value, or "0"
     * when none; with nothing to remove the list comes back unchanged.
     */
    private List<BasicNameValuePair> removeSharedMedia(Deck deck, List<BasicNameValuePair> nameValuesPairs) {

        JSONArray removeImages = new JSONArray();
        // subList spanning the whole list is a view, so the images pair added below is appended to
        // nameValuesPairs as well; the rebuild further down drops it again.
        List<BasicNameValuePair> nameValuesPairNoTr = nameValuesPairs.subList(0, nameValuesPairs.size());

        Cursor cursor = null;
        try {

            String[] columns = {"url"};
            String selection = "remove>0"
                    + " and " + "deck_id=?"
                    + " and " + "url>?";
            cursor = helper.getDatabase().query("media", columns, selection, new String[]{ String.valueOf(deck.getId()),"nko."}, null, null, null);

            while (cursor.moveToNext()) {
                removeImages.put(cursor.getString(0));
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null)
                Log.e(LOG_TAG, ex.getMessage());
        }

        if (cursor != null) {
            cursor.close();
        }

        if (removeImages.length() == 0)
            return nameValuesPairs;

        nameValuesPairNoTr.add(new BasicNameValuePair("images", removeImages.toString()));
        HttpPost httpPost = new HttpPost(Sharing.DECK_SHARING_SERVER_URL_HTTPS + "/" + REQUEST_METHOD_IMAGE_REMOVE);

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuesPairNoTr, "UTF-8"));
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, REQUEST_METHOD_IMAGE_REMOVE + "\t" + nameValuesPairNoTr.toString());
            }
            HttpResponse response = executeHttpsClient(httpPost);
            String value = readInputStream(response.getEntity().getContent());
            JSONObject result = new JSONObject(value);

            if(result.has("error_message"))
                sendNotify(result.optString("error_message"));

            if ("1".equals(result.optString("ok"))) {
                helper.getDatabase().delete("media", "remove>0 and deck_id=? and url>?", new String[]{String.valueOf(deck.getId()),
                        "nko."});
            }
            // This local shadows the field, so the new tr reaches only the returned list, not
            // later requests.
            String transaction = "0";
            if (result.has("tr"))
                transaction = result.optString("tr");

            // Rebuilt from the original list, replacing the tr pair and skipping the images pair.
            nameValuesPairNoTr = new ArrayList<>();
            for (BasicNameValuePair nameValuePair : nameValuesPairs) {
                if (nameValuePair.getName().equals("tr"))
                    nameValuePair = new BasicNameValuePair("tr", transaction);
                if (nameValuePair.getName().equals("images"))
                    continue;
                nameValuesPairNoTr.add(nameValuePair);
            }

        } catch (UnsupportedEncodingException e) {
            printException(e);
        } catch (IOException e) {
            printException(e);
        } catch (JSONException e) {
            printException(e);
        } catch (PackageManager.NameNotFoundException e) {
            printException(e);
        }
        return nameValuesPairNoTr;
    }

    /**
     * Sends the deck and, only when deckPutRequest returns "", clears the content-updated bit and
     * saves the deck. Example: a state of 40 (bits 32 and 8) becomes 8, and a state without the
     * bit is saved unchanged. A non-empty result keeps the bit, so sendUpdatedDecks picks the deck
     * up again on a later pass.
     */
    private String sendDeck(User user, Deck deck, List<BasicNameValuePair> nameValuesPairs) throws JSONException {
        String result = deckPutRequest(nameValuesPairs, deck, user);
        if (result.length() == 0) {
            long shareState = deck.getSharingState();
            // clear the "updated deck to send" flag
            if ((shareState & Sharing.SHARING_STATE_CONTENT_UPDATED) == Sharing.SHARING_STATE_CONTENT_UPDATED)
                shareState = shareState ^ Sharing.SHARING_STATE_CONTENT_UPDATED;
            deck.setSharingState(shareState);
            deck.saveToDatabase(appContext);
        }
        return result;
    }


    /**
     * Uploads a folder placed inside a shared tree: when its root has a group key, its decks and
     * every subfolder's decks are sent as the logged-in user, starting from the path
     * helper.getSharedPathArray returns.
     */
    public void addFolderIntoGroup(long folderId) {

        Folder folder = new Folder(helper, folderId);
        Folder rootFolder = folder.getRootFolder();
        FolderSharingInfo shareInfo = rootFolder.getSharingInfo();
        if (shareInfo.getKey() > 0) {
            User user = new User(helper, helper.getLogInID());
            JSONArray path = helper.getSharedPathArray(folderId, new JSONArray());
            try {
                putFolderDecks(folderId, shareInfo, user, path);
                putSubFolders(folderId, shareInfo, user, path);
            } catch (JSONException e) {
                printException(e);
            }
        }
    }


    /**
     * Removes a folder from its shared tree: collects the logged-in user's keyed decks below it,
     * deleting that user's unkeyed ones locally, asks the server to remove them from the root
     * group, then deletes the folder locally through the helper.
     */
    public void removeSharedSubfolder(long deletedFolderKey) {
        Folder folder = new Folder(helper, deletedFolderKey);
        Folder rootFolder = folder.getRootFolder();
        FolderSharingInfo shareInfo = rootFolder.getSharingInfo();
        JSONArray deletedDecks = getSharedDecksUnderFolder(deletedFolderKey, new JSONArray());
        sendRemoveSharedDecks(shareInfo.getKey(), deletedDecks);
        helper.deleteFolder(deletedFolderKey, true);
    }


    /**
     * Sets the content-updated bit on every deck in the folder and, recursively, in all its
     * subfolders, so the next sendUpdatedDecks pass uploads them. Being static, it obtains the
     * context and helper itself.
     */
    public static void setUpdatedDecksInFolder(long deletedFolderKey) {
        Context appContext = FlashcardsHelper.getAppContext();
        FlashcardsHelper helper = FlashcardsHelper.getInstance(appContext);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("decks", new String[]{"_id"}, "folder_id=" + deletedFolderKey, null, null, null, null);
        while (cursor.moveToNext()) {
            Deck deck = new Deck(helper, cursor.getLong(0));
            // mark the deck as updated and waiting to be sent
            deck.setSharingState(deck.getSharingState() | Sharing.SHARING_STATE_CONTENT_UPDATED);
            deck.saveToDatabase(appContext);
        }
        cursor.close();
        cursor = db.query("folders", new String[]{"_id"}, "parent_id=" + deletedFolderKey, null, null, null, null);
        while (cursor.moveToNext()) {
            setUpdatedDecksInFolder(cursor.getLong(0));
        }
        cursor.close();
    }

    /**
     * Walks the folder tree depth first and adds {deckKey, revision} for each deck owned by the
     * logged-in user that has a sharing key, with deckKey as text. Owned decks without a key are
     * deleted locally instead, and decks of other owners are left alone. The same array is passed
     * down and returned.
     */
    private JSONArray getSharedDecksUnderFolder(long deletedFolderKey, JSONArray array) {
        String[] columns = {"_id"};
        Cursor cursor = null;
        try {
            cursor = helper.getDatabase().query("decks", columns, "folder_id=" + deletedFolderKey, null, null, null, null);
            while (cursor.moveToNext()) {
                Deck deck = new Deck(helper, cursor.getLong(0));
                DeckSharingInfo deckSharinginfo = deck.getSharingInfo();
                if((deckSharinginfo != null) && (helper.getLogInID() == deckSharinginfo.getOwnerId())) {
                    if (deckSharinginfo.getKey() > 0) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("deckKey", String.valueOf(deckSharinginfo.getKey()));
                            object.put("revision", deckSharinginfo.getRevision());
                        } catch (JSONException e) {
                            printException(e);
                        }
                        array.put(object);
                    } else {
                        deck.delete(false);
                    }
                }
            }
            // The deck cursor is closed before the variable is reused for subfolders; the close
            // below covers the subfolder cursor.
            if (!cursor.isClosed())
                cursor.close();
            cursor = helper.getDatabase()
                    .query("folders", columns,
                            "parent_id=" + deletedFolderKey, null,
                            null, null, null);
            while (cursor.moveToNext()) {
                array = getSharedDecksUnderFolder(cursor.getLong(0), array);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
        }
        if (cursor != null) {
            cursor.close();
        }
        return array;
    }

    /**
     * Wraps one deck into a one-element deck_remove list; a deck key of 0 sends nothing.
     */
    public void removeSharedDeck(long deletedFolderKey, long deletedDeckKey, long decksRevision) {
        if (deletedDeckKey == 0)
            return;
        JSONArray deletedDecks = new JSONArray();
        JSONObject deck = new JSONObject();
        try {
            deck.put("deckKey", deletedDeckKey);
            deck.put("revision", decksRevision);
        } catch (JSONException e) {
            printException(e);
        }
        deletedDecks.put(deck);
        sendRemoveSharedDecks(deletedFolderKey, deletedDecks);
    }

    /**
     * Posts deck_remove for a group. The sender is the owner for a Class group, otherwise the
     * authorised user when set, otherwise the owner, falling back to the logged-in user when the
     * chosen user has no token. expires carries the quota expiry when positive, else 0.
     */
    private void sendRemoveSharedDecks(long deletedFolderKey, JSONArray deletedDecks) {
        Folder folder = Folder.getFolderByKey(deletedFolderKey, helper);
        FolderSharingInfo shareInfo = folder.getSharingInfo();
        User user;

        if("Class".equals(shareInfo.getType())) {
            user = new User(helper, shareInfo.getOwnerId());
        }
        else if (shareInfo.getAuthUserId() > 0)
            user = new User(helper, shareInfo.getAuthUserId());
        else
            user = new User(helper, shareInfo.getOwnerId());

        if (user.getAccess_token().isEmpty() && helper.getLogInID() > 0)
            user = new User(helper, helper.getLogInID());

        List<BasicNameValuePair> nameValuesPairs = new ArrayList<>();
        nameValuesPairs.add(new BasicNameValuePair("access_token", user.getAccess_token()));
        nameValuesPairs.add(new BasicNameValuePair("dscVer", "20"));
        long expires = 0;
        if (user.getQuotaExpires() > 0)
            expires = user.getQuotaExpires();
        nameValuesPairs.add(new BasicNameValuePair("expires", String.valueOf(expires)));
        nameValuesPairs.add(new BasicNameValuePair("grpKey", String.valueOf(deletedFolderKey)));
        nameValuesPairs.add(new BasicNameValuePair("decks", deletedDecks.toString()));
        ServerLicense license = new ServerLicense();
        license.init(helper.getLogInID());
        nameValuesPairs.add(new BasicNameValuePair("productVer", license.serverProductVersion()));
        nameValuesPairs.add(new BasicNameValuePair("plv", license.productLocalVersion()));
        nameValuesPairs.add(new BasicNameValuePair("userID", String.valueOf(user.getID())));

        HttpPost httpPost = new HttpPost(Sharing.DECK_SHARING_SERVER_URL_HTTPS + "/" + REQUEST_METHOD_DECK_REMOVE);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuesPairs,
                    "UTF-8"));
            if (Installation.IS_DEBUG)
                Log.d(LOG_TAG, REQUEST_METHOD_DECK_REMOVE + "\t" + nameValuesPairs.toString());
            HttpResponse response = executeHttpsClient(httpPost);
            String value = readInputStream(response.getEntity().getContent());
            JSONObject result = new JSONObject(value);

            if(result.has("error_message"))
                sendNotify(result.optString("error_message"));

            // For each key in removedDecks the local deck is deleted, built-in decks are
            // reinitialised when a delete succeeds, and the key is removed from the object
            // getDeletedDecks returned before the group row is saved.
            if (result.has("removedDecks")) {
                JSONObject decks = shareInfo.getDeletedDecks();
                JSONArray removedDecks = result.optJSONArray("removedDecks");
                for (int i = 0; i < removedDecks.length(); i++) {
                    JSONObject deck = removedDecks.getJSONObject(i);
                    long deckKey = deck.optLong("deckKey");
                    if (deckKey > 0) {
                        Deck d = Deck.getDeckByKey(deckKey, helper);
                        if (d != null && d.delete(false)) {
                            helper.initBuiltinDecks();
                        }
                        String key = String.valueOf(deckKey);
                        if (decks.has(key)) {
                            decks.remove(key);
                        }
                    }
                }
                shareInfo.saveToDatabase();
            }
        } catch (UnsupportedEncodingException e) {
            printException(e);
        } catch (IOException e) {
            printException(e);
        } catch (JSONException e) {
            printException(e);
        } catch (PackageManager.NameNotFoundException e) {
            printException(e);
        }
    }

    /**
     * Runs the forget request off the main thread and shows any returned error text as a toast
     * once it completes.
     */
    class SharingTaskGroupForget extends AsyncTask<BasicNameValuePair, Void, String> {

        protected String doInBackground(BasicNameValuePair... nameValuePairs) {
            List<BasicNameValuePair> nvp = new ArrayList<>();
            Collections.addAll(nvp, nameValuePairs);
            return groupForgetRequest(nvp);
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response.length() > 0) {
                Toast.makeText(appContext, response, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Posts group_forget. On success it clears the images and media of every card in the decks of
     * each group key listed in the groups field, may reset the sending user's quota, and
     * broadcasts sync=start; an error_message is broadcast instead of all that. Returns "" on
     * success or the exception's message.
     */
    private String groupForgetRequest(List<BasicNameValuePair> nameValuesPairs) {
        String message = "";
        HttpPost httpPost = new HttpPost(Sharing.DECK_SHARING_SERVER_URL_HTTPS + "/" + REQUEST_METHOD_GROUP_FORGET);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuesPairs,
                    "UTF-8"));
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, REQUEST_METHOD_GROUP_FORGET + "\t" + nameValuesPairs.toString());
            }
            HttpResponse response = executeHttpsClient(httpPost);
            JSONObject result = new JSONObject(readInputStream(response.getEntity().getContent()));

            if(result.has("error_message"))
                sendNotify(result.optString("error_message"));
            else {
                JSONArray ids;
                for (BasicNameValuePair nameValuePair : nameValuesPairs) {
                    // Reset for each field, so only the groups field yields keys.
                    ids = new JSONArray();
                    if("groups".equals(nameValuePair.getName()))
                        ids = new JSONArray(nameValuePair.getValue());
                    for(int i = 0; i < ids.length(); i++) {
                        unShareDecks(ids.optLong(i));
                    }
                }
                checkUserForClean(nameValuesPairs);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra("sync", "start");
                broadcastIntent.setAction(SharingIntentService.ACTION_SHARING_INTENT_SERVICE);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                appContext.sendBroadcast(broadcastIntent);
            }

            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, result.toString(2));
            }
        } catch (UnsupportedEncodingException e) {
            // something went wrong encoding the parameters
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (IOException e) {
            // something went wrong getting a response
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (JSONException e) {
            // something went wrong parsing the response
            showAndroidException(e);
            message = e.getLocalizedMessage();
        }  catch (Exception e) {
            showAndroidException(e);
            message = e.getLocalizedMessage();
        }
        return message;

    }

    /**
     * Looks at the first userID field only; unless that user is logged in or still authorised on
     * some folder_sharing_info row, its quota expiry is set to 0.
     */
    private void checkUserForClean(List<BasicNameValuePair> nameValuesPairs) {
        for (BasicNameValuePair nameValuePair : nameValuesPairs) {
            if ("userID".equals(nameValuePair.getName())){
                long userId = Long.parseLong(nameValuePair.getValue());
                if (helper.getLogInID() == userId)
                    return;
                Cursor cursor = helper.getReadableDatabase().query("folder_sharing_info", new String[]{"_id"}, "auth_user_id=" + userId, null, null, null, null);
                if(cursor.moveToNext())
                    return;
                cursor.close();
                User user = new User(helper, userId);
                // clean user
                user.setQuotaExpires(0);
                user.saveToDatabase();
                return;
            }
        }
    }

    /**
     * Clears the images and media columns of the cards in each deck of the group; the
     * deck_sharing_info _id is used directly as the cards' deck_id.
     */
    private void unShareDecks(long groupKey) {
        String[] columns = {"_id"};
        SQLiteDatabase db = helper.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("deck_sharing_info", columns, "group_key=" + groupKey, null, null, null, null);
            while (cursor.moveToNext()) {
                db.execSQL("update cards set images='', media='' where deck_id=" + cursor.getLong(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Runs group_create in the background for groupCreate, which waits with get(). A JSON reply
     * without ok is shown as a toast; a plain error text only logs a JSONException.
     */
    class SharingTaskGroupCreate extends AsyncTask<BasicNameValuePair, Void, String> {

        protected String doInBackground(BasicNameValuePair... nameValuePairs) {
            ArrayList<BasicNameValuePair> nvp = new ArrayList<>();
            Collections.addAll(nvp, nameValuePairs);
            return groupCreateRequest(nvp);
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                JSONObject result = new JSONObject(response);
                if (!result.has("ok"))
                    Toast.makeText(appContext, response, Toast.LENGTH_SHORT)
                            .show();
            } catch (JSONException e) {
                printException(e);
            }
        }

    }

    /**
     * Posts group_create and returns the reply as JSON text, or the exception's message on
     * failure.
     */
    private String groupCreateRequest(List<BasicNameValuePair> nameValuesPairs) {
        String message;
        HttpPost httpPost = new HttpPost(Sharing.DECK_SHARING_SERVER_URL_HTTPS + "/" + REQUEST_METHOD_GROUP_CREATE);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuesPairs, "UTF-8"));
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, REQUEST_METHOD_GROUP_CREATE + "\t" + nameValuesPairs.toString());
            }
            HttpResponse response = executeHttpsClient(httpPost);
            JSONObject result = new JSONObject(readInputStream(response.getEntity().getContent()));
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, result.toString(2));
            }
            if(result.has("error_message"))
                sendNotify(result.optString("error_message"));
            return result.toString();
        } catch (UnsupportedEncodingException e) {
            // something went wrong encoding the parameters
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (IOException e) {
            // something went wrong getting a response
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (JSONException e) {
            // something went wrong parsing the response
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (Exception e) {
            showAndroidException(e);
            message = e.getLocalizedMessage();
        }
        return message;
    }

    /**
     * Runs reset_classTokens in the background for groupTokenReset, which waits with get(); a JSON
     * reply without ok is shown as a toast.
     */
    class SharingTaskGroupResetTokens extends AsyncTask<BasicNameValuePair, Void, String> {

        protected String doInBackground(BasicNameValuePair... nameValuePairs) {
            ArrayList<BasicNameValuePair> nvp = new ArrayList<>();
            Collections.addAll(nvp, nameValuePairs);
            return groupResetTokensRequest(nvp);
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                JSONObject responseObject = new JSONObject(response);
                if (!responseObject.has("ok"))
                    Toast.makeText(appContext, response, Toast.LENGTH_SHORT)
                            .show();
            } catch (JSONException e) {
                printException(e);
            }
        }

    }

    /**
     * Posts reset_classTokens and returns the reply as JSON text, or the exception's message on
     * failure.
     */
    private String groupResetTokensRequest(List<BasicNameValuePair> nameValuesPairs) {
        String message;
        HttpPost httpPost = new HttpPost(Sharing.DECK_SHARING_SERVER_URL_HTTPS + "/" + REQUEST_METHOD_GROUP_RESET_CLASS_TOKENS);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuesPairs, "UTF-8"));
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, REQUEST_METHOD_GROUP_RESET_CLASS_TOKENS + "\t" + nameValuesPairs.toString());
            }
            HttpResponse response = executeHttpsClient(httpPost);
            JSONObject result = new JSONObject(readInputStream(response.getEntity().getContent()));
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, result.toString(2));
            }
            if(result.has("error_message"))
                sendNotify(result.optString("error_message"));
            return result.toString();
        } catch (UnsupportedEncodingException e) {
            // something went wrong encoding the parameters
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (IOException e) {
            // something went wrong getting a response
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (JSONException e) {
            // something went wrong parsing the response
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (Exception e) {
            showAndroidException(e);
            message = e.getLocalizedMessage();
        }
        return message;
    }

    /**
     * Uploads a deck as gzip-compressed UTF-8 JSON in a PUT body, with the fields as query
     * parameters encoded by Uri.Builder. Returns "" on success, the reply text when it lacks ok or
     * reports the size limit, or the exception's message. On ok 1 the deck and user take the
     * values present in the reply, tr is kept for the next request, and a returned grpKey sets
     * that group's decks revision to the deck's.
     */
    public String deckPutRequest(List<BasicNameValuePair> nameValuesPairs, Deck deck, User user) {
        String message;

        JSONObject jsonObject = deck.toJson();

        try {

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gout = new GZIPOutputStream(out);
            gout.write(jsonObject.toString().getBytes("UTF-8"));
            gout.close();

            byte[] deckInBytes = out.toByteArray();

            Uri.Builder uri = new Uri.Builder();
            uri.scheme("https");
            // The https scheme is set above, so DECK_SHARING_SERVER_URL is taken as the bare
            // authority here.
            uri.encodedAuthority(Sharing.DECK_SHARING_SERVER_URL);
            uri.appendEncodedPath(REQUEST_METHOD_DECK_PUT);

            for (BasicNameValuePair nameValuePair : nameValuesPairs) {
                uri.appendQueryParameter(nameValuePair.getName(), nameValuePair.getValue());
            }
            HttpPut httpPut = new HttpPut(uri.toString());
            httpPut.addHeader("Content-Type", "application/octet-stream");
            httpPut.setEntity(new ByteArrayEntity(deckInBytes));

            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, REQUEST_METHOD_DECK_PUT + "\t" + nameValuesPairs.toString()
                        + "\t" + deck.toJson().toString());
            }

            HttpResponse response = executeHttpsClient(httpPut);

            String result = readInputStream(response.getEntity().getContent());

            JSONObject jResult = new JSONObject(result);

            if(jResult.has("error_message"))
                sendNotify(jResult.optString("error_message"));

            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, jResult.toString(2));
            }

            // Without ok the reply text is returned, which sendDeck treats as a failure and keeps
            // the updated flag.
            if (!jResult.has("ok"))
                return jResult.toString();

            if (jResult.optLong("ok") == 1) {
                // Sets the helper flag that deckPutPrepare checks, so the next deck in
                // sendUpdatedDecks ends the loop.
                if (jResult.has("reachedSizeLimit")) {
                    showNotificationReachedSizeLimit();
                    helper.setReachedSizeLimit(true);
                    return jResult.toString();
                }
                if (jResult.has("deckKey"))
                    deck.setKey(jResult.optLong("deckKey"));
                if (jResult.has("userid"))
                    deck.setOwnerId(jResult.optLong("userid"));
                if (jResult.has("size"))
                    deck.setSize(jResult.optLong("size"));
                if (jResult.has("revision"))
                    deck.setRevision(jResult.optLong("revision"));
                // newDeckOwner defaults to the owner just read, so without it the owner update
                // runs with the current value.
                deck.updateDeckOwnerWithUserID(jResult.optLong("newDeckOwner", deck.getOwnerId()));
                if (jResult.has("quota_expires"))
                    user.setQuotaExpires(jResult.optLong("quota_expires"));
                if (jResult.has("productId"))
                    user.setProduct_id(jResult.optString("productId"));
                if (jResult.has("sizeLimit"))
                    user.setSizeLimit(jResult.optLong("sizeLimit"));
                if (jResult.has("totalSize"))
                    user.setTotalSize(jResult.optLong("totalSize"));
                if (jResult.has("tr"))
                    transaction = jResult.getString("tr");

                deck.saveToDatabase(appContext);
                user.saveToDatabase();
                long grpKey = jResult.optLong("grpKey", 0);
                if (grpKey > 0) {
                    FolderSharingInfo folderSharingInfo = FolderSharingInfo.byKey(helper, grpKey);
                    folderSharingInfo.setDecksRevision(deck.getRevision());
                    folderSharingInfo.saveToDatabase();
                }
            }

            return "";
        } catch (UnsupportedEncodingException e) {
            // something went wrong encoding the parameters
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (IOException e) {
            // something went wrong getting a response
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (JSONException e) {
            // something went wrong parsing the response
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (Exception e) {
            showAndroidException(e);
            message = e.getLocalizedMessage();
        }
        return message;
    }


    public String mediaPutRequest(List<BasicNameValuePair> nameValuesPairs, Media media) {
        String message = "";

        BufferedInputStream buf = null;

        try {
            Uri.Builder uri = new Uri.Builder();
            uri.scheme("https");
            uri.encodedAuthority(Sharing.DECK_SHARING_SERVER_URL);
            uri.appendEncodedPath(REQUEST_METHOD_IMAGE_PUT);

            for (BasicNameValuePair nameValuePair : nameValuesPairs) {
                uri.appendQueryParameter(nameValuePair.getName(), nameValuePair.getValue());
            }
            HttpPut httpPut = new HttpPut(uri.toString());

            String localMediaURI = media.getIsStored();
            File fileImage = new File(localMediaURI.substring(7));

            // The buffer is sized from the file length and filled by a single read call.
            byte[] byteArray = new byte[(int) fileImage.length()];

            FileInputStream fis = new FileInputStream(fileImage);
            buf = new BufferedInputStream(fis);

            int numRead = buf.read(byteArray, 0, byteArray.length);
            if (Installation.IS_DEBUG)
                Log.d(LOG_TAG, "buf.read() : " + String.valueOf(numRead));
            httpPut.addHeader("Content-Type", "application/octet-stream");
            httpPut.setEntity(new ByteArrayEntity(byteArray));

            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, REQUEST_METHOD_IMAGE_PUT + "\t" + nameValuesPairs.toString());
            }

            HttpResponse response = executeHttpsClient(httpPut);

            String result = readInputStream(response.getEntity().getContent());

            JSONObject jResult = new JSONObject(result);

            if(jResult.has("error_message"))
                sendNotify(jResult.optString("error_message"));

            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, jResult.toString(2));
            }

            if (jResult.has("ok")) {

                if (jResult.has("imageURL")) {
                    media.setUrl(jResult.optString("imageURL"));
                    media.saveToDatabase();
                }

                if (jResult.has("tr")) {
                    transaction = jResult.getString("tr");
                }

                return "";
            }
            message = result;
        } catch (UnsupportedEncodingException e) {
            // something went wrong encoding the parameters
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (IOException e) {
            // something went wrong getting a response
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (JSONException e) {
            // something went wrong parsing the response
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (Exception e) {
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    printException(e);
                }
            }
            if (message.length() > 0) {
                // send task fail
                transaction = "0";
                // Applies to every media row of the deck, not only the one that failed.
                ContentValues values = new ContentValues();
                values.putNull("url");
                db.update("media", values, "deck_id=" + media.getDeck_id(), null);
            }
        }
        return message;
    }

    /**
     * Uses the alert broadcast, so the message reaches the same receiver as server errors.
     */
    public void showNotificationReachedSizeLimit() {
        sendNotify("Reached Size Limit!");
    }

    /**
     * Runs group_attachedcreate in the background for groupAttachedCreate, which waits with get();
     * a JSON reply without ok is shown as a toast.
     */
    class SharingTaskGroupAttachedClassCreate extends AsyncTask<BasicNameValuePair, Void, String> {

        protected String doInBackground(BasicNameValuePair... nameValuePairs) {
            ArrayList<BasicNameValuePair> nvp = new ArrayList<>();
            Collections.addAll(nvp, nameValuePairs);
            return groupAttachedClassCreateRequest(nvp);
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                JSONObject result = new JSONObject(response);
                if (!result.has("ok"))
                    Toast.makeText(appContext, response, Toast.LENGTH_SHORT)
                            .show();
            } catch (JSONException e) {
                printException(e);
            }
        }

    }

    /**
     * Posts group_attachedcreate and returns the reply as JSON text, or the exception's message on
     * failure.
     */
    private String groupAttachedClassCreateRequest(List<BasicNameValuePair> nameValuesPairs) {
        String message;
        HttpPost httpPost = new HttpPost(Sharing.DECK_SHARING_SERVER_URL_HTTPS + "/" + REQUEST_METHOD_GROUP_ATTACHED_CREATE);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuesPairs, "UTF-8"));
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, REQUEST_METHOD_GROUP_ATTACHED_CREATE + "\t" + nameValuesPairs.toString());
            }
            HttpResponse response = executeHttpsClient(httpPost);
            JSONObject result = new JSONObject(readInputStream(response.getEntity().getContent()));
            if (Installation.IS_DEBUG) {
                Log.d(LOG_TAG, result.toString(2));
            }
            if(result.has("error_message"))
                sendNotify(result.optString("error_message"));
            return result.toString();
        } catch (UnsupportedEncodingException e) {
            // something went wrong encoding the parameters
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (IOException e) {
            // something went wrong getting a response
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (JSONException e) {
            // something went wrong parsing the response
            showAndroidException(e);
            message = e.getLocalizedMessage();
        } catch (Exception e) {
            showAndroidException(e);
            message = e.getLocalizedMessage();
        }
        return message;
    }
}
