/*
 * Main screen of the flashcards app: it hosts a fragment back stack, handles the options menu, and
 * imports .fdk zip archives into the database. On creation it fetches the shared helper from App,
 * imports three bundled example decks when the decks table is empty, runs a media relocation when
 * no version code is stored yet, and starts a repeating sharing alarm and a broadcast receiver. An
 * incoming intent whose scheme equals the package name is treated as a sharing auth callback. Any
 * other URI is unzipped on a background task: deck.json becomes a Deck row, and each later media
 * entry is written under a per-deck directory and recorded as a Media row. A static weak reference
 * to the newest instance is reused by back and getSupportFragmentManager.
 */
package com.lorvavo.flashcards;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.lorvavo.flashcards.billing.BuyUEActivity;
import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.fragments.MainViewFragment;
import com.lorvavo.flashcards.fragments.RecyclerViewFragment;
import com.lorvavo.flashcards.games.matching.MatchingController;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Media;
import com.lorvavo.flashcards.preferences.PreferencesActivity;
import com.lorvavo.flashcards.sharing.AlarmReceiver;
import com.lorvavo.flashcards.sharing.SharingIntentService;
import com.lorvavo.flashcards.tools.quiz.QuizController;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so views inside hosted fragments can send clicks on the details
 * view and the ten matching toggle buttons to onClick.
 */
public class FlashcardsActivity extends FragmentActivity implements View.OnClickListener {

    private static final String LOG_TAG = FlashcardsActivity.class.getName();

    /**
     * Set in onCreate to the most recently created instance. It is weak so a destroyed activity
     * can still be collected. back, getActivity and the getSupportFragmentManager override read
     * it, so it must be assigned before any of them run.
     */
    private static WeakReference<FlashcardsActivity> activity = null;

    /**
     * Null until onCreateOptionsMenu runs for the first time.
     */
    public Menu optionsMenu;

    /**
     * Registered with the local broadcast manager only between onResume and onPause, so these
     * toasts appear only while the activity is in the foreground.
     */
    private ToastReceiver mToastReceiver = new ToastReceiver();

    /**
     * Rebuilt by every initSharingAlarm call and passed to AlarmManager.cancel by
     * stopSharingAlarm.
     */
    private PendingIntent sharingPendingIntent;

    /**
     * Only written by onCreate and onRestoreInstanceState from the saved bundle, and read back by
     * onSaveInstanceState under the same key.
     */
    private String stackFragmentClass;
    private App app;
    private FragmentManager fragmentManager;
    private FlashcardsHelper flashcardsHelper ;
    /**
     * Parent passed to startAddDeck when the add-decks menu item is chosen; no code in this class
     * assigns it.
     */
    public long parent_id;
    /**
     * Application context, used for private directories and helper lookups that must outlive this
     * activity.
     */
    private Context appContext;
    /**
     * The activity itself, used wherever a window is needed: the progress dialog and the import
     * toasts.
     */
    private Context mContext;
    /**
     * Created once by startSharingService and unregistered in onDestroy.
     */
    private SharingBroadcastReceiver sharingBroadcastReceiver;
    /**
     * Shared, mutable path prefix. intentFDK sets it to the cache path, getMediaOutputStream
     * overwrites it with "media" as a getDir name, and dirChecker prepends it to entry names. Its
     * value therefore depends on which of these ran last.
     */
    String location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must happen before initActionBar and addFragmentToStack, because the
        // getSupportFragmentManager override dereferences this field.
        activity = new WeakReference<>(this); // weak reference

        setContentView(R.layout.flashcards_main);

        appContext = getApplicationContext();
        mContext = this;

        // Stored in a static field on App, so the most recently created activity decides the
        // density that all users see.
        App.appDensity = getResources().getDisplayMetrics().density;

        // Overwritten again in addFragmentToStack; both go through the override below.
        fragmentManager = getSupportFragmentManager();

        initActionBar();

        // On first creation the root MainViewFragment is pushed. On recreation the fragment
        // manager restores the back stack itself, so only the saved class name is read back.
        if (savedInstanceState == null) {
            Fragment fragment = new MainViewFragment();
            addFragmentToStack(fragment);
        } else {
            stackFragmentClass = savedInstanceState.getString("stackFragmentClass");
        }

        // The helper is taken from the App object. The returned TTS controller is not kept here.
        app = (App) getApplication();
        flashcardsHelper = app.getFlashcardsHelper();
        app.getTtsController();
        // Ultimate edition is on only when the stored preference equals the value
        // Installation.uuid_ue_md5 computes for this install. equals is called on the stored
        // value, so getPreferenceValue must not return null.
        boolean isUE = (flashcardsHelper.getPreferenceValue("ultimate_edition").equals(Installation.uuid_ue_md5(getApplicationContext())));
        App.setUltimateEdition(isUE);

        // Order matters on a fresh install. The example decks are imported first, then checkUpdate
        // finds no stored versionCode and runs moveMediasToDirs over every media row, including
        // the ones just imported.
        checkFirstStart();
        checkUpdate();
        startSharingService();

