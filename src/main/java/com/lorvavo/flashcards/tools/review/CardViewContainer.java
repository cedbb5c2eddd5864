/*
 * Caches card fragments by pager position in a SparseArray so pages can be reused instead of
 * rebuilt. getInstance lazily creates one process-wide instance on first call. Entries stay until
 * clear empties the map or a put at the same position replaces them.
 */
package com.lorvavo.flashcards.tools.review;

import android.util.Log;
import android.util.SparseArray;

import com.lorvavo.flashcards.billing.Installation;

public class CardViewContainer
{
	private static final String LOG_TAG = CardViewContainer.class.getName();
	private SparseArray<CardViewFragment> currentDeckMap = new SparseArray<>();
	private static CardViewContainer instance;

	public static CardViewContainer getInstance()
	{
		if (instance == null)
		{
			instance = new CardViewContainer();
		}
		return instance;
	}

	public CardViewFragment getCardFragment(Integer position)
	{
		// The position is unboxed for the SparseArray, so a null Integer throws
		// NullPointerException.
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "getCardFragment(" + position + ") \t size=" +
				currentDeckMap.size() +
				" \t start");
		CardViewFragment cardViewFragment = null;
		// The indexOfKey check makes a missing position yield null; a stored null entry also
		// yields null.
		if (currentDeckMap.indexOfKey(position) > -1)
		{
			cardViewFragment = currentDeckMap.get(position);
		}
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "getCardFragment(" + position + ") \t " +
				"cardViewFragment=" + cardViewFragment +
				" \t end");
		return cardViewFragment;
	}

	public void putCardFragment(Integer position, CardViewFragment cardViewFragment)
	{
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "putCardFragment(" + position + "," + cardViewFragment + ")");
		currentDeckMap.put(position, cardViewFragment);
	}

	public void clear()
	{
		currentDeckMap.clear();
	}
}
