/*
 * Copies a broadcast's call details (type, uuid, mobile number, name, IP address and port, which
 * defaults to 0) into an intent that opens IncomingCallActivity.
 */
package com.zenrilio.tfssecurity.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IncomingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("Voip", "onReceive - fired");

        Intent callIntent = new Intent(context, IncomingCallActivity.class);

        callIntent.putExtra("type", intent.getStringExtra("type"));
        callIntent.putExtra("uuid", intent.getStringExtra("uuid"));
        callIntent.putExtra("mobileNumber", intent.getStringExtra("mobileNumber"));
        callIntent.putExtra("name", intent.getStringExtra("name"));
        callIntent.putExtra("ipAddress", intent.getStringExtra("ipAddress"));
        callIntent.putExtra("port", intent.getIntExtra("port", 0));
        // NEW_TASK is required to start an activity from a receiver context. SINGLE_TOP with
        // CLEAR_TOP reuses a running call screen instead of stacking another one, and
        // EXCLUDE_FROM_RECENTS keeps it out of the recents list.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(callIntent);
    }
}
