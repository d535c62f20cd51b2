/*
 * Acts as the launch screen: it counts launches and sends the user on to the right screen. On the
 * first run it records a first-run timestamp in seconds and clears the first-run flag. A user who
 * has not done the tutorial is sent to TutorialActivity for a result, and everyone else goes to
 * PlayActivity in a fresh task. When the tutorial returns RESULT_OK, the server is first told that
 * the tutorial is done; only after it succeeds is the local tutorial_done flag set and routing run
 * again, this time to PlayActivity with the "tutorial" extra true. Failures and unexpected results
 * finish the activity. sharedPrefs, apiClient and deviceId are inherited from MainActivity.
 */
package com.prirator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;

import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.common.Constants;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Profile;

public class LoadingScreenActivity extends MainActivity {
    private static final String TAG = "loading_activity";
    /**
     * Becomes true only after the server confirms the tutorial state in this instance, and is
     * passed to PlayActivity as the "tutorial" extra.
     */
    private boolean mFinishedTutorial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loadingscreen);

        Log.i(TAG, "created!");
        // A recreated activity is no new run, and the screen it routed to is still open.
        if (savedInstanceState != null)
            return;

        // Increments once per launch.
        sharedPrefs.edit().putInt("app_runs", sharedPrefs.getInt("app_runs", 0) + 1).apply();

        // Only a launcher-style ACTION_MAIN start is routed; any other action closes the screen at
        // once.
        if (getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            Log.i(TAG, "main action");
            nextStep();
        } else {
            Log.w(TAG, "unexpected action: " + getIntent().getAction());
            finish();
        }
    }


    private void nextStep() {
        // The first branch clears first_time_run and calls this method again. Because apply()
        // updates the in-memory preferences right away, the second call reads false and goes on to
        // the tutorial or play branch, so there is at most one extra call.
        if (sharedPrefs.getBoolean("first_time_run", true) == true) {
            // The timestamp is stored in whole seconds since the epoch, not milliseconds.
            sharedPrefs.edit().putLong("first_run_timestamp", System.currentTimeMillis() / 1000L).apply();
            sharedPrefs.edit().putBoolean("first_time_run", false).apply();
            nextStep();
        } else if (sharedPrefs.getBoolean("tutorial_done", false) == false) {
            Log.w(TAG, "going to tutorial activity...");
            Intent intent = new Intent(this, TutorialActivity.class);
            // The result comes back in onActivityResult under REQUEST_CODE_RUN_TUTORIAL.
            startActivityForResult(intent, Constants.REQUEST_CODE_RUN_TUTORIAL);
        } else {
            Log.i(TAG, "going to play activity...");
            Intent intent = new Intent(this, PlayActivity.class);
            intent.putExtra("tutorial", mFinishedTutorial);
            // Clearing the task removes this loading screen, so going back from PlayActivity does
            // not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onrestart...");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onstart...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onstop...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onresume...");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onpause...");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything or calling MainActivity's version, so this
        // screen shows no menu items.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "activity result for request code: " + requestCode + " result: " + resultCode);
        switch(requestCode) {
            case Constants.REQUEST_CODE_RUN_INTRO:
                Log.i(TAG, "intro activity returned...");
                if (resultCode == RESULT_OK) {
                    // Clearing the flag makes the following nextStep skip the first-run branch and
                    // go straight to the tutorial or play routing.
                    sharedPrefs.edit().putBoolean("first_time_run", false).apply();
                    nextStep();
                } else {
                    Log.w(TAG, "intro activity returned with unexpected status: " + resultCode);
                    finish();
                }
                break;
            case Constants.REQUEST_CODE_RUN_TUTORIAL:
                Log.i(TAG, "tutorial activity returned...");
                if (resultCode == RESULT_OK) {
                    // The local flag is set only inside the success callback, so if the server
                    // call fails the activity finishes and the tutorial is shown again on the next
                    // launch.
                    this.apiClient.updateUserState(new WhatUThinkApiClient.OnApiTaskComplete<Pair<Integer, Profile.EnergyState>>() {
                        @Override
                        public void run(Pair<Integer, Profile.EnergyState> result, Exception exception) {
                            if (exception != null) {
                                Log.e(
                                        TAG, 
                                        "userstate cannot be updated on server.", 
                                        exception);
                                finish();
                            } else {
                                Log.i(
                                        TAG, 
                                        "userstate updated on server with tutorial done state.");
                                // Both the field and the preference are set before nextStep, so
                                // routing takes the play branch and passes the extra as true.
                                mFinishedTutorial = true;
                                sharedPrefs.edit().putBoolean("tutorial_done", true).apply();
                                nextStep();
                            }
                        }
                    }, deviceId, Constants.API_USER_STATE_TUTORIAL_DONE);
                } else {
                    Log.w(TAG, "tutorial activity returned with unexpected status: " + resultCode);
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
