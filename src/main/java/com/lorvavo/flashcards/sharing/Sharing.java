/*
 * Gathers the constants the sharing code relies on: state bit flags, the server address, JSON keys
 * and tags, sharing type names, the client version and a 15-minute interval, plus a lazily created
 * single instance.
 */
package com.lorvavo.flashcards.sharing;

public class Sharing {

    /**
     * Each state is a distinct single bit (positions 0, 3, 5, 6 and 13), so several states can be
     * OR'ed into one long and tested with AND.
     */
    public static final long SHARING_STATE_SHARED = 1 << 0;
    public static final long SHARING_STATE_CONTENT_UPDATED = 1 << 5;
    public static final long SHARING_STATE_PATH_UPDATED = 1 << 6;
    public static final long SHARING_STATE_WAITING_DATA = 1 << 3;
    public static final long SHARING_STATE_SHARED_FOR_CLASS = 1 << 13;

    /** The sync server's host and path; the system property "flashcards.server" points it elsewhere. */
    static final String DECK_SHARING_SERVER_URL = System.getProperty("flashcards.server", "sharing.example/dss/fpdss");

    /**
     * Built once when the class loads, so the system property only takes effect if it is set
     * before Sharing is first used.
     */
    public static final String DECK_SHARING_SERVER_URL_HTTPS = "https://" + Sharing.DECK_SHARING_SERVER_URL;

    public final static String JSON_KEY_MESSAGE = "message";
    public final static String JSON_KEY_ERROR_MESSAGE = "error_message";
    public final static String TAG_REAUTHENTICATE = "reauthenticate";

    public final static String TAG_USERS = "Users";
    public final static String TAG_TOKENS = "Tokens";
    public final static String TAG_TITLES = "Titles";

    public final static String TYPE_DEFAULT = "Default";
    public final static String TYPE_CLASS = "Class";
    public final static String TYPE_SCHOOL = "School";

    static final String TAG_DELTA = "delta";

    static final String DECK_SHARING_CLIENT_VERSION = "20";

    /**
     * 15 × 60 × 1000 = 900000 milliseconds.
     */
    public static final int INTERVAL_MILLIS =15 * 60 * 1000; // 15 minutes

    private static Sharing mSharing;

    /**
     * Creates the instance on the first call and returns that same one on later calls.
     */
    public static Sharing getInstance(){
        if (mSharing == null){
            mSharing = new Sharing();
        }
        return mSharing;
    }

}
