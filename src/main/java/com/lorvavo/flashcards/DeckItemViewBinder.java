/*
 * Binds deck rows for a SimpleAdapter. For the tv_deck_icon view it clears the text and shows, as
 * a left drawable, the drawable whose resource name is the bound text; any other view is left to
 * SimpleAdapter's default binding by returning false.
 */
package com.lorvavo.flashcards;

import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

public class DeckItemViewBinder implements SimpleAdapter.ViewBinder {

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        int id = view.getId();
        switch (id) {
            case R.id.tv_deck_icon:
                TextView txView = (TextView) view;
                txView.setText(R.string.empty_string);
                // If no drawable has that name, getIdentifier returns 0 and the icon view shows no
                // drawable.
                txView.setCompoundDrawablesWithIntrinsicBounds((view.getContext().getResources().getIdentifier(textRepresentation, "drawable", null)), 0, 0, 0);
                return true;
            default:
                return false;
        }
    }
}
