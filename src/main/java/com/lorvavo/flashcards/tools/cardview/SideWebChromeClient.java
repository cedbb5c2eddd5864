/*
 * Gives a WebView's JavaScript alert() calls a native Android dialog, built on the WebView's own
 * context, that shows the page's message with a single OK button.
 */
package com.lorvavo.flashcards.tools.cardview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Class for providing alert dialogs via JavaScript.
 * @exclude
 *
 */
public class SideWebChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The dialog cannot be cancelled, so the page's alert is always confirmed through OK.
        // Returning true tells the WebView the alert is handled.
        new AlertDialog.Builder(view.getContext()).setMessage(message).setPositiveButton
                (android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming releases the page script, which waits on the alert's result
                        // until confirm or cancel is called.
                        result.confirm();
                    }
                }).setCancelable(false).create().show();

        return true;
    }
}
