/*
 * Works out the app's effective license from the "users" table and turns it into display names and
 * server version codes. The constructor first looks for an unexpired product on the logged-in
 * user's row. If that finds nothing, it falls back to any signed-in row, taking the one with the
 * latest quota expiry. Both paths hand the product id to the private init(String) parser, which
 * fills lic, licNum and licEx. The public init(long) re-reads one user's products without checking
 * expiry. The query and version methods then read those three fields, and when no server license
 * applies they fall back to local purchases and the graced subscription dates kept by the helper.
 */
package com.lorvavo.flashcards.billing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;

import java.util.Calendar;
import java.util.Date;

public class ServerLicense {
    public static final int MAppVersionFormatFull = 0;
    public static final int MAppVersionFormatShort = 1;
    public static final int MAppVersionFormatAbbriviated = 2;

    /**
     * Empty until a product id is parsed; afterwards holds the leading non-digit part of the id,
     * e.g. "school", "teacherPro" or "individualSubYear".
     */
    private String lic = "";
    /**
     * Seat count taken from the digits in the product id, 250 for a bare "teacherPro", otherwise
     * 0.
     */
    private Long licNum = 0L;
    /**
     * Text after the first dot of the product id, e.g. "student" or "teacher"; any non-empty value
     * hides seat counts in productVersion.
     */
    private String licEx = "";
    private String product_id = "";

    public ServerLicense() {
        initOwner();
        // lic stays empty when no row matched, the quota has expired, or the product id was empty.
        if (lic.isEmpty()) { // not found
            initStudent();
        }
    }

