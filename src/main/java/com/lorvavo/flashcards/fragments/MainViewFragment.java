/*
 * Builds the home screen: it inflates the layout, gives each button (decks, login, rate, feedback,
 * settings) a listener object built with this fragment, and on every resume refreshes the login
 * button and the edition labels from the shared FlashcardsHelper. onCreateView must run before
 * onResume, because checkLogInStatus and checkAppVersion read the btn_decks, btn_login and
 * mainView fields set there. onItemClick chooses an action from a clicked view's content
 * description or tag. It either starts an activity or pushes a fragment through
 * FlashcardsActivity.addFragmentToStack. The action bar's home arrow is handed to the activity's
 * back handling.
 */
package com.lorvavo.flashcards.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavo.flashcards.FlashcardsActivity;
import com.lorvavo.flashcards.LogInActivity;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.BuyUEActivity;
import com.lorvavo.flashcards.billing.ServerLicense;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.preferences.PreferencesActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class MainViewFragment extends Fragment implements AdapterView.OnItemClickListener {

    private View mainView;
    private Context appContext;
    private Button btn_decks;
    private Button btn_login;
    private FlashcardsHelper flashcardsHelper;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps its fields across configuration changes, while onCreateView
        // still runs again and rebinds the views to the new layout.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is kept for later intents, colors and the helper singleton.
        appContext = getActivity().getApplicationContext();
        mainView = inflater.inflate(R.layout.main_view_fragment, container, false);
        flashcardsHelper = FlashcardsHelper.getInstance(appContext);
        // Both init methods look buttons up in mainView, so they must follow the inflate above.
        initToolButtons();
        initMainButtons();
        return mainView;
    }

    private void initMainButtons(){
        btn_decks = (Button)mainView.findViewById(R.id.btn_decks);
        btn_decks.setOnClickListener(new MainViewDecksClickListener(this));

        //Button to log in the user
        btn_login = (Button)mainView.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new MainViewLogInClickListener(this));
    }

    private void initToolButtons() {
        Button rateButton = (Button)mainView.findViewById(R.id.btn_rate);
        rateButton.setOnClickListener(new MainViewRateClickListener(this));

        Button feedbackButton = (Button)mainView.findViewById(R.id.btn_feedback);
        feedbackButton.setOnClickListener(new MainViewFeedbackClickListener(this));

        Button settingsButton = (Button)mainView.findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new MainViewSettingsClickListener(this));
    }

    @Override
    public void onResume(){
        super.onResume();

        // Both checks run on every resume, so returning from the login, settings or purchase
        // screens shows the current state without recreating the view.
        checkLogInStatus();
        checkAppVersion();
    }


    private void checkLogInStatus() {
        LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams)btn_decks.getLayoutParams();
        // A login ID above zero counts as logged in; zero or a negative ID shows the login button.
        if (flashcardsHelper.getLogInID() > 0) {
            btn_login.setVisibility(View.GONE);
            // With the login button gone, the decks button drops its right margin; otherwise it
            // gets toolIconGridSidePadding, rounded from the float dimension to whole pixels.
            buttonLayoutParams.setMargins(0,0,0,0);
        } else {
            btn_login.setVisibility(View.VISIBLE);
            buttonLayoutParams.setMargins(0,0, Math.round(getResources().getDimension(R.dimen.toolIconGridSidePadding)),0);
        }
    }

    private void checkAppVersion() {
        ServerLicense serverLicense = new ServerLicense();
        // The returned name is used only in case 2 below.
        String productVersion = serverLicense.productVersion(1);

        TextView tv_version = (TextView) mainView.findViewById(R.id.tv_version);
        TextView tv_details = (TextView) mainView.findViewById(R.id.tv_details);
        // Defaults for the free edition are a "free version" label and a bold red upgrade prompt;
        // any status other than 1 or 2 keeps them.
        tv_version.setText(R.string.free_version);
        update_detail_text(tv_details, getString(R.string.UPGRADE),Typeface.DEFAULT_BOLD, appContext.getResources().getColor(R.color.red));

        switch (flashcardsHelper.getPaidVersionStatus()) {
            case 1:
                //Individual Edition
                Date gracedIndividualSubscription = flashcardsHelper.getGracedIndividualSubscription();
                tv_version.setText(R.string.Individual_Edition);
                // A fixed US locale with short date and time makes the grace date read the same on
                // every device locale.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
                // The upgrade text is followed by a new line and "(grace period until <date>)".
                update_detail_text(tv_details, String.format("%s\n(grace period until %s)", getString(R.string.UPGRADE), df.format(gracedIndividualSubscription)),Typeface.DEFAULT_BOLD,appContext.getResources().getColor(R.color.red));
                break;

            case 2:
                // Status 2 shows the server's product name unless it is exactly "Free", which
                // falls back to the Individual Edition label; the details text becomes plain dark
                // blue.
                if(!"Free".equals(productVersion)){
                    tv_version.setText(productVersion);
                }else{
                    tv_version.setText(R.string.Individual_Edition);
                }
                update_detail_text(tv_details, getString(R.string.Details), Typeface.DEFAULT, appContext.getResources().getColor(R.color.blue_dark));
                break;
        }
    }

    private void update_detail_text(TextView tv_details, String text, Typeface typeface, int color){
        tv_details.setText(text);
        tv_details.setTypeface(typeface);
        tv_details.setTextColor(color);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        //Without a fragment class name in the content description, the tag selects the action
        if (view.getContentDescription().length() == 0) {
            // The tag must be an Integer holding a string resource id; the three handled ids open
            // purchase, preferences with an "action" extra, or the add-deck flow, and other ids do
            // nothing.
            switch ((Integer) view.getTag()) {
                case R.string.ti_upgrade:
                    Intent buyUEActivityIntent =  new Intent(appContext, BuyUEActivity.class);
                    startActivity(buyUEActivityIntent);
                    break;
                case R.string.LogIn:
                    Intent logInActivityIntent = new Intent(appContext, PreferencesActivity.class);
                    logInActivityIntent.putExtra("action", view.getContentDescription());
                    startActivity(logInActivityIntent);
                    break;
                case R.string.ti_add_decks:
                    FlashcardsHelper flashcardsHelper = FlashcardsHelper.getInstance(appContext);
                    flashcardsHelper.startAddDeck(getActivity(), 0);
                    break;
            }
        } else {
            // Otherwise the content description holds a fragment class name, which is instantiated
            // by name and pushed onto the activity's stack.
            Fragment fragment = Fragment.instantiate(getActivity().getBaseContext(), view.getContentDescription().toString());
            ((FlashcardsActivity)getActivity()).addFragmentToStack(fragment);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow behaves like the back button.
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void onDecksClick(View view) {
                // The deck list fragment is created from its class name and pushed like any other
                // screen.
                Fragment recyclerViewFragment = Fragment.instantiate(getActivity().getBaseContext(), "com.lorvavo.flashcards.fragments.RecyclerViewFragment");
                ((FlashcardsActivity)getActivity()).addFragmentToStack(recyclerViewFragment);
    }

    void onLogInClick(View view) {
            Intent loginActivityIntent =  new Intent(getActivity(), LogInActivity.class);
            startActivity(loginActivityIntent);
    }

    void onRateClick(View view) {
        // The helper receives this app's package name to build the rating request.
        flashcardsHelper.sendRate(getActivity().getApplication().getPackageName(), appContext);
    }

    void onFeedbackClick(View view) {
            FragmentActivity activity = getActivity();
            String packageName = activity.getApplication().getPackageName();
            PackageManager packageManager = activity.getPackageManager();
            Intent i = flashcardsHelper.sendMail(packageName, packageManager);
            // The helper builds the mail intent; the chooser lets the user pick an app to send it
            // with.
            startActivity(Intent.createChooser(i, "Send E-mail..."));
    }

    void onSettingsClick(View view) {
            Intent settingsActivityIntent =  new Intent(getActivity(), PreferencesActivity.class);
            startActivity(settingsActivityIntent);
    }
}
