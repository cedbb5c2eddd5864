/*
 * Immutable record of one purchase, built either from purchase JSON through the first constructor
 * or field by field through the second; both end in the same assignments.
 */
package com.lorvavo.flashcards.billing;

import org.json.JSONObject;

/**
 * A purchase, read from the billing service's purchase JSON or from a stored subscriptions row.
 */
public class InAppPurchase {

    private final String orderId;
    private final String productId;
    private final long purchaseTime;
    private final String purchaseToken;
    private final boolean autoRenewing;

    /**
     * Missing keys become defaults rather than errors: empty strings, 0 for purchaseTime and false
     * for autoRenewing. For example, JSON holding only productId gives a purchase time of 0 and no
     * auto-renewal.
     */
    public InAppPurchase(JSONObject purchaseData) {
        this(purchaseData.optString("orderId"), purchaseData.optString("productId"),
                purchaseData.optLong("purchaseTime"), purchaseData.optString("purchaseToken"),
                purchaseData.optBoolean("autoRenewing"));
    }

    public InAppPurchase(String orderId, String productId, long purchaseTime, String purchaseToken, boolean autoRenewing) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
