/*
 * Receives an alarm broadcast and, when its extras hold this class's own name under that same key,
 * hands all of those extras to SharingIntentService; any other broadcast is logged and shown as a
 * short toast instead.
 */
package com.lorvavo.flashcards.sharing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Serves both as the extras key and as the value expected under it; the field is not final.
     */
    public static String ACTION_ALARM = AlarmReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        String message = null;
        if (bundle != null) {
            message = bundle.getString(ACTION_ALARM);
        }

        if (ACTION_ALARM.equals(message)) {
            // Forward the alarm extras to the sharing service
            Intent sharingService = new Intent(context, SharingIntentService.class);
            sharingService.putExtras(bundle);
            context.startService(sharingService);

        } else {
            Log.i("Alarm Receiver", "Else loop");
            Toast.makeText(context, "Else loop", Toast.LENGTH_SHORT).show();
        }
    }
}
