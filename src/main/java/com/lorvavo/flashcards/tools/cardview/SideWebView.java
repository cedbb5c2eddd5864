/*
 * A WebView subclass that also implements the long-click listener interface. Its constructors and
 * its loadDataWithBaseURL override only pass their arguments to WebView, so construction and
 * loading behave as in the base class.
 */
package com.lorvavo.flashcards.tools.cardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class SideWebView extends WebView implements View.OnLongClickListener {
    public SideWebView(Context context) {
        super(context);
    }

    public SideWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true marks the long click as handled wherever this listener is set, so no
        // further long-click handling follows.
        return true;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
