/*
 * Broadcast receiver that checks its two arguments and then only logs the action of each intent it
 * receives, doing no other work.
 */
package com.norterio.drivosdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norterio.drivosdk.AppLog;
import com.norterio.drivosdk.KotlinChecks;

public final class DrivoBootReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        KotlinChecks.checkNotNullParameter(context, "context");
        KotlinChecks.checkNotNullParameter(intent, "intent");
        // If the intent carries no action, getAction() returns null and string concatenation
        // writes the text "null" into the message.
        AppLog.log("DrivoBootReceiver", "onReceive", "Received intent " + intent.getAction());
    }
}
