package com.prirator.app;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * This class encapsulates all application's settings. It includes booleans only, but can be
 * extended for other types of settings. It has the initialize() method which must be executed
 * before using the class.
 *
 * Settings are get/set like this:
 *
 * boolean post = getPlayAutoTransition();
 * setPlayAutoTransition(true);
 */

public class SettingsStore {

    // Setting constants.
    public static final String SETTING_PLAY_AUTO_TRANSITION = "setting_play_mode";
    public static final String SETTING_ENABLE_NOTIFICATIONS = "setting_enable_notifications";

    /**
     * Mirrors the stored preferences. Getters read only this map and throw NullPointerException
     * before initialize().
     */
    private static Map<String, Object> sSettingsMap;
    private static SharedPreferences sharedPrefs;
    private static boolean initialized = false;

    public static boolean getPlayAutoTransition() {
        // The cast always finds a value after initialize(), which puts both keys.
        return (Boolean) sSettingsMap.get(SETTING_PLAY_AUTO_TRANSITION);
    }

    public static void setPlayAutoTransition(boolean newValue) {
        sSettingsMap.put(SETTING_PLAY_AUTO_TRANSITION, newValue);
        // The map changes at once, while apply() writes to preferences asynchronously.
        sharedPrefs.edit().putBoolean(SETTING_PLAY_AUTO_TRANSITION, newValue).apply();
    }

    public static boolean getEnableNotifications() {
        return (Boolean) sSettingsMap.get(SETTING_ENABLE_NOTIFICATIONS);
    }

    public static void setEnableNotifications(boolean newValue) {
        sSettingsMap.put(SETTING_ENABLE_NOTIFICATIONS, newValue);
        sharedPrefs.edit().putBoolean(SETTING_ENABLE_NOTIFICATIONS, newValue).apply();
    }

    // Initialize the setting map with the setting values from shared settings.
    public static void initialize(SharedPreferences prefs) {

        // Runs once; later calls with other prefs are ignored.
        if (!initialized) {

            // Stored for the setters, which write back through it.
            sharedPrefs = prefs;

            // Initialize settings map.
            sSettingsMap = new HashMap<>();

            // Set default settings values.
            sSettingsMap.put(SETTING_PLAY_AUTO_TRANSITION, sharedPrefs.getBoolean(
                    SETTING_PLAY_AUTO_TRANSITION, true));
            // Both settings default to true when nothing is stored yet.
            sSettingsMap.put(SETTING_ENABLE_NOTIFICATIONS, sharedPrefs.getBoolean(
                    SETTING_ENABLE_NOTIFICATIONS, true));

            initialized = true;
        }
    }
}
