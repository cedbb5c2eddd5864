/*
 * Supplies the review pager with one card page per entry of the shared card list. getItem first
 * looks in the activity's card view container, so each position reuses one fragment. On a miss it
 * builds a new card fragment and stores it there. getItemPosition keeps a page while the
 * activity's fragment manager still lists its fragment and otherwise reports it gone, which makes
 * the pager rebuild it.
 */
package com.lorvavo.flashcards.tools.review;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.lorvavo.flashcards.billing.Installation;
import com.lorvavo.flashcards.pojos.Card;

import java.util.ArrayList;

class CardFragmentPagerAdapter extends FragmentStatePagerAdapter
{
	/**
	 * Read only when a fragment is created, so changing it affects new pages and not ones already
	 * cached in the container.
	 */
	private boolean switchSide = false;
	public static final String LOG_TAG = CardFragmentPagerAdapter.class.getName();
	private ArrayList<Card> data;
	private ReviewActivity reviewActivity = null;

	public CardFragmentPagerAdapter(ReviewActivity reviewActivity, FragmentManager fm, ArrayList<Card> data)
	{
		super(fm);
		this.reviewActivity = reviewActivity;
		this.data = data;
	}


	@Override
	public Fragment getItem(int position)
	{
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "getItem(" + position + ") : start");
		// Out-of-range positions, including any position when the list is empty, return null
		// instead of throwing from data.get.
		if (position < 0 || data.size() <= position) return null;
		// Try and reuse the already instantiated card fragments.
		CardViewFragment cardViewFragment = reviewActivity.cardViewContainer.getCardFragment(position);
		if (cardViewFragment == null)
		{
			// New pages always open full screen, on the activity's current card side, with the
			// adapter's current switchSide value.
			cardViewFragment = CardViewFragment.newInstance(
					position,
					reviewActivity.deck,
					data.get(position),
					reviewActivity.cardSide,
					true,
					switchSide);
			reviewActivity.cardViewContainer.putCardFragment(position, cardViewFragment);
		}
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "getItem(" + position + ") : end");
		return cardViewFragment;
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public void startUpdate(ViewGroup container)
	{
		super.startUpdate(container);
	}

	@Override
	public int getItemPosition(Object object)
	{
		Fragment cardViewFragment = (Fragment) object;
		if (Installation.IS_DEBUG) Log.d(LOG_TAG, "getItemPosition(" + cardViewFragment + ") : start");
		// POSITION_NONE tells the pager to discard the page and ask getItem again, which returns
		// the cached fragment if the container still holds it.
		if (reviewActivity.fragmentManager.getFragments().contains(cardViewFragment))
		{
			if (Installation.IS_DEBUG) Log.d(LOG_TAG, "getItemPosition(" + cardViewFragment + ") : end-1");
			return POSITION_UNCHANGED;
		}
		else
		{
			if (Installation.IS_DEBUG) Log.d(LOG_TAG, "getItemPosition(" + cardViewFragment + ") : end-2");
			return POSITION_NONE;
		}
	}

	public void setSwitchSide(boolean switchSide)
	{
		this.switchSide = switchSide;
	}
}
