/*
 * A settings screen with two checkboxes bound to SettingsStore: automatic transition in play mode,
 * and notifications. Each box starts from the stored value and writes back on every change. The
 * notifications box also turns periodic checks on or off through NotificationUtils.
 */
package com.prirator.app.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.prirator.app.SettingsStore;
import com.prirator.app.prirator.R;
import com.prirator.app.notifications.NotificationUtils;

public class SettingsActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        CheckBox cbPlayMode = (CheckBox)findViewById(R.id.check_play_mode);
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not trigger a write.
        cbPlayMode.setChecked(SettingsStore.getPlayAutoTransition());
        cbPlayMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SettingsStore.setPlayAutoTransition(isChecked);
            }
        });

        CheckBox cbNotifications = (CheckBox)findViewById(R.id.check_enable_notifications);
        cbNotifications.setChecked(SettingsStore.getEnableNotifications());
        cbNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The periodic checks are switched first, then the flag is saved, so the stored
                // value follows the scheduling change just made.
                if (isChecked) {
                    NotificationUtils.enablePeriodicChecks(getApplicationContext());
                } else {
                    NotificationUtils.disablePeriodicChecks(getApplicationContext());
                }

                SettingsStore.setEnableNotifications(isChecked);
            }
        });

        createLeftMenu();
    }
}