        // When a file or link launched the activity, its URI goes through the same path as intents
        // delivered later.
        if (getIntent().getData() != null) {
            onNewIntent(getIntent());
        }
    }

    /**
     * A stored versionCode of 0 means none was ever saved, and that triggers the one-pass media
     * relocation. The current code is saved only when it exceeds 36, so builds at or below that
     * value never save it and repeat the relocation on every start.
     */
    void checkUpdate() {
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        int prevVersion = sharedPreferences.getInt("versionCode", 0);
        if (prevVersion == 0) {
            moveMediasToDirs();
        }
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersion = info.versionCode;
            if (currentVersion > 36) {
                sharedPreferences.edit().putInt("versionCode", currentVersion).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves every media file into mediaDir/<deck_id>/ and renames it Sound_ or Image_ plus the
     * card's shared id, then _uid when uid is positive. For example, a sound for a card with
     * shared id 42 and uid 3 in deck 7 becomes 7/Sound_42_3.m4a, and with uid 0 it becomes
     * 7/Sound_42.m4a. Any exception stops the loop for the remaining rows, and the cursor is
     * closed afterwards either way.
     */
    void moveMediasToDirs() {
        Cursor c = null;
        try {
            SQLiteDatabase db = flashcardsHelper.getDatabase();
            c = db.query("media", new String[]{"_id"}, null, null, null, null, null);
            while (c.moveToNext()) {
                Media m = new Media(flashcardsHelper, c.getLong(0));
                getApplicationContext();
                File mediaDir = getApplicationContext().getDir("media", Context.MODE_PRIVATE);

                File dir = new File(mediaDir + File.separator + m.getDeck_id());

                boolean success = dir.exists();
                if (!success) {
                    success = dir.mkdirs();
                }
                if (success) {
                    File oldFile = new File(m.getIsStored().substring(7));
                    StringBuilder sb = new StringBuilder();
                    String ext;
                    // Every media type other than sound is given the image prefix and the .jpg
                    // extension.
                    if (m.getType()==Media.MEDIA_TYPE_SOUND)
                    {
                        sb.append("Sound_");
                        ext = ".m4a";
                    }
                    else
                    {
                        sb.append("Image_");
                        ext = ".jpg";
                    }
                    sb.append(new Card(flashcardsHelper, m.getCard_id()).getShared_id());
                    if (m.getUid()>0) {
                        sb.append("_");
                        sb.append(m.getUid());
                    }
                    sb.append(ext);
                    File newFile = new File(dir, sb.toString());

                    // The row is rewritten only when the rename succeeds, so a failed move leaves
                    // the row pointing at the old path.
                    if (oldFile.renameTo(newFile)) {
                        m.setIsStored("file://" + newFile.getAbsolutePath());
                        m.saveToDatabase();
                    }
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage()!=null)
                Log.e(LOG_TAG, e.getMessage());
        }
        if (c!=null) c.close();

    }

    /**
     * The null check registers the receiver at most once per activity, even though startSync calls
     * this again. The alarm, however, is rebuilt on every call.
     */
    private void startSharingService() {
        if (sharingBroadcastReceiver==null) {
            sharingBroadcastReceiver = new SharingBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(SharingIntentService.ACTION_SHARING_INTENT_SERVICE);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Only senders holding SharingIntentService.PERMISSION_SHARING can deliver to this
            // receiver.
            registerReceiver(sharingBroadcastReceiver, intentFilter, SharingIntentService.PERMISSION_SHARING, null);
        }
        initSharingAlarm();
    }

    /**
     * Schedules a broadcast to AlarmReceiver with method "delta" every 15 minutes (15 * 60 * 1000
     * = 900000 ms). The first trigger is the current time. The request code is fixed and
     * FLAG_UPDATE_CURRENT is set, so repeated calls reuse one pending intent and replace its
     * extras instead of adding alarms.
     */
    private void initSharingAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent sharingIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
        sharingIntent.putExtra(AlarmReceiver.ACTION_ALARM, AlarmReceiver.ACTION_ALARM);
        sharingIntent.putExtra("method", "delta");
        sharingPendingIntent = PendingIntent.getBroadcast(this, 1234567, sharingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager!=null) {
            // AlarmManager.RTC does not wake the device, so delivery can wait until the device is
            // awake.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 15 * 60 * 1000L, sharingPendingIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the URI on this intent object, so the import check in onCreate finds no data on
        // it afterwards.
        if (getIntent().getData()!=null)
            getIntent().setData(null);
        stopSharingAlarm();
        // Pairs with the registration in startSharingService, which onCreate always reaches;
        // unregistering a receiver that was never registered would throw.
        unregisterReceiver(sharingBroadcastReceiver);
    }

    private void stopSharingAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager!=null) {
            alarmManager.cancel(sharingPendingIntent);
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setActionBarVisible();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action string comes from R.string.toast_receiver, so senders must use the same
        // resource value.
        LocalBroadcastManager.getInstance(this).registerReceiver(mToastReceiver, new IntentFilter(getString(R.string.toast_receiver)));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mToastReceiver);
        super.onPause();
    }

    /**
     * setIntent is not called, so getIntent keeps returning the original launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            parseIntent(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        MenuInflater flashcardsMenuInflater = getMenuInflater();
        flashcardsMenuInflater.inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_add_decks:
                // Adds the new deck under whatever parent_id currently holds.
                FlashcardsHelper.getInstance(appContext).startAddDeck(this, parent_id);
                return true;
            case R.id.action_sync:
                // Restarts the alarm and, through it, triggers a delta sync.
                startSync();
                return true;
            case R.id.action_feedback:
                // The mail intent is built by the helper from the package name and wrapped in a
                // chooser.
                startActivity(Intent.createChooser(flashcardsHelper.sendMail(getApplication().getPackageName(),getPackageManager()), "Send E-mail..."));
                return true;
            case R.id.action_rate:
                flashcardsHelper.sendRate(getApplication().getPackageName(), appContext);
                return true;
            case R.id.action_settings:
                openSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * While a quiz is running, back shows its results instead of navigating. The results are shown
     * on the newest instance from the static reference, not necessarily on this one.
     */
    public void back() {
        final QuizController quizController = app.getQuizController();
        if (quizController.isInProcess()) {
            quizController.showResults(activity.get());
        } else {
            onBackPressed();
        }
    }

    public void startSync() {
        // Cancels and then re-arms the alarm. Because initSharingAlarm sets the first trigger to
        // the current time, a delta broadcast fires right away instead of after up to 15 minutes.
        stopSharingAlarm();
        startSharingService();
    }

    /**
     * Sets the private ViewConfiguration field sHasPermanentMenuKey to false through reflection,
     * so the overflow menu appears in the action bar even on devices with a hardware menu key. Any
     * reflection failure is only logged.
     */
    private void setActionBarVisible() {
        try {
            final ViewConfiguration config = ViewConfiguration.get(this);
            final Field field = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (field != null) {
                field.setAccessible(true);
                field.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    // Uses the fragment's string form as the transaction tag and back stack name
    public void addFragmentToStack(Fragment newFragment) {

        // Refetched through the override, which may return another live instance's manager.
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Fragment.toString normally includes the class name and an identity hash, so each
        // instance gets a distinct tag. onBackPressed and SharingBroadcastReceiver find fragments
        // by looking up a back stack entry name as a tag, which relies on the name and the tag
        // being the same string.
        String tag = newFragment.toString();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        ft.replace(R.id.fragmentFrame, newFragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Committed with state loss allowed, so the call does not throw after onSaveInstanceState;
        // the change can then be lost if the activity is restored.
        ft.addToBackStack(tag);

        // Commit the transaction
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Repeats the lookups from onCreate. The fields are refreshed after a restore, which
        // onCreate already did for this instance.
        app = (App) getApplication();
        flashcardsHelper = app.getFlashcardsHelper();
        app.getTtsController();
        stackFragmentClass = savedInstanceState.getString("stackFragmentClass");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("stackFragmentClass", stackFragmentClass);
    }

    @Override
    public void onBackPressed() {
        if (Installation.IS_DEBUG) Log.d(LOG_TAG, "onBackPressed");
        if (fragmentManager != null) {
            // The root entry, the MainViewFragment from onCreate, is never popped. With one entry
            // left, the exit dialog appears instead.
            if (fragmentManager.getBackStackEntryCount() > 1) {
                // Built-in decks are re-initialised before every pop, so the screen underneath
                // reads fresh data.
                flashcardsHelper.initBuiltinDecks();
                fragmentManager.popBackStack();
                if (Installation.IS_DEBUG) {
                    // popBackStack is asynchronous, so the count still includes the entry being
                    // popped. Index count - 2 names the fragment that becomes visible: with 3
                    // entries it is index 1.
                    Fragment fragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2).getName());
                    Log.d(LOG_TAG, fragment.toString());
                }
            } else {
                askForExit();
            }
        }
        // The title is reset on every back press, including when only the exit dialog was shown.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
        }
    }

    private void askForExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Leave calls finish through FlashcardsFinishClickListener; Cancel dismisses the dialog
        // through FlashcardsCancelListener.
        builder.setMessage(R.string.Are_you_sure_you_want_to_leave_app)
                .setPositiveButton(R.string.Leave, new FlashcardsFinishClickListener(this))
                .setNegativeButton(R.string.Cancel, new FlashcardsCancelListener());
        builder.show();
    }

    /**
     * Callback for the dialog's positive button; the dialog and id are ignored.
     */
    void onFinishClick(DialogInterface dialog, int id) {
        finish();
    }

    /**
     * Static callback for the negative button; it only cancels the dialog.
     */
    static void onDialogCancel(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    public void openSettings() {
        startActivity(new Intent(this, PreferencesActivity.class));
    }

    // Parse sharing auth callbacks and import FDK intents
    protected void parseIntent(Intent intent) {
        // intent.getScheme is the scheme of the data URI. A match with the package name is an auth
        // callback, with "0" as the default id and token until query parameters replace them. Any
        // other non-null URI is treated as an FDK archive.
        Uri data = intent.getData();
        if (getPackageName().equals(intent.getScheme())) {
            intentSharingFreeKeyAuth("0", "0", data);
        } else if (data != null) {
            intentFDK(data);
        }
    }

    /**
     * Opens the stream on the calling thread and hands it to AsyncIntentFDK, which parses and
     * closes it. A SecurityException means the content provider refused access; the dialog then
     * offers to finish the activity.
     */
    private void intentFDK(Uri data) {
        ContentResolver cr = getContentResolver();
        try {
            File cacheDir = getCacheDir();
            if (cacheDir != null) {
                // Sets the dirChecker prefix to the cache directory. getMediaOutputStream later
                // replaces it with "media".
                location = cacheDir.getPath();
                InputStream is = cr.openInputStream(data);
                if (is!=null) {
                    InputStream[] inputStreams = {is};
                    // The task holds the only reference to the stream from here on.
                    new AsyncIntentFDK().execute(inputStreams);
                }
            }
        } catch (java.io.IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Permission Denial Import FDK");
            alert.setMessage("Please, Close The App And Try Open FDK-file Again.");

            alert.setPositiveButton("OK", new FlashcardsFinishClickListener(this));

            alert.setNegativeButton("Cancel", new FlashcardsCancelListener());

            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage()!=null)
                Log.e(LOG_TAG, e.getMessage());
        }

    }

    /**
     * Non-static inner task, so it keeps a reference to the activity. It shows a non-cancelable
     * progress dialog and parses each stream in the background. On failure it cancels itself, so
     * the AsyncTask framework calls onCancelled instead of onPostExecute, and the dialog must be
     * closed on the error path.
     */
    @SuppressLint("StaticFieldLeak")
    class AsyncIntentFDK extends AsyncTask<InputStream, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // mContext is used because a dialog needs an activity window.
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Cancelling a dialog whose window is no longer attached, for example after the
                // activity went away during the import, throws IllegalArgumentException; it is
                // caught and logged.
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                if (e.getMessage()!=null)
                    Log.e(LOG_TAG, e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(InputStream... inputStreams) {
            // Each stream is parsed and then closed. The first failure stops any remaining
            // streams, and a stream that failed is not closed here.
            for (final InputStream inputStream : inputStreams) {
                if (!isCancelled()) {
                    try {
                        parseInputStreamFDK(inputStream);
                        inputStream.close();
                    } catch (final Exception e) {
                        e.printStackTrace();
                        if (e.getMessage()!=null)
                            Log.e(LOG_TAG, e.getMessage());
                        cancel(true);
                        // The error is posted to the UI thread together with this task, because
                        // the dialog and the toast cannot be touched from the background thread.
                        runOnUiThread(new FlashcardsAsyncIntentRunnable(this, e));
                        cancel(true);
                        return null;
                    }
                }
            }
            return null;
        }

        /**
         * Must run on the UI thread. getLocalizedMessage may be null, in which case the toast text
         * is null.
         */
        void showImportError(Exception e) {
            // The task is cancelled, so onPostExecute won't close the progress.
            progressDialog.cancel();
            Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Walks the archive entries in order. The Deck returned for one entry is passed into the next
     * call, so media entries can only be matched after deck.json has been read. Afterwards the
     * whole cache directory is deleted and local media links are written for the deck. Also called
     * on the main thread by checkFirstStart with asset streams.
     */
    protected void parseInputStreamFDK(InputStream inputStream) throws Exception {
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        ZipInputStream zis = new ZipInputStream(bis);
        ZipEntry ze;
        Deck deck = null;
        while ((ze = zis.getNextEntry()) != null) {
            Log.d(LOG_TAG, "ZipEntry : " + ze.getName());
            // Before deck.json appears, deck is null, so getMediaOutputStream returns null and
            // those entries' bytes are skipped.
            deck = parseZipEntry(deck, zis, ze);
        }
        zis.close();
        // Runs after the archive is fully read and deletes everything under the cache directory,
        // including files from other features.
        trimCache(appContext);
        checkFDKForLocalMedias(deck);
    }

    /**
     * Any entry name containing "deck.json", at any path, is parsed as the deck. Directory entries
     * only get a directory created. All other entries are streamed in 8 KB chunks to the file
     * chosen by getMediaOutputStream. The confirmation runnable is posted only when the deck
     * received a positive id.
     */
    private Deck parseZipEntry(Deck deck, ZipInputStream zis, ZipEntry ze) throws IOException {
        FileOutputStream fout;
        String filename = ze.getName();
        if (Installation.IS_DEBUG) Log.d("Decompress", "Unzipping " + filename);

        if (filename.contains("deck.json")) {
            deck = zipToDeck(zis);
            final Deck importedDeck = deck;
            if (importedDeck.getId() > 0)
                runOnUiThread(new FlashcardsImportedToastRunnable(this, importedDeck));
        } else if (ze.isDirectory()) {
            // Directory entries do not call closeEntry; getNextEntry closes the current entry on
            // its own.
            dirChecker(filename);
        } else {
            fout = getMediaOutputStream(filename, deck);
            if (fout != null) {
                // When fout is null, the entry's bytes are never read; closeEntry skips past them.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, len);
                }
                fout.close();
            }
            zis.closeEntry();
        }
        return deck;
    }

    /**
     * Builds the confirmation from the deck title with the activity context, so it must run on the
     * UI thread.
     */
    void showImportedToast(Deck importedDeck) {
        Toast.makeText(mContext, "The deck titled '" + importedDeck.getTitle() + "' was successfuly imported", Toast.LENGTH_SHORT).show();
    }

    /**
     * run is called directly, so the runnable executes on the calling thread and finishes before
     * this method returns.
     */
    void checkFDKForLocalMedias(Deck deck) {
        Runnable runnable = new FlashcardsLocalMediaRunnable(this, deck);
        Thread mythread = new Thread(runnable);
        mythread.run();
    }

    /**
     * Links images that cards reference by bare local file name. Only cards of this deck with
     * images or media JSON and no media row yet are selected. For each card, only the first
     * non-null column among resources, media and images is scanned. Any exception ends the scan
     * for the remaining cards, and the cursor is closed afterwards either way.
     */
    void writeLocalMedias(Deck deck) {
            Cursor c = null;
            try {
                SQLiteDatabase db = flashcardsHelper.getReadableDatabase();
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT _id, images, media, resources\n");
                sql.append("FROM cards \n");
                sql.append("where (not images is null or not media is null)\n");
                sql.append("and not exists (select card_id from media where card_id=cards._id)");
                // deck.getId() is a long, so only digits are appended to the query.
                sql.append("\nand deck_id=");
                sql.append(deck.getId());
                String sqlQuery = sql.toString();
                c = db.rawQuery(sqlQuery, null);
                while (c.moveToNext()) {
                    String resources = c.getString(3);
                    String media = c.getString(2);
                    String images = c.getString(1);
                    if (resources != null) {
                        try {
                            JSONArray resourcesJArray = new JSONArray(resources);
                            for (int i = 0; i < resourcesJArray.length(); i++) {
                                JSONObject imageObj = resourcesJArray.getJSONObject(i);
                                if (imageObj.has("imageURL")) {
                                    String localUrl = imageObj.getString("imageURL");
                                    if (localUrl.startsWith("file:///")) {
                                        String localMedia = localUrl.substring(8);
                                        if (!localMedia.contains("/")) {
                                            // getInt("uid") throws when the key is missing. The
                                            // JSONException is caught below, and the rest of that
                                            // card's array is abandoned. imageSide defaults to -1.
                                            flashcardsHelper.writeLocalImage(imageObj.getInt("uid"), localMedia, imageObj.optLong("imageSide", -1), imageObj.getString("imageURL"), deck.getId(), c.getLong(0));
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else if (media != null) {
                        // Here the image objects sit under the "images" key of the media JSON
                        // object, not in a top-level array.
                        try {
                            JSONObject mediaJObject = new JSONObject(media);
                            if (mediaJObject.has("images")) {
                                JSONArray mediaJArray = mediaJObject.getJSONArray("images");
                                for (int i = 0; i < mediaJArray.length(); i++) {
                                    JSONObject imageObj = mediaJArray.getJSONObject(i);
                                    if (imageObj.has("imageURL")) {
                                        String localUrl = imageObj.getString("imageURL");
                                        if (localUrl.startsWith("file:///")) {
                                            String localMedia = localUrl.substring(8);
                                            if (!localMedia.contains("/")) {
                                                flashcardsHelper.writeLocalImage(imageObj.getInt("uid"), localMedia, imageObj.optLong("imageSide", -1), imageObj.getString("imageURL"), deck.getId(), c.getLong(0));
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else if (images != null) {
                        try {
                            JSONArray imagesJArray = new JSONArray(images);
                            for (int i = 0; i < imagesJArray.length(); i++) {
                                JSONObject imageObj = imagesJArray.getJSONObject(i);
                                if (imageObj.has("imageURL")) {
                                    String localUrl = imageObj.getString("imageURL");
                                    if (localUrl.startsWith("file:///")) {
                                        String localMedia = localUrl.substring(8);
                                        if (!localMedia.contains("/")) {
                                            // The legacy images array has no uid, so the position
                                            // i in the array is used instead.
                                            flashcardsHelper.writeLocalImage(i, localMedia, imageObj.optLong("imageSide", -1), imageObj.getString("imageURL"), deck.getId(), c.getLong(0));
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage()!=null)
                    Log.e(LOG_TAG, e.getMessage());
            }
            if (c!=null) c.close();

    }

    /**
     * Chooses the output file for one media entry and saves its Media row. The part before the
     * first dot is split on underscores. "Image_42_3.jpg" gives ["Image","42","3"]: type 0, ext
     * .jpg, card shared id 42, uid 3, file deckDir/Image_42_3.jpg. "Sound_42.m4a" gives uid 0 and
     * the file Sound_42_0.m4a. A null deck, a name with no underscore, or no card with that shared
     * id returns null, so the entry is skipped.
     */
    private FileOutputStream getMediaOutputStream(String filename, Deck deck) throws FileNotFoundException {
        FileOutputStream fout = null;
        if (deck == null)
            return fout;

        long type = -1;
        String strType = String.valueOf(deck.getId());
        String ext = "";

        // getDir treats this as a directory name. It also changes the prefix dirChecker uses for
        // any later directory entries in this archive.
        location = "media";

        // A name without a dot makes indexOf return -1 and substring throw. That is a runtime
        // exception, which aborts the whole archive in the caller's catch.
        String temp = filename.substring(0, filename.indexOf("."));
        String[] split_name = temp.split("_");

        if (split_name.length < 2)
            return null;

        // The first part is matched by prefix. An unknown prefix keeps strType as the deck id
        // string, an empty extension and type -1.
        if (split_name[0].startsWith("Image")) {
            strType = "Image_";
            ext = ".jpg";
            type = 0;
        }

        if (split_name[0].startsWith("Sound")) {
            strType = "Sound_";
            ext = ".m4a";
            type = 1;
        }

        if (split_name[0].startsWith("Drawing")) {
            strType = "Drawing_";
            ext = ".gz";
            type = 2;
        }

        // Match the media file to its card by shared id
        Card[] cardArray = deck.getCards();
        Card card;
        long uid = 0;
        // Only the first card whose shared id equals the second name part is used; the loop breaks
        // after it.
        for (Card aCardArray : cardArray) {
            card = aCardArray;
            if (split_name[1].equals(String.valueOf(card.getShared_id()))) {
                String name = strType + card.getShared_id();
                // A third part must be numeric or parseLong throws and aborts the import. A fourth
                // or later part is ignored.
                if (split_name.length == 3)
                    uid = Long.parseLong(split_name[2]);
                name += "_" + uid;

                Media m = new Media(flashcardsHelper);
                m.setDeck_id(card.getDeck_id());
                m.setCard_id(card.getID());
                m.setUid(uid);
                m.setType(type);

                String text;
                try {
                    // The side is taken from the resources JSON when present. Otherwise it comes
                    // from the media JSON, using "sounds" for type 1 and "images" for all other
                    // types. When several objects share the uid, the last match wins.
                    text = card.getResources();
                    if (text != null) {
                        JSONArray resources = new JSONArray(text);
                        for (int i = 0; i < resources.length(); i++) {
                            JSONObject imageObj = resources.getJSONObject(i);
                            // optLong returns 0 when the key is absent, so an object without a uid
                            // matches uid 0.
                            if (imageObj.has("imageSide") && imageObj.optLong("uid") == uid) {
                                long imageSide = imageObj.optLong("imageSide");
                                m.setSide(imageSide);
                            }
                        }
                    } else {
                        // With resources null, card.getMedia() must hold a JSON object. A null or
                        // malformed value throws, is caught below and leaves the side unset, and
                        // the file is still written.
                        if (type == 1) {
                            JSONObject jsonObject = new JSONObject(card.getMedia());
                            JSONArray jsonArray = jsonObject.optJSONArray("sounds");
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jSound = jsonArray.getJSONObject(i);
                                    if (jSound.has("imageSide") && jSound.optLong("uid") == uid) {
                                        long imageSide = jSound.optLong("imageSide");
                                        m.setSide(imageSide);
                                    }
                                }
                            }
                        } else {
                            JSONObject jsonObject = new JSONObject(card.getMedia());
                            JSONArray jsonArray = jsonObject.optJSONArray("images");
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jImage = jsonArray.getJSONObject(i);
                                    if (jImage.has("imageSide") && jImage.optLong("uid") == uid) {
                                        long imageSide = jImage.optLong("imageSide");
                                        m.setSide(imageSide);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    if (e.getMessage()!=null)
                        Log.e(LOG_TAG, e.getMessage());
                }

                String strName = name + ext;

                // The file goes to <getDir(location)>/<deck id of the matched card>/<strName>.
                File dir = appContext.getDir(location, Context.MODE_PRIVATE);
                File deckDir = new File(dir, String.valueOf(card.getDeck_id()));
                if (!deckDir.exists()) {
                    boolean success = deckDir.mkdirs();
                    if (Installation.IS_DEBUG) Log.d(LOG_TAG, "dir.mkdirs() : " + success);
                }
                File mediaFile = new File(deckDir, strName);
                // Opening the stream creates or truncates the file, so a re-import overwrites an
                // existing file of the same name.
                fout = new FileOutputStream(mediaFile);

                // The row is saved before any bytes are copied, so it exists even when the copy
                // later fails.
                m.setIsStored("file://" + mediaFile.getAbsolutePath());
                m.saveToDatabase();
                break;
            }
        }
        return fout;
    }

    /**
     * Reads the whole entry as UTF-8 into memory one character at a time, then parses it as a JSON
     * object. An empty Deck is saved before parseJsonDeck fills it. When the JSON is invalid, the
     * JSONException is caught and null is returned.
     */
    private Deck zipToDeck(ZipInputStream zis) throws IOException {
        Deck deck = null;
        StringBuilder strBuilder = new StringBuilder();
        InputStreamReader isReader = new InputStreamReader(zis, "UTF8");
        Reader reader = new BufferedReader(isReader);
        int ch;
        while ((ch = reader.read()) > -1) {
            strBuilder.append((char) ch);
        }
        String s = strBuilder.toString();
        if (Installation.IS_DEBUG) Log.d(LOG_TAG, s);
        try {
            JSONObject jsonObject = new JSONObject(s);

            if (Installation.IS_DEBUG) Log.d(LOG_TAG, jsonObject.toString(2));

            // Created only after the text parsed as JSON, so any deck returned is non-null.
            deck = new Deck(flashcardsHelper);

            // Save it to the database so that we have an id
            deck.saveToDatabase(appContext);

            // The error string is used with length() below, so parseJsonDeck must return a
            // non-null value; an empty string means no errors.
            String error = flashcardsHelper.parseJsonDeck(deck, jsonObject, mContext, false);

            if (Installation.IS_DEBUG) Log.d(LOG_TAG, error);

            // Display any errors
            if (error.length() > 0) {
                // This toast is made on whatever thread is running the import.
                Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            if (e.getMessage()!=null)
                Log.e(LOG_TAG, e.getMessage());
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            if (e.getMessage()!=null)
                Log.e(LOG_TAG, e.getMessage());
        }

        return deck;
    }

    /**
     * Deletes the cache directory itself along with its contents, because deleteDir removes the
     * directory last. Failures are only logged.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage()!=null)
                Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Recursive, depth-first. The first child that cannot be deleted stops the walk and returns
     * false, leaving later siblings and the directory in place. A plain file is simply deleted. A
     * null argument returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

// Checks if destination directory exists, if not create it
    private void dirChecker(String dir) {
        // The path is built by plain string concatenation of location and the entry name, with no
        // separator inserted.
        File f = new File(location + dir);
        try {
            // Canonical paths resolve ".." and links. An entry such as "../x/" resolves outside
            // the base and is skipped with a log line. An IOException while resolving also skips
            // the entry.
            String basePath = new File(location).getCanonicalPath();
            if (!f.getCanonicalPath().startsWith(basePath)) {
                Log.e(LOG_TAG, "Skipping directory entry outside of " + basePath + " : " + dir);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (e.getMessage()!=null)
                Log.e(LOG_TAG, e.getMessage());
            return;
        }
        // Only missing directories are created; an existing one is left alone.
        if (!f.isDirectory()) {
            boolean success = f.mkdirs();
            if (Installation.IS_DEBUG) Log.d(LOG_TAG, dir + ".mkdirs() : " + success);
        }
    }

    /**
     * Re-checks the scheme before using the data. The first value of the uid and access_token
     * query parameters replaces the "0" defaults. The alarm is stopped before the auth request is
     * sent to SharingIntentService and re-armed right after.
     */
    private void intentSharingFreeKeyAuth(String id, String accessToken, Uri data) {
        if (data != null) {
            Set<String> queryParameterNames = data.getQueryParameterNames();
            String scheme = data.getScheme();

            if (!getApplication().getPackageName().equals(scheme)) {
                return;
            }
            // getQueryParameters returns every value of the key; only the first is used.
            if (queryParameterNames.contains("uid")) {
                id = data.getQueryParameters("uid").get(0);
            }
            if (queryParameterNames.contains("access_token")) {
                accessToken = data.getQueryParameters("access_token").get(0);
            }
            stopSharingAlarm();
            Intent sharingIntent = new Intent(this, SharingIntentService.class);
            sharingIntent.putExtra("method", "auth");
            sharingIntent.putExtra("access_token", accessToken);
            sharingIntent.putExtra("id", id);
            startService(sharingIntent);
            initSharingAlarm();
        }
    }

    /**
     * Receives results from the sharing service. On every broadcast, even one without extras, a
     * visible RecyclerViewFragment gets its users cleaned, its quota recomputed and its list
     * rebuilt. Then alert, method and sync are each handled independently. EXTRA_OUT and
     * EXTRA_UPDATE are checked in that order and end the method.
     */
    class SharingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            // Makes the broadcast update the main window items
            if (fragmentManager.getBackStackEntryCount() > 0 ) {
                // The top of the back stack is the entry at count - 1. Its name is looked up as a
                // tag, as set in addFragmentToStack.
                String currentFragmentName = fragmentManager.getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
                Fragment fragment = fragmentManager.findFragmentByTag(currentFragmentName);
                if (fragment instanceof RecyclerViewFragment) {
                    RecyclerViewFragment f = (RecyclerViewFragment) fragment;
                    flashcardsHelper.cleanUsers();
                    flashcardsHelper.calculateQuotaExpires();
                    f.initListView();
                }
            }
            // Broadcasts without extras only refresh the list.
            if (extras == null) return;

            // The dialog is built with the receiver's context, which here is this activity's
            // context.
            if (extras.containsKey("alert")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(R.drawable.flashcards_icon);
                builder.setTitle(R.string.app_name);
                builder.setMessage(extras.getString("alert", ""));
                builder.setPositiveButton(R.string.ok, new SharingBroadcastDialogClickListener());
                builder.show();
            }

            if (extras.containsKey("method")) {
                if ("auth".equals(extras.getString("method"))) {
                    stopSharingAlarm();
                    Intent sharingIntent = new Intent(context, SharingIntentService.class);
                    sharingIntent.putExtra("method", "auth");
                    sharingIntent.putExtra("access_token", extras.getString("access_token", ""));
                    String name = extras.getString("name", "");
                    sharingIntent.putExtra("name", name);
                    // A non-empty name re-arms the alarm after the auth request. With an empty
                    // name the service is still started, but the alarm stays stopped.
                    if (name.length()>0) {
                        startService(sharingIntent);
                        initSharingAlarm();
                    }
                    else {
                        startService(sharingIntent);
                    }
                }
            }

            // Restarts the sharing alarm, which also fires an immediate delta sync.
            if (extras.containsKey("sync")) {
                startSync();
            }

            if (extras.containsKey("EXTRA_OUT")) {
                Toast.makeText(context, extras.getString("EXTRA_OUT"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (extras.containsKey("EXTRA_UPDATE")) {
                // The progress value is multiplied by 10 for display: 7 is shown as "70%". A
                // missing key yields 0.
                Toast.makeText(context, String.valueOf(extras.getInt("EXTRA_UPDATE") * 10) + "%", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        /**
         * Intentionally empty; an AlertDialog closes on its own when a button is pressed.
         */
        static void onAlertOk(DialogInterface dialog, int id) {
        }
    }

    /**
     * Shows the "message" extra as a long toast. It is registered only while the activity is
     * resumed.
     */
    class ToastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // The details view opens the ultimate edition purchase screen. The matching buttons pass
        // their index to the MatchingController.
        switch (v.getId()) {
            case R.id.tv_details:
                openBuyIU();
                break;
            case  R.id.matchingToggleButton0:
            case  R.id.matchingToggleButton1:
            case  R.id.matchingToggleButton2:
            case  R.id.matchingToggleButton3:
            case  R.id.matchingToggleButton4:
            case  R.id.matchingToggleButton5:
            case  R.id.matchingToggleButton6:
            case  R.id.matchingToggleButton7:
            case  R.id.matchingToggleButton8:
            case  R.id.matchingToggleButton9:
                MatchingController matchingController = app.getMatchingController();
                String tag = v.getTag().toString();
                // The index is the last character of the view's tag, so tags must end in a single
                // digit: a tag ending in "7" gives 7. A null tag throws on toString.
                int index = Integer.valueOf(tag.substring(tag.length() - 1));
                index = matchingController.clickCard(index);
                // A positive return from clickCard starts a new set of cards.
                if (index>0) {
                    matchingController.startNewSet();
                }
                break;
        }
    }

    /**
     * Started with the application context rather than the activity.
     */
    private void openBuyIU() {
        Intent intent = new Intent(appContext, BuyUEActivity.class);
        startActivity(intent);
    }

    /**
     * Routes fragment manager requests to the newest instance. When the static reference points to
     * another live activity, that activity's manager is returned, so an older instance still in
     * memory changes the newest screen's fragments. Only when the reference is this activity or
     * has been cleared is the activity's own manager used.
     */
    @Override
    public FragmentManager getSupportFragmentManager() {
        FlashcardsActivity f =  activity.get();
        if (f != null) {
            return this==f?super.getSupportFragmentManager():f.getSupportFragmentManager ();
        } else
            return super.getSupportFragmentManager ();
    }

    /**
     * Returns the reference object itself; callers must check get() for null.
     */
    public static WeakReference<FlashcardsActivity> getActivity() {
        return activity;
    }

    /**
     * When the decks table has no rows, the three bundled example archives are imported from
     * assets in order, on the calling thread. An IOException opening any of them stops the ones
     * after it. Other failures are logged.
     */
    private void checkFirstStart(){
        Cursor cursor = null;
        try {
            SQLiteDatabase db = flashcardsHelper.getDatabase();
            cursor = db.query("decks", null, null, null, null, null, null);
            // A single row is enough to skip the example import.
            if (cursor.moveToNext()) {
                cursor.close();
            } else {
                try {
                    AssetManager am = getResources().getAssets();
                    InputStream is = am.open("builtInDecks/EXAMPLE Spanish 0-9.fdk");
                    parseInputStreamFDK(is);
                    is = am.open("builtInDecks/EXAMPLE Planets.fdk");
                    parseInputStreamFDK(is);
                    is = am.open("builtInDecks/EXAMPLE Flowers.fdk");
                    parseInputStreamFDK(is);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage()!=null)
                Log.e(LOG_TAG, e.getMessage());
        }
        if (cursor!=null)
            cursor.close();
    }

}
