/*
 * Turns the periodic reminder on and off and builds the reminder notification.
 * enablePeriodicChecks enables the BootReceiver component and registers a repeating alarm that
 * delivers to AlarmReceiver, and disablePeriodicChecks undoes both. postNotification stores the
 * current time in last_notification, which AlarmReceiver reads to space notifications at least 6
 * hours apart. It then shows a notification that opens either the given question or the play
 * screen.
 */
package com.prirator.app.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.prirator.app.activity.PlayActivity;
import com.prirator.app.activity.ShowQuestionActivity;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Question;

public class NotificationUtils {

    private static void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);

        PackageManager pm = context.getPackageManager();

        // The enabled state persists across reboots; DONT_KILL_APP keeps the running process alive
        // while it changes.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    private static void disableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);

        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }


    /**
     * ELAPSED_REALTIME counts from boot and does not wake a sleeping device, so delivery can be
     * late; the first trigger is at 12 hours of uptime, and a trigger time already past fires as
     * soon as possible.
     */
    protected static void scheduleAlarmManager(Context context) {

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);

        // Request code 0 and this explicit intent must stay identical in cancelAlarmManager, or
        // the cancel will not find this alarm.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // schedule the alarm for inexact repeat every 12 hours
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, AlarmManager.INTERVAL_HALF_DAY,
                AlarmManager.INTERVAL_HALF_DAY,
                pIntent);
    }

    private static void cancelAlarmManager(Context context) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // Rebuilt to match scheduleAlarmManager, because PendingIntents are matched by intent and
        // request code, not by object identity.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);


        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pIntent);
    }


    public static void enablePeriodicChecks(Context context)
    {
        enableBootReceiver(context);
        scheduleAlarmManager(context);
    }

    public static void disablePeriodicChecks(Context context)
    {
        disableBootReceiver(context);
        cancelAlarmManager(context);
    }

    public static void postNotification(Context context, @Nullable Question question)
    {
        SharedPreferences sharedPrefs =  context.getSharedPreferences("com.prirator.app.whatuthink.prefs", Context.MODE_PRIVATE);

        // commit writes synchronously, so the timestamp is stored before the notification appears
        // and AlarmReceiver's 6-hour check sees it.
        sharedPrefs.edit().putLong("last_notification", System.currentTimeMillis()).commit();


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        // A null question, e.g. when no stored question could be parsed, gives generic text and
        // opens PlayActivity instead.
        boolean isQuestionAvailable = question != null;

        if(isQuestionAvailable)
        {
            mBuilder.setContentTitle("Dispute It!");
            mBuilder.setContentText(question.getText());
            mBuilder.setTicker(question.getText());
        }else
        {
            mBuilder.setContentTitle("Dispute It!");
            mBuilder.setContentText("There are some new questions. Dispute it!");
            mBuilder.setTicker("New questions are available. Dispute it!");
        }

        mBuilder.setSmallIcon(R.drawable.play_50);
        mBuilder.setNumber(1);

        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);


        Intent resultIntent;


        if(isQuestionAvailable)
        {
            resultIntent = new Intent(context, ShowQuestionActivity.class);
            // ShowQuestionActivity reads these extras by key, so the names must match there.
            resultIntent.putExtra("questionId", question.getId());
            resultIntent.putExtra("showbackbutton", false);
            resultIntent.putExtra("gotoplay", true);
        }else{
            resultIntent = new Intent(context, PlayActivity.class);
        }


        // The stack builder object will contain an artificial back stack for the started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(PlayActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing pending
        // intent, so a tap opens the latest question and not an earlier one.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        mNotificationManager.notify(1, mBuilder.build());

    }

}
