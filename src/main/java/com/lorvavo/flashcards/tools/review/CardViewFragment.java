/*
 * Shows one flashcard as two stacked WebViews, one per side, and flips between them with a
 * two-stage scale animation. It also toggles the card's bookmark, shows a progress badge and
 * speaks the visible side. A side is spoken from a recorded sound when the card has one and
 * through the app's text-to-speech engines otherwise. newInstance writes the card state straight
 * into fields and the fragment is retained across configuration changes. When the fragment is
 * rebuilt from saved state without that data, restoreBundle reloads the deck and card from the ids
 * written by onSaveInstanceState. onCreateView has to restore the card and measure the screen
 * before it renders any HTML.
 */
package com.lorvavo.flashcards.tools.review;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.Media;
import com.lorvavo.flashcards.tools.cardview.SideWebChromeClient;
import com.lorvavo.flashcards.tools.cardview.SideWebViewClient;
import com.lorvavo.flashcards.tools.srs.MGFConfidence;
import com.lorvavo.flashcards.tts.TTSController;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class CardViewFragment extends Fragment implements View.OnLongClickListener
{
	static final String LOG_TAG = CardViewFragment.class.getName();
	private Deck deck;
	private Card card;
	private View layout;
	private TextView fc_speak;
	private ImageView bookmarkImageView;
	private Button button;
	TextToSpeech ttsFront;
	TextToSpeech ttsBack;
	MediaPlayer mediaPlayer;
	private WebView webViewFront;
	private WebView webViewBack;
	/**
	 * Pager position of this card; it is saved and restored but not otherwise read here.
	 */
	int cardNumber = -1;
	/**
	 * 1 while the front WebView is showing and 2 for the back WebView; with switchSide the front
	 * WebView holds the answer.
	 */
	int sideNumber = -1;
	boolean fullScreen = true;
	App app;
	private ReviewActivity parentActivity;
	private Bundle bundle;
	private int viewWidth;
	private int viewHeight;
	private Interpolator accelerator = new AccelerateInterpolator();
	private Interpolator decelerator = new DecelerateInterpolator();
	private boolean switchSide = false;
	private TextView iKnowTextView;


	/**
	 * Fields are set directly rather than through fragment arguments, so a fragment the system
	 * recreates has none of them until restoreBundle runs.
	 */
	public static CardViewFragment newInstance(
			int cardNumber,
			Deck deck,
			Card card,
			int cardSide,
			boolean fullScreen,
			boolean switchSide)
	{
		CardViewFragment f = new CardViewFragment();
		f.deck = deck;
		f.card = card;
		f.sideNumber = cardSide;
		f.cardNumber = cardNumber;
		f.fullScreen = fullScreen;
		f.switchSide = switchSide;
		return f;
	}  

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "onCreate() : start");
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps these fields through rotation. The saved bundle is kept
		// only so restoreBundle can rebuild deck and card when they are missing.
		setRetainInstance(true);
		parentActivity = (ReviewActivity) getActivity();
		app = (App) parentActivity.getApplication();
		bundle = savedInstanceState;
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "onCreate() : end");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "onCreateView() : start");
		layout = inflater.inflate(R.layout.card, container, false);

		button = (Button) layout.findViewById(R.id.button);

		// Check for the exceptional case where you get here, but the deck and card are not initialized.  In that case, use the saved bundle
		// and restore the card and deck that way before proceeding to ensure that you display the deck that you were supposed to.
		restoreBundle();
		
		fc_speak = (TextView) layout.findViewById(R.id.fc_speak);
		fc_speak.setOnClickListener(new CardViewSpeakClickListener(this));		
		if (App.isChromeOS()) {
			fc_speak.setVisibility(View.GONE);
		}				
		
		bookmarkImageView = (ImageView) layout.findViewById(R.id.bookmarkImageView);
		bookmarkImageView.setOnClickListener(new CardViewBookmarkClickListener(this));

		// Needs card, so it must come after restoreBundle.
		setBookmarkImage();
		
		iKnowTextView = (TextView) layout.findViewById(R.id.iKnowImageView);
		// Legacy mode shows the card's I-know count, other modes show the SRS confidence colour;
		// both use the same view.
		if (parentActivity.isReviewLegacyMode())
		{
			setIKnowImage();
		} else
		{
			refreshSRSIndicator();
		}

		initTTS();		

		SideWebViewClient mWebViewClient = new SideWebViewClient();

		webViewFront = (WebView)layout.findViewById(R.id.webViewFront);
		webViewBack = (WebView)layout.findViewById(R.id.webViewBack);

		webViewFront.setScrollbarFadingEnabled(true);
		webViewFront.setVerticalScrollBarEnabled(false);
		webViewFront.setHorizontalScrollBarEnabled(false);
		webViewBack.setScrollbarFadingEnabled(true);
		webViewBack.setVerticalScrollBarEnabled(false);
		webViewBack.setHorizontalScrollBarEnabled(false);

		// onLongClick returns true, so long presses on either side are consumed and go no further.
		webViewFront.setOnLongClickListener(this);
		webViewFront.setWebViewClient(mWebViewClient);
		webViewFront.setWebChromeClient(new SideWebChromeClient());

		webViewBack.setOnLongClickListener(this);
		webViewBack.setWebViewClient(mWebViewClient);
		webViewBack.setWebChromeClient(new SideWebChromeClient());

		button.setText(String.valueOf(card.getShared_id()));
		button.setOnClickListener(new CardViewFlipClickListener(this));

		// Calculate the size of the webview so that everything fits within the screen.
		calculateWebViewSize();

		setWebViewContents();
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "onCreateView() : end");
		return layout;
	}

	void onSpeakClick(View v)
	{
		// A non-null mediaPlayer means a recorded sound is active, because stopSpeak nulls it
		// after releasing it.
		if (ttsBack.isSpeaking() || ttsFront.isSpeaking() || mediaPlayer != null)
		{
			stopSpeak();
		} else {
			startSpeak();
		}
	}

	void onBookmarkClick(View v)
	{
		// Toggles between 0 and 1; any nonzero value counts as set and becomes 0.
		card.setBookmark((card.getBookmark() == 0) ? 1 : 0);
		card.saveToDatabase(app, false,true);
		setBookmarkImage();
	}

	void onFlipClick(View view)
	{
		// flipIt recomputes sideNumber from which WebView is visible, so the value set here is
		// overwritten.
		sideNumber = (sideNumber == 1 ? 2 : 1);
		flipIt();
	}

	@Override
	public void onResume()
	{
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "onResume() : start");
		super.onResume();
		if (app == null)
		{
			app = (App) parentActivity.getApplication();
		}
		restoreBundle();
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "onResume() : end");
	}

	public void restoreBundle()
	{
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "restoreBundle() : start");
		// Runs only for a recreated fragment that lost its card. Missing keys fall back to id 0,
		// side 1, position 0 and full screen.
		if (this.bundle != null && this.card == null)
		{
			FlashcardsHelper fch = app.getFlashcardsHelper();
			long deck_id = this.bundle.getLong("deck_id", 0L);
			long card_id = this.bundle.getLong("card_id", 0L);


			this.deck = fch.getCurrentDeck(deck_id);
			this.card = deck.getCardById(card_id);
			this.sideNumber = this.bundle.getInt("sideNumber", 1);
			this.cardNumber = this.bundle.getInt("cardNumber", 0);
			this.fullScreen = this.bundle.getBoolean("fullScreen", true);
		}
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "restoreBundle() : end");
	}

	private void setBookmarkImage()
	{
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "setBookmarkImage() : start");
		if (card.getBookmark() == 0)
		{
			bookmarkImageView.setImageResource(R.drawable.fc_star_0);
		} else 
		{
			bookmarkImageView.setImageResource(R.drawable.fc_star_1);
		}
		
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "setBookmarkImage() : end");
	}

	public void setIKnowImage()
	{
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "setIKnowImage() : start");
		if (iKnowTextView == null) return;

		// Example: 0 shows the empty badge with no text, 2 shows level 1 and 3 still does, values
		// from 4 up to one below Card.I_KNOW_MAX_VALUE show level 2, and the maximum or more shows
		// level 3.
		long iKnow = card.getIKnow();
		if (iKnow < 1)
		{
			iKnowTextView.setText(null);
			iKnowTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fc_iknow_ind_0, 0, 0);
			return;
		}

		iKnowTextView.setText(String.valueOf(iKnow));
		if (iKnow <= 3)
		{
			iKnowTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fc_iknow_ind_1, 0, 0);
			return;
		} else if (iKnow < Card.I_KNOW_MAX_VALUE)
		{
			iKnowTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fc_iknow_ind_2, 0, 0);
			return;
		} else
		{
			iKnowTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fc_iknow_ind_3, 0, 0);
		}
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "setIKnowImage() : end");
	}

	private void initTTS()
	{
		// Both engines come from the app-wide controller and share one progress listener target,
		// the speak icon. startSpeak calls this again before each playback.
		TTSController ttsController = app.getTtsController();
		ttsFront = app.getTtsController().getTtsFront();
		ttsController.setProgressListener(ttsFront, fc_speak, parentActivity, 2);
		ttsBack = app.getTtsController().getTtsBack();
		ttsController.setProgressListener(ttsBack, fc_speak, parentActivity, 2);
	}
	
	/**
	 * Scripts are enabled and content resolves relative URLs against the app's flashcards asset
	 * folder. Any failure is logged and leaves the WebView's previous content in place.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebViewContent(WebView webView, String html)
	{
		try
		{
			WebSettings webSettings = webView.getSettings();			
			webSettings.setDatabaseEnabled(false);
			webSettings.setJavaScriptEnabled(true);
			webView.loadDataWithBaseURL(
					"file:///android_asset/flashcards/",
					html,
					"text/html",
					"utf-8",
					null);
		} catch (Throwable e)
		{
			e.printStackTrace();
			if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
		}
	}

	public void refreshSRSIndicator()
	{
		MGFConfidence confidence = card.getConfidence();
		if (confidence == null) return;

		if (iKnowTextView == null) return;

		iKnowTextView.setText(null);
		// Levels -1 to 4 map to gray, red, orange, yellow, green and blue; any other value keeps
		// the cleared text and the previous drawable.
		switch (confidence.discreteConfidence())
		{
			case -1:
				iKnowTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.srs_circle_gray, 0, 0);
				break;
			case 0:
				iKnowTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.srs_circle_red, 0, 0);
				break;
			case 1:
				iKnowTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.srs_circle_orange, 0, 0);
				break;
			case 2:
				iKnowTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.srs_circle_yellow, 0, 0);
				break;
			case 3:
				iKnowTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.srs_circle_green, 0, 0);
				break;
			case 4:
				iKnowTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.srs_circle_blue, 0, 0);
				break;
		}

	}

	void setWebViewContents()
	{
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "setWebViewContents() : start");
		// The orientation is read at render time and passed into the card's HTML, so each rebuild
		// of the view follows the current rotation.
		final int orientation = getActivity().getResources().getConfiguration().orientation;

		String html;

		// Without switchSide the front WebView gets the question in the deck's front language and
		// the back WebView gets the answer in the back language; switchSide swaps both text and
		// language.
		if (switchSide){
			html = card.getHtml(orientation, deck.getBackLanguage(), viewWidth, viewHeight, card.getAnswer(), card.getBackImagePath(deck), false);
			setWebViewContent(webViewFront, html);
		} else {
			html = card.getHtml(orientation, deck.getFrontLanguage(), viewWidth, viewHeight, card.getQuestion(), card.getFrontImagePath(deck), false);
			setWebViewContent(webViewFront, html);
		}

		if (switchSide){
			html = card.getHtml(orientation, deck.getFrontLanguage(), viewWidth, viewHeight, card.getQuestion(), card.getFrontImagePath(deck), false);
			setWebViewContent(webViewBack, html);
		} else {
			html = card.getHtml(orientation, deck.getBackLanguage(), viewWidth, viewHeight, card.getAnswer(), card.getBackImagePath(deck), false);
			setWebViewContent(webViewBack, html);
		}
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "setWebViewContents() : end");
	}

	@Override
	public boolean onLongClick(View view)
	{		
		return true;
	}

	public void flipIt()
	{
		stopSpeak();
		// The button stays disabled until the second animation ends, so a tap cannot start an
		// overlapping flip.
		button.setEnabled(false);

		final WebView visibleWebView;
		final WebView gonewebView;

		// The side that ends up visible decides sideNumber: if the front WebView is hidden, the
		// front is about to show and the side becomes 1.
		if (webViewFront.getVisibility() == View.INVISIBLE)
		{
			visibleWebView = webViewBack;
			gonewebView = webViewFront;
			sideNumber = 1;
		} else {
			visibleWebView = webViewFront;
			gonewebView = webViewBack;
			sideNumber = 2;
		}

		final int FLIP_DURATION = 250;
		// Squashes the whole layout to zero height over 250 ms, swaps which WebView is visible at
		// the flat point, then expands it again over 250 ms, for about half a second in total.
		final ObjectAnimator visToInvis = ObjectAnimator.ofFloat(layout, "scaleY", 1f, 0f);
		visToInvis.setDuration(FLIP_DURATION);
		visToInvis.setInterpolator(accelerator);
		final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(layout, "scaleY", 0f, 1f);
		invisToVis.setDuration(FLIP_DURATION);
		invisToVis.setInterpolator(decelerator);
		invisToVis.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator anim)
			{
				button.setEnabled(true);					
			}
		});
		visToInvis.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator anim)
			{
				visibleWebView.setVisibility(View.INVISIBLE);
				gonewebView.setVisibility(View.VISIBLE);				
				invisToVis.start();
			}
		});

		visToInvis.start(); 
		// The activity is told the new side as soon as the flip starts, before the animation
		// finishes.
		if (parentActivity != null) parentActivity.setCardSide(sideNumber);
	}

	public void setDefaultSide()
	{
		// Compares the visible WebView slot with the deck's configured front side and flips once
		// if they differ.
		if (this.sideNumber != this.deck.getDeckFrontSide())
		{
			flipIt();
		}
	}

	/**
	 * Sizes are in density-independent units. Example: a 1080 by 1920 pixel screen at density 3
	 * gives height (1920 - 363) / 3 = 519 and width (1080 - 288) / 3 = 264. If no window manager
	 * is available, both stay 0.
	 */
	private void calculateWebViewSize()
	{
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) layout.getContext().getSystemService(Context.WINDOW_SERVICE);
		if(windowManager != null)
		{
			final Display display = windowManager.getDefaultDisplay();
			display.getMetrics(displayMetrics);
			float density = displayMetrics.density;
			Point size = new Point();
			display.getSize(size);
			viewHeight = (size.y - (int)(121*density));
			viewWidth = (size.x - (int)(96*density));
			// Correct for the density
			viewHeight = (int)(viewHeight/density);
			viewWidth = (int)(viewWidth/density);
		}
	}
	
	private void startSpeak()
	{
		initTTS();
		HashMap<String, String> ttsParams = new HashMap<>();
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "end of wakeup message ID");
		// sideNumber is 1-based, while side sounds are indexed from 0. With switchSide the shown
		// side holds the other side's text.
		int spokenSide = switchSide ? 3 - sideNumber : sideNumber;
		// Example: sideNumber 1 with switchSide gives spokenSide 2, so sound index 1 is tried;
		// without it the back engine reads the answer.
		Media media = this.card.getSideSound(spokenSide - 1);
		if (media != null)
		{
			String stored = media.getIsStored();
			// A fresh player is made for each playback, and its completion listener lets the icon
			// reset when the sound ends.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new CardViewCompletionListener(this));
		    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    // run() is called instead of start(), so the runnable executes on the calling thread
		    // and playback is prepared before startSpeak returns.
		    new Thread(new CardViewSoundRunnable(this, stored)).run();
		} else {
			if (spokenSide == 1)
			{
				// Speech is skipped if that engine is already talking. The card HTML is reduced to
				// plain text, and QUEUE_FLUSH drops anything queued before it.
				if ((ttsFront != null) && !ttsFront.isSpeaking())
				{
					ttsFront.speak(
							Html.fromHtml(this.card.getQuestion()).toString(), 
							TextToSpeech.QUEUE_FLUSH, 
							ttsParams);
				}
			} else {
				if ((ttsBack != null) && !ttsBack.isSpeaking())
				{
					ttsBack.speak(
							Html.fromHtml(this.card.getAnswer()).toString(), 
							TextToSpeech.QUEUE_FLUSH, 
							ttsParams);
				}
			}
		}
	}

	void onSideSoundComplete(MediaPlayer mp)
	{
		// Only resets the icon while side 1 is showing; on side 2 the speaking icon remains until
		// stopSpeak.
		if (sideNumber == 1)
		{
			fc_speak.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sound, 0);
		}
	}
	
	void playSound(String fileName)
	{
		try 
		{
			// The first six characters of the stored value are dropped and the rest is opened as a
			// file path. mediaPlayer must already exist, which startSpeak ensures.
			String name = fileName.substring(6);
			FileInputStream is = new FileInputStream(name);
		    FileDescriptor fd = is.getFD();				    
		    mediaPlayer.setDataSource(fd);					    
		    // prepare blocks until the file is ready. The stream is closed after playback has
		    // started, and an IOException only prints its trace and leaves the icon unchanged.
		    mediaPlayer.prepare();
		    mediaPlayer.start();
			fc_speak.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sound_speak, 0);
			is.close();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// stopSpeak is safe to repeat, so onPause followed by onStop does no harm.
		stopSpeak();
	}

	/**
	 * Releases and nulls the player so onSpeakClick sees nothing playing. Null checks let it run
	 * before the view or the engines exist.
	 */
	public void stopSpeak()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if ((ttsFront != null) && ttsFront.isSpeaking()) {
			ttsFront.stop();
		}
		if ((ttsBack != null) && ttsBack.isSpeaking()) {
			ttsBack.stop();
		}
		if (fc_speak != null)
		{
			fc_speak.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sound, 0);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		stopSpeak();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These keys are the ones restoreBundle reads back. A missing deck or card is logged
		// rather than thrown, so saving the rest of the activity continues.
		try
		{
			outState.putLong("deck_id", deck.getId());
			outState.putLong("card_id", card.getID());
			outState.putInt("sideNumber", sideNumber);
			outState.putInt("cardNumber", cardNumber);
			outState.putBoolean("fullScreen", fullScreen);
		} catch (Throwable e)
		{
			e.printStackTrace();
			if (e.getMessage() != null) Log.e(LOG_TAG, e.getMessage());
		}
	}
}
