package com.lorvavo.flashcards.tools.cardview;

/**
 * Exposed to page JavaScript as "Android"; both flags start false and CardController polls them
 * until the page sets them.
 */
public class JSInterface {
    private boolean isImageLoaded = false;
    private boolean isTextLoaded = false;

    public void setImageLoaded(boolean imageLoaded) {
        isImageLoaded = imageLoaded;
    }

    public boolean isImageLoaded() {
        return isImageLoaded;
    }

    public boolean isTextLoaded() {
        return isTextLoaded;
    }

    public void setTextLoaded(boolean textLoaded) {
        isTextLoaded = textLoaded;
    }
}
