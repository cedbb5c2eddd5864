/*
 * Checks the upgrade flow against the billing helper. Prices added to the helper show on the
 * upgrade screen. A free install keeps the paid dashboard tools behind a locked dialog and turns a
 * purchase tap into an error toast. A recorded purchase unlocks the tools and comes back after the
 * static flag is cleared. Each test uses inherited helpers to start the main activity and pick up
 * the activity a tap launched.
 */
package com.lorvavo.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.lorvavo.flashcards.billing.BuyUEActivity;
import com.lorvavo.flashcards.tools.memory.MemoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends AppTestBase {

    /**
     * Every test that reaches the upgrade screen expects all three offers to be visible, with the
     * life-time button labelled from the Life_Time string rather than with a price.
     */
    private void assertOffers(BuyUEActivity screen) {
        for (int id : new int[]{R.id.btn_life_time, R.id.btn_month_subscription, R.id.btn_annual_subscription}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        assertEquals(screen.getString(R.string.Life_Time), ((Button) screen.findViewById(R.id.btn_life_time)).getText().toString());
    }

    @Test
    public void theUpgradeScreenOpensFromTheMainViewWithThePricesPlayGives() {
        // The price in this product entry must come back unchanged in tv_life_time_price at the
        // end. initInApps runs before start(), so the main view already shows the UPGRADE label.
        billing().addProduct("{\"productId\":\"ultimate_edition\",\"type\":\"inapp\",\"price\":\"4,99 €\"}");
        helper().initInApps();
        start();
        TextView details = activity.findViewById(R.id.tv_details);
        assertEquals("UPGRADE", details.getText().toString());
        click(details);
        BuyUEActivity screen = started(BuyUEActivity.class);
        assertOffers(screen);
        assertEquals("4,99 €", ((TextView) screen.findViewById(R.id.tv_life_time_price)).getText().toString());
    }

    @Test
    public void aFreeInstallKeepsThePaidToolsLockedAndBuyingIsRefused() {
        openDashboard("EXAMPLE Planets");
        // Each paid tool must answer with the locked message and start no activity. The dialog
        // left open by the last tap is the one whose negative button leads to the upgrade screen.
        for (int tool : new int[]{R.id.buttonExplore, R.id.buttonListen, R.id.buttonMemory}) {
            click(top().getView().findViewById(tool));
            assertEquals(activity.getString(R.string.ToolLockedAlertMessage), shadowOf(dialog()).getMessage().toString());
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
        }
        press(AlertDialog.BUTTON_NEGATIVE);
        BuyUEActivity screen = started(BuyUEActivity.class);
        assertOffers(screen);
        // No product is added in this test, so the life-time tap ends in the error toast and the
        // paid status stays 0.
        click(screen.findViewById(R.id.btn_life_time));
        assertEquals(screen.getString(R.string.SomethingIsWrongTryToUpgradeLaterPlease), ShadowToast.getTextOfLatestToast());
        assertEquals(0, helper().getPaidVersionStatus());
        assertFalse(App.isUltimateEdition());
    }

    @Test
    public void aPurchaseReportedByPlayUnlocksTheToolsAndSurvivesARestart() {
        buyUltimateEdition();
        openDashboard("EXAMPLE Planets");
        assertEquals(1f, top().getView().findViewById(R.id.buttonMemory).getAlpha(), 0);
        click(top().getView().findViewById(R.id.buttonMemory));
        started(MemoryActivity.class);

        // A new process starts with the static flag unset; the stored token brings it back.
        App.setUltimateEdition(false);
        activity = Robolectric.buildActivity(FlashcardsActivity.class).setup().get();
        idle();
        assertTrue(App.isUltimateEdition());
        // Once the purchase is restored, the details label shows the Details string in place of
        // UPGRADE.
        assertEquals(activity.getString(R.string.Details), ((TextView) activity.findViewById(R.id.tv_details)).getText().toString());
    }
}
