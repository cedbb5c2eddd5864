/*
 * Runs sharing requests one at a time on the IntentService worker thread. A request is dropped,
 * with no broadcast at all, unless the app is in the foreground and a network is connected or
 * connecting. Otherwise the "method" extra picks one SharingManager call, whose arguments come
 * from the other extras. After that call, a broadcast whose action is the method name follows, and
 * a final broadcast with the service's own action marks completion; SharingBroadcastReceiver reads
 * the two extra keys defined here.
 */
package com.lorvavo.flashcards.sharing;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.FolderSharingInfo;

import java.util.List;

public class SharingIntentService extends IntentService {

    /**
     * The class name doubles as the worker thread name passed to the superclass and as the action
     * of the completion broadcast.
     */
    public static final String ACTION_SHARING_INTENT_SERVICE = SharingIntentService.class.getName();
    /** Only senders signed like this app may reach the screens' receivers. */
    public static final String PERMISSION_SHARING = "com.lorvavo.flashcards.permission.SHARING";
    /**
     * Keys that SharingBroadcastReceiver reads to show a message or a percentage.
     */
    public static final String EXTRA_KEY_OUT = "EXTRA_OUT";
    public static final String EXTRA_KEY_UPDATE = "EXTRA_UPDATE";

    public static final String METHOD_REFERRALS_CHECK = "referrals_check";
    public static final String METHOD_REFERRALS_CLAIM = "referrals_claim";


    public SharingIntentService() {
        super(ACTION_SHARING_INTENT_SERVICE);
    }

    /**
     * Starts from "background" and clears it only on a positive match. Above API 20 it looks for a
     * foreground-importance process that lists this package, and a null process list counts as
     * background. On older APIs it compares the package of the most recent task's top activity.
     */
    private boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT > 20) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;
            if (activityManager != null) {
                runningProcesses = activityManager.getRunningAppProcesses();
            }
            if (runningProcesses == null) {
                return true;
            }
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            if (activityManager != null) {
                List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                if (componentInfo.getPackageName().equals(context.getPackageName())) {
                    isInBackground = false;
                }
            }
        }
        return  isInBackground;
    }

    /**
     * True only when an active network exists and is connected or connecting; a null manager or no
     * active network gives false.
     */
    boolean hasInternetConnection(Context context) {
        ConnectivityManager mConnectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (mConnectivityManager != null) {
            activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        }
        return (activeNetwork != null)
                ? activeNetwork.isConnectedOrConnecting()
                : false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Do not work in background
        if (isAppIsInBackground(getApplicationContext())) {
            // Returning here also skips the completion broadcast, so listeners hear nothing for a
            // dropped request.
            return;
        }

        // 1. If no Internet connection - nothing to do.
        if (!hasInternetConnection(getApplicationContext())) {
            return;
        }

        String method = null;
        Bundle extras = intent.getExtras();

        SharingManager sharingMgr = SharingManager.getInstance(getApplicationContext());

        if (extras != null) {
            // An absent "method" becomes "", while no extras at all leaves it null. In both cases
            // no branch below matches, yet the completion broadcast is still sent.
            method = extras.getString("method","");
        }

        if (Sharing.TAG_DELTA.equals(method)) {
            // Delta requests carry an empty token and name and the id "0".
            sharingMgr.executeSharingRequest("","delta","","0");
        }

        if ("auth".equals(method)) {
            sharingMgr.executeSharingRequest(extras.getString("access_token",""),"auth",
                    extras.getString("name",""),
                    extras.getString("id","0"));
        }

        if ("group_create".equals(method)) {
            // A missing groupId reaches groupCreate as 0 without any check.
            sharingMgr.groupCreate(extras.getLong("groupId",0));

            // Each handled method announces itself with an action equal to its name, so a receiver
            // can filter on that one request type.
            Intent localIntent = new Intent();
            localIntent.setAction("group_create");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            sendBroadcast(localIntent);

        }

        if ("group_attachedcreate".equals(method)) {
            sharingMgr.groupAttachedCreate(extras.getLong("folder_id",0),
                    extras.getLong("parent_class_key",0),
                    extras.getLong("student_id",0));

            Intent localIntent = new Intent();
            localIntent.setAction("group_attachedcreate");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            sendBroadcast(localIntent);

        }

        if ("group_add_folder".equals(method)) {
            sharingMgr.addFolderIntoGroup(extras.getLong("folderId",0));

            Intent localIntent = new Intent();
            localIntent.setAction("group_add_folder");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            sendBroadcast(localIntent);

        }

        if ("deck_remove".equals(method)) {
            long deckKey = extras.getLong("deckKey",0);
            long groupKey = extras.getLong("groupKey",0);
            long rev = extras.getLong("revision",0);

            // Both keys must be nonzero; otherwise the request ends with no broadcast, not even
            // the completion one. A missing revision is passed as 0.
            if (deckKey == 0 || groupKey == 0) {
                return;
            }

            sharingMgr.removeSharedDeck(groupKey, deckKey, rev);

            Intent localIntent = new Intent();
            localIntent.setAction("deck_remove");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            sendBroadcast(localIntent);

        }

        if ("deck_put".equals(method)) {
            long deckKey = extras.getLong("deck_id",0);
            // Deck ids below 1 end the request with no broadcast.
            if (deckKey < 1) {
                return;
            }

            FlashcardsHelper _handler = FlashcardsHelper.getInstance(getApplicationContext());
            Deck deck = new Deck(_handler, deckKey);

            // The deck's group key selects the folder sharing record; with no record, the request
            // ends without any broadcast.
            FolderSharingInfo sfi = FolderSharingInfo.byKey(_handler, deck.getSharingInfo().getGroupKey());

            if (sfi == null) {
                return;
            }

            long userKey = sfi.getAuthUserId();

            // An auth user id of 0 falls back to the logged-in user's id from the database helper.
            if (userKey == 0) {
                userKey = _handler.getLogInID();
            }

            sharingMgr.deckPutPrepare(userKey, sfi.getId(), deck.getId());


            Intent localIntent = new Intent();
            localIntent.setAction("deck_put");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            sendBroadcast(localIntent);

        }

        if ("group_remove_folder".equals(method)) {
            sharingMgr.removeSharedSubfolder(extras.getLong("folderId",0));

            Intent localIntent = new Intent();
            localIntent.setAction("group_remove_folder");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            sendBroadcast(localIntent);

        }

        // Always broadcast that the service has handled the intent
        Intent localIntent = new Intent();
        // Reached by every request that did not return early, including one whose method matched
        // no branch.
        localIntent.setAction(ACTION_SHARING_INTENT_SERVICE);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
