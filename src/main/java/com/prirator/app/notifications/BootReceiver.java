package com.prirator.app.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms are cleared on reboot, so after BOOT_COMPLETED the periodic check is scheduled again.
 * NotificationUtils enables this receiver only while the periodic checks are on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            NotificationUtils.scheduleAlarmManager(context);
        }
    }
}
