/*
 * Lets a student enter a name to join a public class. The class title and teacher name arrive as
 * intent extras and are shown in the form. A click sends the access token and the typed name to
 * the sharing service on a background task, then closes the activity. The views and extras are
 * looked up again on every onStart.
 */
package com.lorvavo.flashcards.preferences;

import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.sharing.SharingManager;

import java.lang.reflect.Field;

public class StudentNameForPublicClassActivity extends Activity implements View.OnClickListener {

    EditText className;
    EditText teacherName;
    EditText studentName;
    String access_token;
    String owner;
    String title;
    String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.class_invitation);
        initActionBar();

    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setActionBarVisible();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        className = (EditText)findViewById(R.id.etClassName);
        teacherName = (EditText)findViewById(R.id.etTeacherName);
        studentName = (EditText)findViewById(R.id.etStudentName);

        studentName.setFocusable(true);
        studentName.setFocusableInTouchMode(true);
        studentName.requestFocus();

        Bundle extras = getIntent().getExtras();

        // The launching intent must carry extras. The access_token is never shown and is kept only
        // to be sent from onClick.
        access_token = extras.getString("access_token");
        owner = extras.getString("owner");
        title = extras.getString("title");
        className.setText(title);
        teacherName.setText(owner);
    }

    /**
     * Sets the framework's private static sHasPermanentMenuKey field to false through reflection,
     * so ViewConfiguration reports no hardware menu key. Any failure is printed and ignored.
     */
    private void setActionBarVisible() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The name is read on the UI thread and passed with the token as task parameters, arriving
        // as params[0] and params[1]. finish runs immediately, without waiting for the request.
        name  = studentName.getText().toString();
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {

                SharingManager.getInstance(getApplicationContext()).executeSharingRequest(params[0], "auth", params[1], "0");

                return null;
            }
        }.execute(access_token, name);

        finish();
    }

}
