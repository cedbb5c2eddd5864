/*
 * Builds a two-button alert in which OK only dismisses and the upgrade button opens BuyUEActivity
 * through the constructor's context. init must be called before create or show so the title,
 * message and buttons are set.
 */
package com.lorvavo.flashcards.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.lorvavo.flashcards.R;
import com.lorvavo.flashcards.database.FlashcardsHelper;

public class UpgradeAlertDialogBuilder extends AlertDialog.Builder {

    private Context context;
    public UpgradeAlertDialogBuilder(Context context) {
        super(context);
        this.context = context;
    }

    public void init(int titleID, String message) {
        setTitle(titleID);
        setMessage(message);
        setPositiveButton(R.string.ok, null);
        setNegativeButton(R.string.upgrade, (dialogInterface, i) -> {
            Intent intent = new Intent(FlashcardsHelper.getAppContext(), BuyUEActivity.class);
            context.startActivity(intent);
        });
    }
}
