/*
 * Exercises AlarmReceiver by broadcasting to it directly and reading Robolectric's shadow
 * NotificationManager. stamps() first writes the last_use and last_notification times into prefs.
 * With the last use 3 hours ago and the last notification 7 hours ago, a notification with id 1 is
 * posted. A use 1 hour ago or a notification 5 hours ago posts nothing, and so does an unreachable
 * server. A saved Play question becomes the notification text and opens ShowQuestionActivity;
 * without one, the generic text opens PlayActivity. The last case checks that an enabled
 * BootReceiver schedules the alarm again on boot.
 */
package com.prirator.app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.prirator.app.AppTestBase;
import com.prirator.app.activity.PlayActivity;
import com.prirator.app.activity.ShowQuestionActivity;
import com.prirator.app.model.Question;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AlarmReceiverTest extends AppTestBase {

    /**
     * One hour in milliseconds, the unit that stamps() works in.
     */
    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Both times are set against the same now, so (3, 7) means 3 hours since the last use and 7
     * since the last notification.
     */
    private static void stamps(long useHoursAgo, long notificationHoursAgo) {
        long now = System.currentTimeMillis();
        prefs().edit().putLong("last_use", now - useHoursAgo * HOUR)
                .putLong("last_notification", now - notificationHoursAgo * HOUR).commit();
    }

    /**
     * Sends the alarm's broadcast straight to AlarmReceiver, waits for exactly one notification,
     * then reads it under id 1, the id the receiver is expected to use.
     */
    private Notification alarm() throws InterruptedException {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        waitFor("a notification", () -> shadowOf(notifications).size() == 1);
        return shadowOf(notifications).getNotification(1);
    }

    /**
     * settle lets any server round trip finish before the check that nothing was posted.
     */
    private void alarmPostsNothing() throws InterruptedException {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        settle();
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Fires the notification's content PendingIntent and returns the activity intent that
     * Robolectric recorded as started.
     */
    private Intent tapped(Notification notification) throws Exception {
        notification.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void alarmPostsASavedQuestionThatOpensIt() throws Exception {
        saveProfile(52.52, 13.40);
        user("b", 48.86, 2.35);
        // Both questions are saved under play_questions as the JSON the app's Question model
        // writes. The set has no order, so texts maps each id to its text, letting the check work
        // for whichever question the receiver picks.
        Map<Integer, String> texts = new HashMap<>();
        Set<String> saved = new HashSet<>();
        for (String text : new String[] {"Tea or coffee?", "Cats or dogs?"}) {
            int id = ask("b", text, "One", "Other");
            texts.put(id, text);
            saved.add(Question.parseJSONAsSingleQuestion(call("showquestion", "deviceId", DEVICE,
                    "questionId", "" + id, "commentCount", "0", "commentReplyCount", "0")).toJSON());
        }
        prefs().edit().putStringSet("play_questions", saved).commit();
        stamps(3, 7);

        Notification notification = alarm();
        Intent open = tapped(notification);
        assertEquals(ShowQuestionActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("gotoplay", false));
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals(texts.get(open.getIntExtra("questionId", 0)), text);
        View screen = launch(ShowQuestionActivity.class, open).getWindow().getDecorView();
        waitFor("the question on its screen", () -> visibleTexts(screen).contains(text));
        // Posting also refreshes last_notification to the current time.
        assertTrue(System.currentTimeMillis() - prefs().getLong("last_notification", 0) < HOUR);
    }

    @Test
    public void recentUseOrNotificationPostsNothing() throws Exception {
        saveProfile(52.52, 13.40);
        stamps(1, 7);
        alarmPostsNothing();
        stamps(3, 5);
        alarmPostsNothing();
    }

    @Test
    public void unreachableServerPostsNothing() throws Exception {
        saveProfile(52.52, 13.40);
        stopServer();
        alarmPostsNothing();
    }

    @Test
    public void twentyAnswerEnergyOrMorePostsTheGenericText() throws Exception {
        saveProfile(52.52, 13.40);
        // Four questions per asker: asker0 asks 0-3, asker1 asks 4-7 and asker2 asks 8-10. This
        // device answers the first ten, ids 1 to 10, which leaves question 11 open.
        for (int i = 0; i < 11; i++) {
            String asker = "asker" + i / 4;
            user(asker, 48.86, 2.35);
            int id = ask(asker, "Question " + i + "?", "Yes", "No");
            if (i < 10)
                answer(DEVICE, id, 0);
        }
        Notification notification = alarm();
        assertEquals("There are some new questions. Dispute it!",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The generic text leads to PlayActivity rather than to a single question.
        assertEquals(PlayActivity.class.getName(), tapped(notification).getComponent().getClassName());

        // Clears the posted notification so the next count starts from zero.
        notifications.cancelAll();
        // Answering the last open question leaves none for this device.
        answer(DEVICE, 11, 0);
        // The earlier post refreshed last_notification, so the times are set back to 3 and 7 hours
        // to keep them from blocking the post; nothing is posted all the same.
        stamps(3, 7);
        alarmPostsNothing();
    }

    @Test
    public void bootSchedulesTheAlarmAgain() {
        // As the settings box leaves it when checks are on.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // The boot broadcast is implicit; idling the main looper lets the enabled receiver run
        // before the next scheduled alarm is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }
}
