/*
 * Copies three fields out of a SKU-details JSONObject once, at construction; optString turns any
 * missing key into an empty string rather than an error, so the getters never return null.
 */
package com.lorvavo.flashcards.billing;

import org.json.JSONObject;

/**
 * A product the billing service offers, read from its SKU-details JSON.
 */
public class InAppProduct {

    private final String productId;
    private final String price;
    private final String subscriptionPeriod;

    public InAppProduct(JSONObject skuDetails) {
        productId = skuDetails.optString("productId");
        price = skuDetails.optString("price");
        subscriptionPeriod = skuDetails.optString("subscriptionPeriod");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
