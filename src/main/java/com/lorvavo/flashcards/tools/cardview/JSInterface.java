/*
 * Holds two loaded flags that page JavaScript can read and set through the methods marked with
 * JavascriptInterface. CardController polls isImageLoaded and then isTextLoaded from Java to
 * decide when the page is ready to capture.
 */
package com.lorvavo.flashcards.tools.cardview;

import android.webkit.JavascriptInterface;

public class JSInterface {
    private boolean isImageLoaded = false;
    private boolean isTextLoaded = false;

    @JavascriptInterface
    public void setImageLoaded(boolean imageLoaded) {
        isImageLoaded = imageLoaded;
    }

    @JavascriptInterface
    public boolean isImageLoaded() {
        return isImageLoaded;
    }

    @JavascriptInterface
    public boolean isTextLoaded() {
        return isTextLoaded;
    }

    @JavascriptInterface
    public void setTextLoaded(boolean textLoaded) {
        isTextLoaded = textLoaded;
    }
}
