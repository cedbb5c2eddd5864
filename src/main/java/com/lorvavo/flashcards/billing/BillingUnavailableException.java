/*
 * Checked exception carrying only a message; BuyUEActivity.buy throws it when no purchase intent
 * is available.
 */
package com.lorvavo.flashcards.billing;

public class BillingUnavailableException extends Exception {

    public BillingUnavailableException(String message) {
        super(message);
    }
}
