/*
 * Process-wide Android Application that keeps shared app state: the version name read at startup,
 * lazily created controllers for the database helper, matching game, quiz and text-to-speech, the
 * deck under review, and a static edition flag. onCreate reads the version and starts in-app
 * setup. Later callers use the lazy getters, and onTerminate releases only what those getters or
 * setters actually created.
 */
package com.lorvavo.flashcards;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.games.matching.MatchingController;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.tools.quiz.QuizController;
import com.lorvavo.flashcards.tts.TTSController;

/**
 * Registered as a TextToSpeech init listener; onInit only logs a successful status, and only in
 * debug builds.
 */
public class App extends Application implements TextToSpeech.OnInitListener {

	private static final String LOG_TAG = App.class.getName();

	private static final String CHROMIUM = "chromium";
	private static final String GOOGLE = "google";
	
	/**
	 * Static, so one value is shared by the whole process; nothing here stores it, so it starts
	 * false again in each new process.
	 */
	private static boolean ultimateEdition = false;

	public static float appDensity;

	SQLiteDatabase database;
	FlashcardsHelper flashcardsHelper;
	private String version = "";

    private MatchingController matchingController;
    private QuizController quizController;
	
	/**
	 * Null until setReviewedDeck is called; readers must handle null.
	 */
	private Deck reviewedDeck = null;
	
	TTSController ttsController;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// If the package lookup fails, version keeps its initial value and getVersion returns
			// that.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, e.getMessage());
		}
		
		// The helper is used directly and not stored in the flashcardsHelper field, so that field
		// stays null until getFlashcardsHelper or setFlashcardsHelper runs.
		FlashcardsHelper.getInstance(this).initInApps();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i(App.class.getName(), "onLowMemory()");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Null checks are needed because these fields are filled lazily; the service is unbound
		// only when the helper reports a bound service.
		if (ttsController != null)
			ttsController.terminate();
		//--- Release the service ---
		if (flashcardsHelper != null && flashcardsHelper.getmService() != null)
			unbindService(flashcardsHelper.getmServiceConn());
	}

	public String getVersion() {
		return version;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			if (Installation.IS_DEBUG) Log.d(LOG_TAG, String.format("onInit(%s)", status));
		}
	}

	public static boolean isChromeOS() {
		// Every branch below overwrites this starting value.
		boolean isChromeOS = true;
		String manufacturer = Build.MANUFACTURER;
		String brand = Build.BRAND;
		// String.contains is case-sensitive: a brand of "google" matches, but "Google" does not.
		if (brand.contains(GOOGLE) || manufacturer.contains(GOOGLE)) {
			isChromeOS = true;
		} else if (brand.contains(CHROMIUM) || manufacturer.contains(CHROMIUM)) {
			isChromeOS = true;
		} else {
			isChromeOS = false;
		}
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "manufacturer : " + manufacturer + "\nbrand : " + brand + "\nisChromeOS : " + isChromeOS);
		return isChromeOS;
	}
	
	/**
	 * @return the ultimateEdition
	 */
	public static boolean isUltimateEdition() {
		return ultimateEdition;
	}
	
	/**
	 * @param ultimateEdition the ultimateEdition to set
	 */
	public static void setUltimateEdition(boolean ultimateEdition) {
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "setUltimateEdition START");
		// Comparing before assigning gives the same result as assigning directly.
		if (App.ultimateEdition != ultimateEdition) {
			App.ultimateEdition = ultimateEdition;
		}
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "setUltimateEdition FINISH");
	}

	public void setDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	public FlashcardsHelper getFlashcardsHelper() {
		if (flashcardsHelper == null)
			flashcardsHelper = FlashcardsHelper.getInstance(getApplicationContext());
		return flashcardsHelper;
	}

	public void setFlashcardsHelper(FlashcardsHelper flashcardsHelper) {
		this.flashcardsHelper = flashcardsHelper;
	}
    
    public MatchingController getMatchingController() {
        if (matchingController == null)
            matchingController = MatchingController.getInstance(getApplicationContext());
        return matchingController;
    }
    
    public QuizController getQuizController() {
        if (quizController == null)
            quizController = QuizController.getInstance(getApplicationContext());
        return quizController;
    }

	public TTSController getTtsController() {
		if (ttsController == null)
			ttsController = TTSController.getInstance(this);
		return ttsController;
	}

	/**
	 * @return the reviewedDeck
	 */
	public Deck getReviewedDeck() {
		return reviewedDeck;
	}

	/**
	 * @param reviewedDeck the reviewedDeck to set
	 */
	public void setReviewedDeck(Deck reviewedDeck) {
		this.reviewedDeck = reviewedDeck;
	}

	public boolean isTablet() {
		return isTablet(getResources());
	}

	public static boolean isTablet(Resources resources) {
		// The mask keeps only the screen-size bits, so LARGE and XLARGE count as tablets, while
		// SMALL and NORMAL do not.
		return ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

}
