/*
 * Stand-in for the Play billing service (see IInAppBillingService): it offers the products and
 * reports the purchases that a test gives it, and nothing else. A new one answers unpaid: no
 * products, no purchases, no continuation token, and every buy request refused as billing
 * unavailable.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalBillingService extends IInAppBillingService.Stub {

    private static final int BILLING_UNAVAILABLE = 3;

    private final ArrayList<String> products = new ArrayList<>();
    private final ArrayList<String> purchases = new ArrayList<>();

    /** For tests: offer a product, given as SKU-details JSON. */
    public void addProduct(String skuDetails) {
        products.add(skuDetails);
    }

    /** For tests: report a purchase, given as purchase JSON (subscriptions carry "autoRenewing"). */
    public void reportPurchase(String purchaseData) {
        purchases.add(purchaseData);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        for (String product : products) {
            JSONObject json = parse(product);
            if (type.equals(json.optString("type")) && skus != null && skus.contains(json.optString("productId"))) {
                details.add(product);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The apiVersion, packageName and continuationToken arguments are ignored, so every
        // matching purchase comes back in one call.
        ArrayList<String> owned = new ArrayList<>();
        for (String purchase : purchases) {
            boolean subscription = parse(purchase).has("autoRenewing");
            if (subscription == "subs".equals(type)) {
                owned.add(purchase);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // Only the data list is put, while Play's answer also holds INAPP_PURCHASE_ITEM_LIST and
        // INAPP_DATA_SIGNATURE_LIST, so those keys read as null here.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
        return bundle;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
