/*
 * A RelativeLayout that fills itself with the card_view layout resource. Each of the three
 * constructors calls initView, so the child views exist whether the view is built in code or
 * inflated from XML.
 */
package com.lorvavo.flashcards.tools.cardview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lorvavo.flashcards.R;

public class CardView extends RelativeLayout {

    public CardView(Context context) {
        super(context);
        initView();
    }

    public CardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Passing this as the root attaches the inflated children directly to this layout.
        inflate(getContext(), R.layout.card_view, this);
    }
}
