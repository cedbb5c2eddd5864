/*
 * After each page finishes loading, runs two page script functions in order: first it passes the
 * device's tablet flag, then it asks the page to resize the card content.
 */
package com.lorvavo.flashcards.tools.cardview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.database.FlashcardsHelper;

public class SideWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
        // The boolean is concatenated into the JavaScript call as true or false.
        view.loadUrl("javascript:setIsiPad(" + App.isTablet(FlashcardsHelper.getAppContext().getResources()) + ")");
        view.loadUrl("javascript:adjustCardHtmlSize()");
    }
}
