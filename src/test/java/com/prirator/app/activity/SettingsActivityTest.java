/*
 * Checks the settings screen's two boxes against stored preferences. The boxes start from the
 * values in prefs(), and each tap writes its preference back. The notifications box also schedules
 * or cancels a half-day repeating alarm aimed at AlarmReceiver, and enables or disables
 * BootReceiver. The play-mode value is then followed into PlayActivity after SettingsStore is made
 * to reload from prefs. Preferences must be committed before launch, since the boxes are expected
 * to show them right after the screen opens.
 */
package com.prirator.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;

import com.prirator.app.AppTestBase;
import com.prirator.app.SettingsStore;
import com.prirator.app.notifications.AlarmReceiver;
import com.prirator.app.notifications.BootReceiver;
import com.prirator.app.prirator.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Asks the shadow AlarmManager afresh on each call, so the list reflects every tap made before
     * it; an empty list means no alarm is pending.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Gives COMPONENT_ENABLED_STATE_DEFAULT until some code sets the receiver's state, which is
     * how the defaults case tells that showing the screen changed nothing.
     */
    private int bootReceiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class));
    }

    @Test
    public void boxesFollowTheStoreAndDriveChecksAndPlay() throws Exception {
        // Play mode on and notifications off, committed synchronously so the launched screen sees
        // them: the boxes must read ticked and unticked, and no alarm may exist yet.
        prefs().edit().putBoolean("setting_play_mode", true).putBoolean("setting_enable_notifications", false).commit();
        SettingsActivity settings = launch(SettingsActivity.class);
        CheckBox auto = settings.findViewById(R.id.check_play_mode);
        CheckBox notify = settings.findViewById(R.id.check_enable_notifications);
        assertTrue(auto.isChecked());
        assertFalse(notify.isChecked());
        assertTrue(alarms().isEmpty());

        // Ticking notifications schedules one alarm of elapsed-realtime type, repeating every
        // INTERVAL_HALF_DAY, whose PendingIntent targets AlarmReceiver. It also enables
        // BootReceiver, so a boot can schedule the alarm again.
        tap(notify);
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        // Unticking reverses all three effects: the alarm is gone, BootReceiver is disabled rather
        // than put back to default, and the stored value is false, where the fallback true would
        // show if nothing had been written.
        tap(notify);
        assertTrue(alarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        assertFalse(prefs().getBoolean("setting_enable_notifications", true));

        // Unticking play mode stores false; the true fallback again proves that a real write
        // happened.
        tap(auto);
        assertFalse(prefs().getBoolean("setting_play_mode", true));

        // A new process reads the stored setting: after an answer Play stays on the answered page.
        setStatic(SettingsStore.class, "initialized", false);
        // Sets up this device's profile and a second user "b" with two questions, so Play has one
        // question to show and one to move on to.
        saveProfile(52.52, 13.40);
        user("b", 48.86, 2.35);
        ask("b", "Tea or coffee?", "Tea", "Coffee");
        ask("b", "Cats or dogs?", "Cats", "Dogs");
        ViewPager pager = launch(PlayActivity.class).findViewById(R.id.pager_question);
        // The Skip label appears only once a question page is shown, so this waits for loading to
        // end.
        waitFor("a question", () -> visibleTexts(pager).contains("Skip"));
        // An immediate tap falls inside the reading delay: it brings the warning toast and adds no
        // page, so the count stays at 1.
        tap(pager.findViewById(R.id.button_1));
        settle();
        assertEquals("Read the question and the answers more carefully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager.getAdapter().getCount());
        // Ten seconds of main-looper time pass the delay, so the second tap is taken as the
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        tap(pager.findViewById(R.id.button_1));
        // The answer makes the adapter hold two pages; with play mode off, the pager must stay on
        // page 0 instead of moving to the new one.
        waitFor("the answer", () -> pager.getAdapter().getCount() == 2);
        settle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void settingsDefaultToOnAndPersist() throws Exception {
        // Nothing stored: both boxes are ticked, and showing them switches nothing on.
        SettingsActivity settings = launch(SettingsActivity.class);
        // With no stored value, both boxes read ticked.
        assertTrue(((CheckBox) settings.findViewById(R.id.check_play_mode)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.check_enable_notifications)).isChecked());
        // Ticked boxes alone set no alarm and leave BootReceiver in its default state: only a tap
        // applies the setting.
        assertTrue(alarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, bootReceiverState());

        // The setter must write through to prefs. After initialized is cleared, initialize rereads
        // prefs and yields false for play mode, while notifications, never written, still default
        // to true.
        SettingsStore.setPlayAutoTransition(false);
        setStatic(SettingsStore.class, "initialized", false);
        SettingsStore.initialize(prefs());
        assertFalse(SettingsStore.getPlayAutoTransition());
        assertTrue(SettingsStore.getEnableNotifications());
    }
}
