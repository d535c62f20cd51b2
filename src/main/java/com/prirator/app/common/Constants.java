/*
 * Holds compile-time constants shared across the app: the shared-preferences file name and its
 * keys, length limits for choice and question text, activity request codes, a test flag and a test
 * device id.
 */
package com.prirator.app.common;

public class Constants {

    public static final String PREFS_NAME = "com.prirator.app.whatuthink.prefs";
    public static final String PREF_FIRST_TIME_RUN = "first_time_run";
    public static final String PREF_RATE_NEVER = "rate_never";
    public static final String PREF_TUTORIAL_DONE = "tutorial_done";
    public static final String PREF_PLAY_QUESTIONS = "play_questions";
    public static final String PREF_RATE_LAST_SHOWN_TIMESTAMP = "rate_last_shown";
    public static final String PREF_LAST_NOTIFICATION_TIMESTAMP = "last_notification";
    public static final String PREF_FIRST_RUN_TIMESTAMP = "first_run_timestamp";
    public static final String PREF_APP_RUNS = "app_runs";
    public static final String PREF_LAST_USE_TIMESTAMP = "last_use";
    public static final int MAX_CHOICE_LENGTH = 50;
    public static final int MAX_QUESTION_LENGTH = 120;
    /**
     * Each request code tells apart the result of a different started activity, so the two values
     * must stay distinct.
     */
    public static final int REQUEST_CODE_RUN_INTRO = 1;
    public static final int REQUEST_CODE_RUN_TUTORIAL = 2;
    /**
     * As a static final compile-time constant, its value is inlined into the classes that read it,
     * so changing it means recompiling those classes too.
     */
    public static final boolean TEST_MODE = false;

    public static final String TEST_DEVICE_ID = "test_id_14";
    public static final int API_USER_STATE_TUTORIAL_DONE = 1;
}
