/*
 * Shows three purchase offers and runs one purchase through the in-app billing service. onCreate
 * fills each price from the products FlashcardsHelper holds and wires every button to onClick,
 * which maps the button to a product id and type for buy. buy refuses if the user already has the
 * edition or an active individual subscription, asks the service for a buy intent, and launches it
 * under REQUEST_BUY. onActivityResult then hands the returned purchase JSON to
 * FlashcardsHelper.readPurchase and closes the screen.
 */
package com.lorvavo.flashcards.billing;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.lorvavo.flashcards.App;
import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;

/**
 * The upgrade screen: offers the life-time edition and the two subscriptions at the prices the
 * billing service gave, and buys one through the billing service.
 */
public class BuyUEActivity extends Activity implements View.OnClickListener {

    private static final String LOG_TAG = BuyUEActivity.class.getName();
    /**
     * Request code that ties the launched purchase flow to its result; onActivityResult ignores
     * any other code.
     */
    private static final int REQUEST_BUY = 1001;

    private FlashcardsHelper flashcardsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_ultimate_edition);
        flashcardsHelper = FlashcardsHelper.getInstance(getApplicationContext());

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        showOffer(R.id.tv_life_time_price, R.id.btn_life_time, "ultimate_edition");
        showOffer(R.id.tv_month_price, R.id.btn_month_subscription, "1_month_individual");
        showOffer(R.id.tv_annual_price, R.id.btn_annual_subscription, "1_year_individual");
    }

    /**
     * A product id missing from the helper's map leaves the price view as the layout set it, but
     * the button is wired either way, so buying is still possible.
     */
    private void showOffer(int priceViewId, int buttonId, String productId) {
        InAppProduct product = flashcardsHelper.getInAppProducts().get(productId);
        if (product != null) {
            ((TextView) findViewById(priceViewId)).setText(product.getPrice());
        }
        findViewById(buttonId).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_life_time:
                buy("ultimate_edition", FlashcardsHelper.INAPP);
                break;
            case R.id.btn_month_subscription:
                buy("1_month_individual", FlashcardsHelper.SUBS);
                break;
            case R.id.btn_annual_subscription:
                buy("1_year_individual", FlashcardsHelper.SUBS);
                break;
        }
    }

    private void buy(String productId, String type) {
        if (App.isUltimateEdition() || flashcardsHelper.hasActiveIndividualSubscription()) {
            Toast.makeText(this, R.string.YouAlreadyPurchasedUltimateEdition, Toast.LENGTH_LONG).show();
            return;
        }
        IInAppBillingService service = flashcardsHelper.getmService();
        try {
            // Uses version 3 of the billing API with an empty developer payload. A null service, a
            // null bundle, a nonzero RESPONSE_CODE or a missing BUY_INTENT all end as a null
            // pendingIntent, which is turned into BillingUnavailableException so every failure
            // shares the one catch below.
            Bundle buyIntentBundle = service == null ? null
                    : service.getBuyIntent(3, getPackageName(), productId, type, "");
            PendingIntent pendingIntent = buyIntentBundle == null || buyIntentBundle.getInt("RESPONSE_CODE") != 0
                    ? null : (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                throw new BillingUnavailableException(getString(R.string.SomethingIsWrongTryToUpgradeLaterPlease));
            }
            // The empty Intent and zero flags add nothing to the sender's own intent; the outcome
            // comes back to onActivityResult under REQUEST_BUY.
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException | BillingUnavailableException e) {
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            Toast.makeText(this, R.string.SomethingIsWrongTryToUpgradeLaterPlease, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this screen's own request, returned OK with a zero RESPONSE_CODE, counts as bought;
        // a cancel or error falls through silently and leaves the screen open.
        if (requestCode == REQUEST_BUY && resultCode == RESULT_OK && data != null
                && data.getIntExtra("RESPONSE_CODE", -1) == 0) {
            flashcardsHelper.readPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
            Toast.makeText(this, R.string.upgraded, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
