/*
 * Builds the settings screen in code rather than from XML. onCreate creates an empty preference
 * screen and fills it with three categories in order: sharing, review and about. The sharing part
 * holds a log-in entry whose title and click behaviour depend on the stored log-in ID, plus a text
 * entry that sends an invitation key to the sharing service in the background and then closes the
 * host activity. The review category toggles a flag through the database helper, and the about
 * category shows the installed version. The helper singleton is fetched once in onCreate and is
 * shared by the log-in and log-out handlers.
 */
package com.lorvavo.flashcards.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorvavo.flashcards.LogInActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.User;
import com.lorvavo.flashcards.sharing.SharingManager;

import java.util.Calendar;

public class MainFragment extends PreferenceFragment {

    public static final String LOG_TAG = MainFragment.class.getName();
    /**
     * Set in onCreate before any category is built, because addLogInScreen reads the log-in ID
     * from it while constructing its title.
     */
    private FlashcardsHelper flashcardsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        flashcardsHelper = FlashcardsHelper.getInstance(getActivity().getApplication());

        // Every category hangs off this root, and the order of the three add calls below is their
        // order on screen.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        setPreferenceScreen(root);

        addCategorySharing(root);
        addCategoryReview(root);
        addCategoryAbout(root);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the list, and padding from dimension resources is applied on top
        // of it. A null view is returned untouched.
        View final_view = super.onCreateView(inflater, container, savedInstanceState);
        if ( final_view != null)
            final_view.setPadding(
                getResources().getDimensionPixelOffset(R.dimen.preferenceHorizontalPadding),
                getResources().getDimensionPixelOffset(R.dimen.preferenceVerticalPadding),
                getResources().getDimensionPixelOffset(R.dimen.preferenceHorizontalPadding),
                getResources().getDimensionPixelOffset(R.dimen.preferenceVerticalPadding)
            );
        return final_view;
    }

    private void addCategorySharing(PreferenceScreen rootScreen) {
        PreferenceCategory category = new PreferenceCategory(getActivity());
        category.setKey(getString(R.string.Sharing));
        category.setTitle(R.string.Sharing);

        rootScreen.addPreference(category);

        // The log-in screen is attached to the root screen rather than to the sharing category, so
        // the join entry below is the category's only child.
        addLogInScreen(rootScreen);

        final EditTextPreference preference = new EditTextPreference(getActivity());
        EditText etInvitation = preference.getEditText();
        // Text is capitalised and kept on one line. The typed key is passed on exactly as entered,
        // with no trimming.
        etInvitation.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        etInvitation.setSingleLine(true);

        preference.setKey(getString(R.string.Join));
        preference.setTitle(R.string.Join);
        preference.setSummary(R.string.IfYouHaveInvitationKey);
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false stops the typed key from being stored as the preference value,
                // so the field does not keep an old key. The key is sent and the host activity is
                // closed at once, without waiting for the request to finish.
                String invite_key = (String)newValue;
                Log.d(LOG_TAG, "sendBroadcast at : " + Calendar.getInstance().getTimeInMillis());

                sendAuthRequest(invite_key, getActivity().getApplicationContext());

                getActivity().finish();
                return false;
            }
        });
        category.addPreference(preference);

    }

    /**
     * Runs the auth request on an AsyncTask worker thread, with the key as the first argument, an
     * empty third argument and "0" as the fourth. The method is static and takes an application
     * context, so the task holds no reference to the fragment, whose activity the caller finishes
     * immediately afterwards.
     */
    public static void sendAuthRequest(final String invite_key,final Context applicationContext ){
        new AsyncTask<String, Void, Void>(){
            @Override
            protected Void doInBackground(String... params) {
                SharingManager.getInstance(applicationContext).executeSharingRequest(params[0], "auth", "", "0");
                return null;
            }
        }.execute(invite_key);

    }


    private void addCategoryReview(PreferenceScreen rootScreen) {
        PreferenceCategory category = new PreferenceCategory(getActivity());
        category.setKey(getString(R.string.Review));
        category.setTitle(R.string.Review);

        rootScreen.addPreference(category);

        CheckBoxPreference preference = new CheckBoxPreference(getActivity());
        preference.setKey(getString(R.string.LegacyMode));
        preference.setTitle(R.string.LegacyMode);
        preference.setSummary(R.string.LegacyModeDetail);
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the checkbox store its new state under the LegacyMode key,
                // after the helper's static setter has been given the same value.
                boolean value = (boolean)newValue;
                FlashcardsHelper.setReviewLegacyMode(value);
                return true;
            }
        });
        category.addPreference(preference);
    }

    private void addCategoryAbout(PreferenceScreen rootScreen) {
        Activity activity = getActivity();
        try {
            PreferenceCategory category = new PreferenceCategory(activity);
            category.setKey(getString(R.string.About));
            category.setTitle(R.string.About);

            rootScreen.addPreference(category);

            // Looks up this app's own package. If NameNotFoundException is still thrown, the About
            // header has already been added and stays without entries.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;
            // Joins the name and code with a dot; for example, versionName "2.1" and versionCode 7
            // give "2.1.7".
            String label = String.format("%s.%d", versionName, versionCode);

            EditTextPreference preference = new EditTextPreference(activity);
            preference.setSummary(label);
            preference.setKey(getString(R.string.ApplicationVersion));
            preference.setTitle(R.string.ApplicationVersion);
            // Not selectable, so the edit dialog of this EditTextPreference never opens and only
            // the summary is displayed.
            preference.setSelectable(false);

            category.addPreference(preference);


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }



    }

    private void addLogInScreen(PreferenceScreen rootScreen) {
        final PreferenceScreen logInScreen = getPreferenceManager().createPreferenceScreen(getActivity());
        logInScreen.setKey(getString(R.string.LogInWithFacebookOrEmail));

        // A log-in ID above zero means a user is signed in, and the log-out handler below writes
        // zero. The title is computed only here, when the screen is built.
        if (flashcardsHelper.getLogInID() > 0) {
            User user = new User(flashcardsHelper,flashcardsHelper.getLogInID());
            String greetings = "You are logged as " + user.getName();
            logInScreen.setTitle(greetings);
        } else {
            logInScreen.setTitle(R.string.LogIn);
        }
        logInScreen.setSummary(R.string.LogInWithFacebookOrEmail);
        logInScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The ID is read again at click time instead of reusing the build-time value, so a
                // log-in or log-out since then decides which branch runs.
                final long logInID = flashcardsHelper.getLogInID();
                if (logInID > 0) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(logInScreen.getTitle());
                    dialog.setMessage("\nDo you want log out?\n");
                    dialog.setNegativeButton(R.string.NO, null);
                    dialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the logInID captured when the dialog was built. The token and
                            // quota are cleared and saved before the helper's log-in ID is zeroed.
                            // reorganizeAttachedGroupsAfterLogout still gets the ID of the user
                            // loaded from that captured value.
                            User user = new User(flashcardsHelper, logInID);
                            user.setAccess_token("");
                            user.setQuotaExpires(0);
                            user.saveToDatabase();
                            flashcardsHelper.cleanAuthUserIDForTeacherLogout(logInID);
                            flashcardsHelper.setLogInID(0);
                            flashcardsHelper.reorganizeAttachedGroupsAfterLogout(user.getID());
                            // Only the title is reset. With the ID now zero, the next click on
                            // this entry takes the else branch and opens LogInActivity.
                            logInScreen.setTitle(R.string.LogIn);
                        }
                    });
                    dialog.show();
                } else {
                    Intent intent = new Intent(getActivity(), LogInActivity.class);
                    startActivity(intent);

                }
                // Returning true marks the click as handled in both branches.
                return true;
            }

        });
        rootScreen.addPreference(logInScreen);
    }

}
