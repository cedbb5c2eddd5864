/*
 * Collects an email and a name, checks that both are filled and that the email matches Android's
 * email pattern, and posts them as a UTF-8 form to the sharing server's /mailauth endpoint. The
 * request runs in LoginByEmailTask, an AsyncTask that shows a non-cancelable progress dialog. It
 * sends the post through HttpsClient with a user agent built from app and device details, then
 * parses the reply as JSON. When the task finishes, a Sharing dialog shows the server's result and
 * may update stored login and profile preferences. Tapping OK in that dialog closes the activity.
 */
package com.lorvavo.flashcards;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.https.HttpsClient;
import com.lorvavo.flashcards.sharing.Sharing;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LogInActivity extends Activity {

	private final static String LOG_TAG = LogInActivity.class.getName();
	EditText editTextEmail, editTextName;
	Button buttonLogIn;
	Context mContext;
	Bundle mBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mContext = this;
		mBundle = getIntent().getExtras();
		setContentView(R.layout.login);
		initUI();
		initActionBar();
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setActionBarVisible();
	}

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey flag to false. Any
	 * failure, including a missing field, is only logged.
	 */
	private void setActionBarVisible() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	void initUI() {

		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		editTextName = (EditText) findViewById(R.id.editTextName);
		buttonLogIn = (Button) findViewById(R.id.buttonLogIn);
		buttonLogIn.setOnClickListener(buttonLogInClickListener);
	}

	boolean checkFields() {

		// Short-circuits, so the name is checked only when the email field is non-empty. Text made
		// only of whitespace counts as filled.
		return checkEmail() && checkName();
	}

	boolean checkEmail() {
		Editable editable = editTextEmail.getText();
		if (editable == null || editable.length() <= 0) {

			return false;
		}

		return true;
	}

	boolean checkName() {
		Editable editable = editTextName.getText();
		if (editable == null || editable.length() <= 0) {

			return false;
		}

		return true;
	}

	private final View.OnClickListener buttonLogInClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Empty fields and a malformed email get separate alert messages. Only input that
			// passes both checks reaches the server.
			if (!checkFields()) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						mContext);
				dialogBuilder.setMessage("\nPlease enter your email and name\n");
				dialogBuilder.setPositiveButton(R.string.ok, null);
				dialogBuilder.show();
			} else {
				Pattern pattern = Patterns.EMAIL_ADDRESS;
				// matches() requires the whole text to fit the pattern, so leading or trailing
				// spaces make the email invalid.
				Matcher matcher = pattern.matcher(editTextEmail.getText());
				if (matcher.matches()) {
					LoginByEmail(editTextEmail.getText().toString(),
							editTextName.getText().toString());
				} else {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							mContext);
					dialogBuilder.setMessage("\nPlease enter valid email\n");
					dialogBuilder.setPositiveButton(R.string.ok, null);
					dialogBuilder.show();
				}

			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);

		}

	}

	public void LoginByEmail(String email, String name) {
		String url = Sharing.DECK_SHARING_SERVER_URL_HTTPS + "/mailauth";
		HttpPost httpPost = new HttpPost(url);
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
				2);
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("name", name));
		try {
			// Building the form can throw UnsupportedEncodingException, which is also shown as a
			// toast. Any other exception is only logged.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			// Each tap with valid input starts a new task with its own progress dialog.
			new LoginByEmailTask().execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				Log.e(LOG_TAG, e.getMessage());
			}
			Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}

	}

	private class LoginByEmailTask extends AsyncTask<HttpPost, Void, Void> {

		/**
		 * The parsed reply. It is assigned only when both the request and the JSON parse succeed.
		 */
		JSONObject jsonResponse;
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setMessage(mContext.getString(R.string.LogIn) + "...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(HttpPost... params) {
			
			try {
				HttpResponse response = executeHttpsClient(params[0]);

				HttpEntity respEntity = response.getEntity();
				InputStream inputStream = respEntity.getContent();
				jsonResponse = new JSONObject(readInputStream(inputStream));
				if(Installation.IS_DEBUG){
					Log.d(LOG_TAG, jsonResponse.toString(4));
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (e.getMessage() != null) {
					Log.e(LOG_TAG, e.getMessage());
				}
				// Cancelling makes the framework call onCancelled instead of onPostExecute once
				// this method returns, and onCancelled dismisses the progress dialog.
				cancel(true);
				// Toasts must be shown on the UI thread
				final String errorMessage = e.getLocalizedMessage();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				if (e.getMessage() != null) {
					Log.e(LOG_TAG, e.getMessage());
				}
				// A reply that is not valid JSON dismisses the dialog and cancels the task, so no
				// result dialog appears.
				finish();
				cancel(true);
			} catch (PackageManager.NameNotFoundException e) {
				// A failed package lookup for the user agent is only logged. The task is not
				// cancelled and goes on to onPostExecute.
				e.printStackTrace();
				if (e.getMessage() != null) {
					Log.e(LOG_TAG, e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// This finish() is the task's own method, which shadows Activity.finish(), so only the
			// progress dialog closes here. The activity stays open until OK calls onBackPressed.
			finish();
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.Sharing);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mContext instanceof LogInActivity) {
									((LogInActivity) mContext).onBackPressed();
								}
							}
						});
				// An error_message key stores false under the LogIn key in the LogIn preferences
				// file.
				if (jsonResponse.has("error_message")) {
					builder.setMessage("Could not connect to the server.");
					SharedPreferences.Editor logInEditor = mContext
							.getSharedPreferences(
									mContext.getString(R.string.LogIn),
									Context.MODE_PRIVATE).edit();
					logInEditor.putBoolean(mContext.getString(R.string.LogIn),
							false);
					logInEditor.apply();
					
				}
				// Checked after error_message, so when both keys are present the server's message
				// replaces the connection text. This branch also writes null for the stored Email
				// and Name.
				if (jsonResponse.has("message")) {
					builder.setMessage(jsonResponse.getString("message"));
					SharedPreferences.Editor emailNameSettings = mContext
							.getSharedPreferences(
									mContext.getString(R.string.Email),
									Context.MODE_PRIVATE).edit();
					emailNameSettings.putString(
							mContext.getString(R.string.Email), null);
					emailNameSettings.putString(
							mContext.getString(R.string.Name), null);
					emailNameSettings.apply();
				}
				// With neither key present, the dialog still appears, showing only the Sharing
				// title and the OK button.
				builder.show();
			} catch (JSONException e) {
				e.printStackTrace();
				if (e.getMessage() != null) {
					Log.e(LOG_TAG, e.getMessage());
				}
			}

		}

		private String readInputStream(InputStream inputStream)
				throws IOException {
			StringBuilder builder = new StringBuilder();
			final String charsetName = "UTF-8";
			// Decodes the stream as UTF-8 one char at a time until read() returns -1.
			// Try-with-resources closes the reader, and with it the response stream.
			try (Reader reader = new InputStreamReader(inputStream, charsetName)) {
				int charCode;
				while ((charCode = reader.read()) >= 0) {
					builder.append((char) charCode);
				}
			}
			return builder.toString();
		}

		HttpResponse executeHttpsClient(HttpPost post) throws IOException,
				IllegalStateException, JSONException, PackageManager.NameNotFoundException {

			PackageManager pm = mContext.getPackageManager();
			// The user agent is the app name, the version name in parentheses, the device model
			// and the Android release. For example, version 2.1 on model X with release 9 gives
			// "Name (2.1), X, 9".
			String userAgent = mContext
					.getString(R.string.app_name)
					+ " ("
					+ pm.getPackageInfo(mContext.getPackageName(), 0).versionName
					+ "), " + Build.MODEL + ", " + Build.VERSION.RELEASE;
			DefaultHttpClient httpClient = (DefaultHttpClient) HttpsClient
					.getNewDefaultHttpClient(userAgent);
			return httpClient.execute(post);
		}

		private void finish() {
			progressDialog.dismiss();

		}

		@Override
		protected void onCancelled() {
			// Reached after cancel(true), so the progress dialog is also dismissed on every
			// cancelled path.
			super.onCancelled();
			finish();
		}
	}
}
