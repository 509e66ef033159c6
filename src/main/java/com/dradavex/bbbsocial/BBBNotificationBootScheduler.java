/*
 * Reschedules every stored local notification whenever this receiver gets a broadcast, by
 * replaying all database rows through the scheduler. Any exception is printed and swallowed, so
 * the broadcast still completes.
 */
package com.dradavex.bbbsocial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BBBNotificationBootScheduler extends BroadcastReceiver {

    private static final String APP_TAG = "BBBNotifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            BBBNotifications.Log_(context, "Rescheduling notifications on boot");
            new BBBNotificationDbHelper( context ).RescheduleNotifications(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
