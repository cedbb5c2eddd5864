/*
 * Turns the sharing service's broadcasts into toasts: a text under EXTRA_KEY_OUT is shown as is
 * and wins over any progress value, otherwise an int under EXTRA_KEY_UPDATE is shown as a
 * percentage.
 */
package com.lorvavo.flashcards.sharing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class SharingBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // The service's closing broadcast carries no extras.
        if (bundle == null) return;
        if (bundle.containsKey(SharingIntentService.EXTRA_KEY_OUT)) {
            Toast.makeText(context, bundle.getString(SharingIntentService.EXTRA_KEY_OUT), Toast.LENGTH_SHORT).show();
            return;
        }
        if(bundle.containsKey(SharingIntentService.EXTRA_KEY_UPDATE)) {
            // The int is multiplied by 100, so a value of 1 shows "100%" and 0 shows "0%".
            Toast.makeText(context, String.valueOf(100 * bundle.getInt(SharingIntentService.EXTRA_KEY_UPDATE)) + "%", Toast.LENGTH_SHORT).show();
        }

    }
}
