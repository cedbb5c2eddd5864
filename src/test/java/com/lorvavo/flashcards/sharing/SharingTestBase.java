/*
 * Runs the app against a local sync server and switches between several installs of the app on one
 * Robolectric device. server() starts one server per JVM on the port taken from the
 * flashcards.server property and points the JVM's trust store at it. logIn, sync and fireSyncAlarm
 * queue work for SharingIntentService, which runServices then runs on the test thread. switchTo
 * moves the current install's database, media and files into a temporary directory, keeps its
 * preferences, and restores or starts another install.
 */
package com.lorvavo.flashcards.sharing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.AppTestBase;
import com.lorvavo.flashcards.LogInActivity;
import com.lorvavo.flashcards.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import syncserver.SyncServer;

/**
 * Runs the app against the sync-server stand-in, and keeps more than one install of the app: each
 * install is the app's own data (database, media, files and settings), put aside while another
 * install runs.
 */
public abstract class SharingTestBase extends AppTestBase {

    /**
     * Shared by every test in the JVM; created on first use and not stopped here.
     */
    private static SyncServer server;
    /**
     * Install name to the temporary directory holding its put-aside data; a name missing here
     * starts as a new install.
     */
    private final Map<String, Path> installs = new HashMap<>();
    /**
     * Copies of each install's default SharedPreferences, taken when it is put aside.
     */
    private final Map<String, Map<String, ?>> installSettings = new HashMap<>();
    /**
     * Name of the install whose data is in place; every test begins with the one called first.
     */
    private String install = "first";

    protected static synchronized SyncServer server() throws Exception {
        if (server == null) {
            String address = System.getProperty("flashcards.server");
            // The port is the text between the first ':' and the first '/', so the property must
            // be set and look like h:8443/p, which gives 8443.
            int port = Integer.parseInt(address.substring(address.indexOf(':') + 1, address.indexOf('/')));
            server = new SyncServer(port);
            // The app trusts the server's certificate as a device trusts an installed one.
            System.setProperty("javax.net.ssl.trustStore", server.trustStore.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "syncserver");
        }
        return server;
    }

    /** Runs the sharing service for every request the app has started, as Android would. */
    protected static void runServices() {
        // Loops until no started service is left, so services started while handling an intent
        // also run; intents for other services are taken off the queue without running.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && SharingIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                // handleIntent runs the service's work on this thread, so it is finished before
                // the next intent is taken.
                Robolectric.buildIntentService(SharingIntentService.class, intent).create().handleIntent();
            }
            // Lets anything the service posted to the main thread run before the next intent.
            idle();
        }
    }

    /** Fills in the log-in screen and taps Log in. */
    protected void sendLogIn(String email, String name) {
        // Starts from the main screen's log-in button, so the main activity must be started first.
        click(activity.findViewById(R.id.btn_login));
        LogInActivity logIn = started(LogInActivity.class);
        ((EditText) logIn.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) logIn.findViewById(R.id.editTextName)).setText(name);
        click(logIn.findViewById(R.id.buttonLogIn));
    }

    /** Logs in by e-mail on the log-in screen and opens the link the server mails. */
    protected void logIn(String email, String name) throws Exception {
        // Counting the mailed links first means only a link mailed for this log-in is opened, even
        // when earlier tests left links on the shared server.
        int mailed = server().mailedLinks.size();
        sendLogIn(email, name);
        SyncServer server = server();
        await(() -> server.mailedLinks.size() > mailed);
        openLink(server().mailedLinks.get(mailed));
    }

    protected void openLink(String link) {
        // Delivers the link to the running main activity as a new VIEW intent, then runs any
        // service it starts.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        runServices();
    }

    /** Syncs as the 15-minute alarm does: its broadcast starts the sharing service. */
    protected static void fireSyncAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm is taken as the sync alarm; the assertion fails if the app
        // scheduled none.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue("no sync alarm", alarm != null);
        // Sending the PendingIntent fires the broadcast, idling delivers it, and runServices then
        // runs the service it started.
        alarm.operation.send();
        idle();
        runServices();
    }

    /** Syncs as the deck list's pull to refresh does. */
    protected void sync() {
        Context context = RuntimeEnvironment.getApplication();
        // The "delta" extra selects the service's work; nothing runs until runServices.
        context.startService(new Intent(context, SharingIntentService.class).putExtra("method", "delta"));
        runServices();
    }

    /** Puts this install aside and goes on with another one, new or put aside before, started as the launcher does. */
    protected void switchTo(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Background work must finish and the database must be closed before its file is moved, so
        // nothing writes into the install being put aside.
        awaitBackgroundTasks();
        helper().close();
        // The App's cached helper and controllers are cleared by reflection, so the next start
        // builds them on the database moved in below.
        resetSingletons();
        for (String cached : new String[]{"flashcardsHelper", "matchingController", "quizController"}) {
            java.lang.reflect.Field field = App.class.getDeclaredField(cached);
            field.setAccessible(true);
            field.set(context, null);
        }
        // These static maps would otherwise carry one install's pending media into the next.
        SharingManager.putMediaMap.clear();
        SharingManager.removeMediaMap.clear();
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + "_preferences", 0);
        // A copy is kept because the live settings are cleared below.
        installSettings.put(install, new HashMap<>(settings.getAll()));
        // Each switch away makes a new temporary directory, even for an install that was put aside
        // before.
        Path aside = Files.createTempDirectory("install-" + install);
        installs.put(install, aside);
        for (String dir : new String[]{"databases", "app_media", "files"}) move(new File(context.getDataDir(), dir).toPath(), aside.resolve(dir));

        install = name;
        SharedPreferences.Editor editor = settings.edit().clear();
        // A new install starts with cleared settings and no data; a known one gets its directories
        // and settings back.
        if (installs.containsKey(name)) {
            for (String dir : new String[]{"databases", "app_media", "files"}) move(installs.get(name).resolve(dir), new File(context.getDataDir(), dir).toPath());
            for (Map.Entry<String, ?> e : installSettings.get(name).entrySet()) {
                Object v = e.getValue();
                // Values are put back by type; any other type goes back as its String.valueOf
                // text.
                if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
                else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
                else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
                else editor.putString(e.getKey(), String.valueOf(v));
            }
        }
        // The commit must succeed before start() reads the settings.
        assertTrue(editor.commit());
        start();
    }

    private static void move(Path from, Path to) throws Exception {
        // Files.move without options throws when the target already exists, so each destination
        // must be absent; a missing source is skipped.
        if (Files.exists(from)) Files.move(from, to);
    }
}