    private void initOwner() {
        FlashcardsHelper helper = FlashcardsHelper.getInstance(FlashcardsHelper.getAppContext());
        SQLiteDatabase database = helper.getDatabase();
        Cursor cursor = null;
        try {
            // Only the current login's row counts, and only if it has a non-empty access token.
            cursor = database.query(true, "users"
                    , new String[]{"product_id", "quota_expires"},
                    "access_token>'' and _id=" + helper.getLogInID(), null, "product_id", null, null, null);
            if (cursor.moveToFirst()) {
                // quota_expires is read as text and compared against epoch seconds; a null or
                // non-numeric value throws NumberFormatException.
                Long expMills = Long.valueOf(cursor.getString(1));
                Date today = Calendar.getInstance().getTime();
                long currentSeconds = today.getTime() / 1000;
                // Strictly later only, so an expiry equal to the current second counts as expired.
                if (expMills > currentSeconds) {
                    init(cursor.getString(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void initStudent() {
        FlashcardsHelper helper = FlashcardsHelper.getInstance(FlashcardsHelper.getAppContext());
        SQLiteDatabase database = helper.getDatabase();
        Cursor cursor = null;
        try {
            // Any signed-in account qualifies here; the descending sort makes moveToFirst pick the
            // product that expires last.
            cursor = database.query(true, "users"
                    , new String[]{"product_id", "quota_expires"},
                    "access_token>''", null,
                    "product_id", null, "quota_expires DESC", null);
            if (cursor.moveToFirst()) {
                Long expMills = Long.valueOf(cursor.getString(1));
                Date today = Calendar.getInstance().getTime();
                long currentSeconds = today.getTime() / 1000;
                if (expMills > currentSeconds) {
                    init(cursor.getString(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Parses a product id into the fields. For example, "school100.teacher" splits on the dot to
     * give licEx "teacher". The digit boundary split then gives ["school", "100", ".teacher"], so
     * licNum becomes 100 and lic becomes "school". A plain "individualSubMonth" has no dot or
     * digits, so only lic is set.
     */
    private void init(String productID) {
        product_id = productID;

        if ("individualSubMonth".equals(product_id)) {
            lic = "individualSubMonth";
        } else if ("individualSubYear".equals(product_id)) {
            lic = "individualSubYear";
        }

        String[] subStr1 = product_id.split("\\.");
        if (subStr1.length > 1) {
            licEx = subStr1[1];                 // will set teacher, student etc
        }
        // Zero-width lookarounds split at every switch between digit and non-digit, keeping all
        // characters.
        String[] subStr2 = product_id.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)"); // splits products like school100 into name and number
        if (subStr2.length > 1) {             // schoolXXX
            licNum = Long.valueOf(subStr2[1]);  // number of licences
        } else {
            // Reached only when the id contains no digits, so this is the one place a seat count
            // is supplied by default.
            if ("teacherPro".equals(subStr2[0])) {
                licNum = 250L;
            }
        }
        lic = subStr2[0];               // will set school
    }

    /**
     * Clears lic, licNum and licEx, then parses every distinct non-null product of the given user.
     * Each parse overwrites lic, but licEx and licNum change only when that id has a dot or
     * digits, so values from an earlier row can remain. product_id is not cleared, and neither
     * expiry nor access token is checked.
     */
    public void init(long logInID) {
        lic = "";
        licNum = 0L;
        licEx = "";

        FlashcardsHelper helper = FlashcardsHelper.getInstance(FlashcardsHelper.getAppContext());
        SQLiteDatabase database = helper.getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(true, "users"
                    , new String[]{"product_id"},
                    "_id=" + logInID, null,
                    "product_id", null, null, null);
            while (cursor.moveToNext()) {
                String pr_id = cursor.getString(0);
                if (pr_id != null) {
                    init(pr_id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getLic() {
        return lic;
    }

    public Long getLicNum() {
        return licNum;
    }

    public String getLicEx() {
        return licEx;
    }

    public String getProduct_id() {
        return product_id;
    }

    /**
     * True only while someone is logged in, the product had no dotted suffix, and a base name was
     * parsed.
     */
    public boolean isOwned() {
        FlashcardsHelper helper = FlashcardsHelper.getInstance(FlashcardsHelper.getAppContext());
        long logInID = helper.getLogInID();
        if (logInID > 0L) {
            return licEx.isEmpty() ? !lic.isEmpty() : false;
        } else {
            return false;
        }
    }

    public boolean isSchool() {
        return lic.equals("school");
    }

    public boolean isTeacherPro() {
        return lic.equals("teacherPro");
    }

    public boolean isIndividualTemp() {
        return lic.equals("individual");
    }

    /**
     * A positive paid version status in the helper makes this true whatever lic holds.
     */
    public boolean isAnyIndividual() {
        return (lic.equals("individual") || lic.equals("individualSubMonth") || lic.equals("individualSubYear")
                || FlashcardsHelper.getInstance(FlashcardsHelper.getAppContext()).getPaidVersionStatus() > 0);
    }

    public boolean isIndividualSubscription() {
        return (lic.equals("individualSubMonth")) ? true : lic.equals("individualSubYear");
    }

    public boolean isIndividualSubMonth() {
        return lic.equals("individualSubMonth");
    }

    public boolean isIndividualSubYear() {
        return lic.equals("individualSubYear");
    }

    public boolean isStudent() {
        return licEx.equals("student");
    }

    /**
     * Needs both the "school" base and a "teacher" suffix.
     */
    public boolean isSchoolTeacher() {
        return (lic.equals("school")) ? licEx.equals("teacher") : false;
    }

    public long numberOfLicences() {
        return licNum;
    }

    /**
     * Owners and school teachers get the name derived from the server license; everyone else gets
     * the local purchase version.
     */
    public String ownerProductVersion(int formatFlag) {
        if (isOwned() || isSchoolTeacher()) {
            return productVersion(formatFlag);
        } else {
            return getLocalVersionString(formatFlag);
        }
    }

    /**
     * formatFlag 0 gives the full name, 1 the short name, and any other value the abbreviation.
     * For "school100" the results are "Educational Institution 100", "Educational 100" and "E100".
     * Any licEx, including "student", drops the number. An unrecognised lic falls back to the
     * local version string.
     */
    @Nullable
    public String productVersion(int formatFlag) {
        if (lic.equals("school")) {
            if (formatFlag == MAppVersionFormatFull) {
                if (isStudent() || !licEx.isEmpty()) {
                    return "Educational Institution";
                } else {
                    return String.format("Educational Institution %s", licNum);
                }
            } else if (formatFlag == MAppVersionFormatShort) {
                if (isStudent() || !licEx.isEmpty()) {
                    return "Educational";
                } else {
                    return String.format("Educational %s", licNum);
                }
            } else {
                if (isStudent() || !licEx.isEmpty()) {
                    return "E";
                } else {
                    return String.format("E%s", licNum);
                }
            }
        } else if (lic.equals("teacherPro")) {
            if (formatFlag == MAppVersionFormatFull) {
                if (isStudent() || !licEx.isEmpty()) {
                    return "Educational";
                } else {
                    return String.format("Teacher Pro %s", licNum);
                }
            } else if (formatFlag == MAppVersionFormatShort) {
                if (isStudent() || !licEx.isEmpty()) {
                    return "Educational";
                } else {
                    return String.format("Teacher Pro %s", licNum);
                }
            } else {
                if (isStudent() || !licEx.isEmpty()) {
                    return "E";
                } else {
                    return String.format("T%s", licNum);
                }
            }
        } else if (lic.equals("individual")) {
            if (formatFlag == MAppVersionFormatFull) {
                return "Individual*";
            } else if (formatFlag == MAppVersionFormatShort) {
                return "Individual*";
            } else {
                return "I(S)";
            }
        } else if (lic.equals("individualSubMonth")) {
            if (formatFlag == MAppVersionFormatFull) {
                return "Individual";
            } else if (formatFlag == MAppVersionFormatShort) {
                return "Individual";
            } else {
                return "I(I1M)";
            }
        } else if (lic.equals("individualSubYear")) {
            if (formatFlag == MAppVersionFormatFull) {
                return "Individual";
            } else if (formatFlag == MAppVersionFormatShort) {
                return "Individual";
            } else {
                return "I(I1Y)";
            }
        } else {
            return getLocalVersionString(formatFlag);
        }
    }

    /**
     * Checked in order: ultimate edition, then the graced monthly date, then the graced yearly
     * date, otherwise free. Only the full format reads string resources.
     */
    @NonNull
    private String getLocalVersionString(int formatFlag) { // version from local purchases and graced subscriptions
        Date today = Calendar.getInstance().getTime();
        FlashcardsHelper helper = FlashcardsHelper.getInstance(FlashcardsHelper.getAppContext());
        if (App.isUltimateEdition()) {
            if (formatFlag == MAppVersionFormatFull) {
                return FlashcardsHelper.getAppContext().getString(R.string.Individual_Edition);
            } else if (formatFlag == MAppVersionFormatShort) {
                return "Individual";
            } else {
                return "I(S)";
            }
        } else if (today.before(helper.getGracedMonthIndividualSubscription())) {
            if (formatFlag == MAppVersionFormatFull) {
                return FlashcardsHelper.getAppContext().getString(R.string.Individual_Edition);
            } else if (formatFlag == MAppVersionFormatShort) {
                return "Individual";
            } else {
                return "I(I1M)";
            }
        } else if (today.before(helper.getGracedYearIndividualSubscription())) {
            if (formatFlag == MAppVersionFormatFull) {
                return FlashcardsHelper.getAppContext().getString(R.string.Individual_Edition);
            } else if (formatFlag == MAppVersionFormatShort) {
                return "Individual";
            } else {
                return "I(I1Y)";
            }
        } else {
            if (formatFlag == MAppVersionFormatFull) {
                return FlashcardsHelper.getAppContext().getString(R.string.free_version);
            } else if (formatFlag == MAppVersionFormatShort) {
                return "Free";
            } else {
                return "F";
            }
        }
    }

    /**
     * A positive id reloads that user's products and goes through the owner check; otherwise the
     * fields already loaded are formatted directly.
     */
    public String checkEffectiveLicence(long newLogInID, int formatFlag) {
        if (newLogInID > 0) {
            init(newLogInID);
            return ownerProductVersion(formatFlag);
        } else {
            return productVersion(formatFlag);
        }
    }

    /**
     * Replaces the current fields with this user's. A user with no product also yields true,
     * unless the paid version status is positive.
     */
    public boolean isActiveEducationalForUser(long newLogInID) {
        init(newLogInID);
        return !isAnyIndividual();
    }

    /**
     * "4" for school or teacherPro, "3" for any individual license or paid status, "1" otherwise.
     */
    public String serverProductVersion() {
        if (lic.equals("school") || lic.equals("teacherPro")) {
            return "4";
        } else if (isAnyIndividual()) {
            return "3";
        } else {
            return "1";
        }
    }

    public String productLocalVersion() {
        FlashcardsHelper helper = FlashcardsHelper.getInstance(FlashcardsHelper.getAppContext());
        Date today = Calendar.getInstance().getTime();

        // The yearly date is tested before the monthly one here, the reverse of
        // getLocalVersionString. So when both dates are in the future this returns "9", while the
        // local string reports the monthly code.
        if (today.before(helper.getGracedYearIndividualSubscription())) {
            return "9";
        } else if (today.before(helper.getGracedMonthIndividualSubscription())) {
            return "8";
        } else if (App.isUltimateEdition()) {
            return "3";
        } else {
            return "1";
        }
    }

}
