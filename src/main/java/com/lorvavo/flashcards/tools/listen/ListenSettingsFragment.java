/*
 * A retained fragment that edits one deck's listen settings. onCreateView loads the deck by id,
 * and initUI binds two pause fields and two radio groups to the deck's ListenSettings object.
 * Every accepted edit is written back at once through saveToDatabase. The fragment clears the
 * options menu, and the home button hides the keyboard before going back.
 */
package com.lorvavo.flashcards.tools.listen;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.database.FlashcardsHelper;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.pojos.ListenSettings;

public class ListenSettingsFragment extends Fragment {

	private static final String LOG_TAG = ListenSettingsFragment.class.getName();

	/**
	 * Side codes stored through setSide. Radio buttons map as rb_side12 to 0, rb_side21 to 1,
	 * rb_side1 to 2 and rb_side2 to 3.
	 */
	public static final int SIDE_1ST = 0;
	public static final int SIDE_2ND = 1;
	public static final int SIDE_1ST_ONLY = 2;
	public static final int SIDE_2ND_ONLY = 3;
	/**
	 * Sequence codes stored through setSequence. Any other stored value is shown as origin.
	 */
	public static final int SEQUENCE_ORIGIN = 0;
	public static final int SEQUENCE_SHUFFLE = 1;

	Bundle bundle;
	Context context;
	View mainView;
	FlashcardsHelper flashcardsHelper;

	Deck deck;
	ListenSettings listenSettings = null;
	/**
	 * Deck id, set by newInstance and kept across configuration changes because the instance is
	 * retained.
	 */
	long id;

	EditText et_card_pause, et_side_pause;
	RadioGroup rg_sequence, rg_side;
	
	/* Retained Instance Methods */
	
	public static ListenSettingsFragment newInstance(long deck_id) {
		ListenSettingsFragment f = new ListenSettingsFragment();
		f.id = deck_id;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRetainInstance(true);
		this.setHasOptionsMenu(true);
		this.bundle = savedInstanceState;
		this.context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.listen_settings, container, false);

		flashcardsHelper = FlashcardsHelper
				.getInstance(getActivity().getApplicationContext());

		// The saved id is read only when the held id is negative. If the key is absent, it falls
		// back to -1.
		if(savedInstanceState != null && id < 0) {
			id = savedInstanceState.getLong("deck_id", -1);
		}
		
		deck = flashcardsHelper.getCurrentDeck(id);

		// Without a deck there are no settings to bind, so the fragment leaves and skips initUI.
		if (deck == null) {
			getActivity().onBackPressed();
			return mainView;
		}

		listenSettings = deck.getListenSettings();

		initUI();
		return mainView;
	}
	
	void initUI() {
		
		et_card_pause = (EditText) mainView.findViewById(R.id.et_card_pause);
		et_card_pause.setText(String.valueOf(listenSettings.getCard_pause()));
		et_card_pause.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Input is saved only when the field loses focus. For example, "1.5" stores 1.5,
				// while empty or malformed text leaves the stored pause unchanged.
				if(hasFocus == false) {
					EditText editText = (EditText) v;
					double pause;
					try {
						pause = Double.parseDouble(editText.getText().toString());
					} catch (NumberFormatException e) {
						// ignore empty or malformed input
						return;
					}
					listenSettings.setCard_pause(pause);
					listenSettings.saveToDatabase();
				}
			}
		});
		
		et_side_pause = (EditText) mainView.findViewById(R.id.et_side_pause);
		et_side_pause.setText(String.valueOf(listenSettings.getSide_pause()));
		et_side_pause.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// This follows the same rule as the card pause: saved on focus loss, and
				// unparsable text is ignored.
				if(hasFocus == false) {
					EditText editText = (EditText) v;
					double pause;
					try {
						pause = Double.parseDouble(editText.getText().toString());
					} catch (NumberFormatException e) {
						// ignore empty or malformed input
						return;
					}
					listenSettings.setSide_pause(pause);
					listenSettings.saveToDatabase();
				}
			}
		});		
		
		rg_sequence = (RadioGroup) mainView.findViewById(R.id.rg_sequence);
		// The listener is attached before check() below, so the initial selection triggers it once
		// and saves the loaded value again.
		rg_sequence.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {
				case R.id.rb_sequence_shuffle:
					listenSettings.setSequence(SEQUENCE_SHUFFLE);
					break;
				case R.id.rb_sequence_origin:
				// Unknown ids save SEQUENCE_ORIGIN.
				default:
					listenSettings.setSequence(SEQUENCE_ORIGIN);
					break;
				}
				listenSettings.saveToDatabase();
				
			}
		});
		
		switch(listenSettings.getSequence()){
		case SEQUENCE_SHUFFLE:
			rg_sequence.check(R.id.rb_sequence_shuffle);
			break;
		case SEQUENCE_ORIGIN:
		default:
			rg_sequence.check(R.id.rb_sequence_origin);
			break;
		}
		

		rg_side = (RadioGroup) mainView.findViewById(R.id.rg_side);
		rg_side.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {
				case R.id.rb_side21:
					listenSettings.setSide(SIDE_2ND);
					break;
				case R.id.rb_side1:
					listenSettings.setSide(SIDE_1ST_ONLY);
					break;
				case R.id.rb_side2:
					listenSettings.setSide(SIDE_2ND_ONLY);
					break;
				case R.id.rb_side12:
				// rb_side12 and any unrecognised id both save SIDE_1ST.
				default:
					listenSettings.setSide(SIDE_1ST);
					break;
				}
				listenSettings.saveToDatabase();
			}
		});
				
		// A stored side outside 0–3 checks rb_side12, and through the listener above this saves it
		// as SIDE_1ST.
		switch(listenSettings.getSide()){
		case SIDE_2ND:
			rg_side.check(R.id.rb_side21);
			break;
		case SIDE_1ST_ONLY:
			rg_side.check(R.id.rb_side1);
			break;
		case SIDE_2ND_ONLY:
			rg_side.check(R.id.rb_side2);
			break;
		case SIDE_1ST:
		default:
			rg_side.check(R.id.rb_side12);
			break;
		}
		
	}
	
	/* ACTION BAR */

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removing every item leaves the action bar with only its home button for this screen.
		menu.clear();
		return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(Installation.IS_DEBUG) Log.d(LOG_TAG, "onOptionsItemSelected(" + item.getItemId() + ", " + item.getTitle() + ")");
		switch (item.getItemId()) {
		case android.R.id.home:
			// The keyboard is hidden first, while the view's window token is still valid, so it
			// does not stay open after leaving.
			hideSoftKeyboard();
			getActivity().onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
	}

}
