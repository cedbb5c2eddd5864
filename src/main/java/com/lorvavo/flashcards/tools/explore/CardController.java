/*
 * Renders one card side as HTML in a WebView and then captures the shown page as a bitmap.
 * loadWebView builds the HTML, installs a client and a JSInterface bridge named Android, and loads
 * the page. When the page finishes, the client either preloads the side's image and waits for the
 * image flag, or goes straight to waiting for the text flag. Both waits poll every DELAY_MILLIS on
 * a Handler, and webView2Bitmap then copies the drawing cache. loadWebView must run before the
 * wait methods, because they read the jsInterface field it sets.
 */
package com.lorvavo.flashcards.tools.explore;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.WebView;

import com.lorvavo.flashcards.pojos.Card;
import com.lorvavo.flashcards.pojos.Deck;
import com.lorvavo.flashcards.tools.cardview.JSInterface;
import com.lorvavo.flashcards.tools.cardview.SideWebChromeClient;
import com.lorvavo.flashcards.tools.cardview.SideWebViewClient;

public class CardController {
    public final static String LOG_TAG = CardController.class.getName();
    /**
     * Polling interval in milliseconds for the load waits; the capture step waits four times this,
     * which is 128 ms.
     */
    public static final int DELAY_MILLIS = 32;
    private Card card;
    private Deck deck;
    private WebView webView;
    /**
     * Stays null until a capture succeeds, so a caller that reads getBitmap before then gets null.
     */
    private Bitmap bitmap = null;
    int arrayIndex = -1;
    /**
     * Replaced on every loadWebView call and read by the wait methods to check the page's load
     * flags.
     */
    private JSInterface jsInterface;

    public CardController(Card card, Deck deck) {
        this.card = card;
        this.deck = deck;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getArrayIndex() {
        return arrayIndex;
    }

    public void setArrayIndex(int arrayIndex) {
        this.arrayIndex = arrayIndex;
    }

    @SuppressLint("AddJavascriptInterface")
    public void loadWebView(boolean switch_sides, Point point, boolean showImages, FragmentActivity activity) {
        try {
            webView.setTag(card.getID());
            final String html;

            // switch_sides selects the back side (back language, answer and back image) instead of
            // the front. A 20-pixel margin is taken off each dimension, so a 1080 by 1920 point
            // gives 1060 by 1900.
            if (switch_sides) {
                html = card.getHtml(2, deck.getBackLanguage(), point.x - 20, point.y - 20, card.getAnswer(), card.getBackImagePath(deck), showImages);
            } else {
               html = card.getHtml(2, deck.getFrontLanguage(), point.x - 20, point.y - 20, card.getQuestion(), card.getFrontImagePath(deck), showImages);
            }

            SideWebViewClient client = new SideWebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Preloads the image of the same side that the HTML was built from.
                    if (switch_sides) {
                        preloadImage(view, card.getBackImagePath(deck));
                    } else {
                        preloadImage(view, card.getFrontImagePath(deck));

                    }
                }

                public void preloadImage(WebView view, String imagePath) {
                    // An empty path means the side has no image, so only the text flag is awaited.
                    if (imagePath.length() > 0) {
                        // escape the path so it stays inside the JavaScript string literal
                        String escapedPath = imagePath.replace("\\", "\\\\").replace("'", "\\'");
                        view.loadUrl("javascript:preloadImage('" + escapedPath + "')");
                        waitForImage(view);
                    } else {
                        waitForText(view);
                    }
                }
            };

            webView.setWebViewClient(client);
            webView.setWebChromeClient(new SideWebChromeClient());
            jsInterface = new JSInterface();
            // The object is added before the load so that the page loaded next can reach it as
            // Android.
            webView.addJavascriptInterface(jsInterface, "Android");
            // Using the asset folder as the base URL lets relative references in the card HTML
            // resolve to bundled files.
            webView.loadDataWithBaseURL("file:///android_asset/flashcards/", html, "text/html", "utf-8", null);

        } catch (NullPointerException e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.e(CardController.LOG_TAG, e.getMessage());
            }
        }

    }

    public void waitForImage(final WebView webView) {
        // Re-posts itself every DELAY_MILLIS for as long as the image flag stays false, then moves
        // on to the text wait.
        if (jsInterface.isImageLoaded()) {
            waitForText(webView);
        } else {
            // new Handler() binds to the calling thread's looper, so this must run on a thread
            // that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForImage(webView);
                }
            }, DELAY_MILLIS);
        }
    }

    public void waitForText(final WebView webView) {
        if (jsInterface.isTextLoaded()) {
            webView2Bitmap(webView);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForText(webView);
                }
            }, DELAY_MILLIS);
        }
    }

    /**
     * Waits four more delays (128 ms) after both flags are set, then keeps an immutable ARGB_8888
     * copy of the drawing cache. A null cache leaves the previous bitmap unchanged.
     */
    public void webView2Bitmap(final WebView webView) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap canvasBitmap = webView.getDrawingCache();
                if (canvasBitmap != null) {
                    bitmap = canvasBitmap.copy(Bitmap.Config.ARGB_8888, false);
                }
            }
        }, DELAY_MILLIS * 4);
    }
}
