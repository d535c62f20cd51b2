package com.prirator.app.activity;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.common.Utilities;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Profile;

/**
 * Provides a common view interface to the rest of the activities when a user profile is involved
 */
public abstract class ProfileEnabledActivity extends MainActivity
{
    private static final String TAG = "profile_ena_activity";

    /**
     * Keys for the last quotas saved by updateAskQuota and updateAnswerQuota. onResume prefers
     * these stored values over what the server returned.
     */
    protected static final String PREF_ASK_QUOTA = "ask_quota";
    protected static final String PREF_ANSWER_QUOTA = "answer_quota";

    /**
     * -1 means the quota is not known yet, and updateUI shows "--" in its place.
     */
    protected static final int ASK_QUOTA_NOT_LOADED = -1;
    protected static final int ANSWER_QUOTA_NOT_LOADED = -1;


    /**
     * This is static, so all activities of this class share it. The score animation runs only when
     * the score differs from the last value animated on any of these screens, not again on every
     * screen.
     */
    private static int animatedScore = 0;

    protected Profile profile;
    protected int askQuota = ASK_QUOTA_NOT_LOADED, answerQuota = ANSWER_QUOTA_NOT_LOADED;

    protected LinearLayout menuScore = null;
    protected LinearLayout menuAskQuota = null;
    protected LinearLayout menuAnswerQuota = null;

    /**
     * onProfileLoaded fires only when both flags are true. Each load path sets its own flag and
     * then calls tryCallback, so the two loads may finish in either order.
     */
    private boolean mProfileLoaded = false;
    private boolean mUserUpdatesLoaded = false;

    public Profile getProfile() {
        return profile;
    }

    protected abstract void onProfileLoaded();

    /**
     * Reads the profile from prefs, starts ProfileActivity when it is missing, and fetches the
     * quotas from the server.
     */
    protected void loadProfile() {
        loadProfile(true, true, true);
    }

    /**
     * With tryLoadFromServer false, a missing profile is accepted and onProfileLoaded gets a null
     * profile. With loadUserUpdates false, no quota request is made.
     */
    protected void loadProfile(boolean tryLoadFromServer, boolean tryInitProfile, boolean loadUserUpdates) {
        profile = Utilities.loadProfileFromSharedPrefs(sharedPrefs, deviceId);

        if (profile == null && tryLoadFromServer) {   /* profile not found */
            Intent i = new Intent(this, ProfileActivity.class);
            i.putExtra("tryinit", tryInitProfile);
            i.putExtra("callbyactivity", true);
            // Request code 1 must match the check in onActivityResult, which then reloads the
            // profile and sets mProfileLoaded.
            startActivityForResult(i, 1); /* notify the activity by a constant number regarding the profile activity */
        } else {
            mProfileLoaded = true;  /* profile activity changes this field, but if we don't create it, we pass it here */
        }

        if (loadUserUpdates) {
            loadUserUpdatesFromServer();
        } else {
            // With no request pending, only this call can fire the callback now. If
            // ProfileActivity is still open, onActivityResult makes the call later.
            mUserUpdatesLoaded = true;

            tryCallback();
        }
    }

    /**
     * Only refreshes the field. It never starts ProfileActivity and never triggers
     * onProfileLoaded.
     */
    protected void reloadProfile() {
        Log.i(TAG, "reloading profile...");

        profile = Utilities.loadProfileFromSharedPrefs(sharedPrefs, deviceId);

        if (profile == null) {
            Log.w(TAG, "profile not in shared prefs!");
        }
    }

    private void tryCallback() {
        if (mUserUpdatesLoaded && mProfileLoaded)
            onProfileLoaded();
    }

    protected void loadUserUpdatesFromServer() {
        apiClient.getUserUpdates(new WhatUThinkApiClient.OnApiTaskComplete<Pair<Integer, Integer>>() {
            @Override
            public void run(Pair<Integer, Integer> quotas, Exception e) {
                if (e != null) {
                    Log.w(TAG, e);
                    /* proceed with the activity whether or not the call was successful */
                } else {
                    // In the pair, first is the answer quota and second is the ask quota.
                    answerQuota = quotas.first;
                    askQuota = quotas.second;
                    // The menu may already exist, so it shows the new values now.
                    updateUI();
                }

                // This is set even on error, so a failed request still lets onProfileLoaded run.
                // The quotas then keep their previous values, which is NOT_LOADED unless they were
                // set earlier.
                mUserUpdatesLoaded = true;

                tryCallback();
            }
        }, deviceId);
    }

    /* This method is related to the profile activity.
     * We call this method to save the profile information retrieved from the profile activity in the current activity (the one who called the profile activity!)
     * For this, we also retrieve the activity status from the profile activity, and implicitely pass it.
     * In the meantime we save profile data and status in profile and mProfileLoaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "activity result for request code: " + requestCode + " result: " + resultCode);

        if (requestCode == 1) {
            // Any result code, including a cancel, counts as finished. The profile read back may
            // then be null, and onProfileLoaded must handle that.
            if (resultCode != RESULT_OK)
                Log.w(TAG, "profile activity returned with unexpected status: " + resultCode);

            profile = Utilities.loadProfileFromSharedPrefs(sharedPrefs, deviceId);
            mProfileLoaded = true;

            tryCallback();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The three buttons share one layout and differ only in id, icon, text colour and click
        // target.
        menuScore = (LinearLayout) getLayoutInflater().inflate(R.layout.view_menu_button, null);
        menuScore.setId(R.id.menu_score);
        ((ImageView) menuScore.findViewById(R.id.icon)).setBackgroundResource(R.drawable.score_24);
        TextView textMenuScore = (TextView) menuScore.findViewById(R.id.text);
        textMenuScore.setTextColor(getResources().getColor(R.color.menu_score_text));
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "")
                .setActionView(menuScore)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        menuAskQuota = (LinearLayout) getLayoutInflater().inflate(R.layout.view_menu_button, null);
        menuAskQuota.setId(R.id.menu_ask_energy);
        ((ImageView) menuAskQuota.findViewById(R.id.icon)).setBackgroundResource(R.drawable.energy_cyan_24);
        TextView textMenuAskQuota = (TextView) menuAskQuota.findViewById(R.id.text);
        textMenuAskQuota.setTextColor(getResources().getColor(R.color.menu_ask_text));
        menuAskQuota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the ask screen only while ask quota is left and only from other screens,
                // so tapping here does not stack a second copy.
                if (askQuota > 0 && !(ProfileEnabledActivity.this instanceof NewQuestionActivity )) {
                    Intent i = new Intent(ProfileEnabledActivity.this, NewQuestionActivity.class);
                    startActivity(i);
                }
            }
        });

        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "")
                .setActionView(menuAskQuota)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        menuAnswerQuota = (LinearLayout) getLayoutInflater().inflate(R.layout.view_menu_button, null);
        menuAnswerQuota.setId(R.id.menu_answer_energy);
        ((ImageView) menuAnswerQuota.findViewById(R.id.icon)).setBackgroundResource(R.drawable.energy_green_24);
        TextView textMenuAnswer = (TextView) menuAnswerQuota.findViewById(R.id.text);
        textMenuAnswer.setTextColor(getResources().getColor(R.color.menu_answer_text));
        menuAnswerQuota.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (answerQuota > 0 && !(ProfileEnabledActivity.this instanceof PlayActivity )) {
                    Intent i = new Intent(ProfileEnabledActivity.this, PlayActivity.class);
                    startActivity(i);
                }
            }
        });

        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "")
                .setActionView(menuAnswerQuota)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // updateUI does nothing until the menu exists, so values loaded before this point are
        // shown now.
        updateUI();

        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // updateScore and the quota setters on other screens write to prefs, so the values are
        // read again each time this screen comes back.
        reloadProfile();

        /* Get data regarding how many questions I can ask and answer
             * from the same user that called this activity.
             * If they were saved in local storage, we prefer those
             * to the ones that were retrieved from the server.
             * We assume that from local storage we always get the last
             * updated data.
         */
        askQuota = sharedPrefs.getInt(PREF_ASK_QUOTA, askQuota);
        answerQuota = sharedPrefs.getInt(PREF_ANSWER_QUOTA, answerQuota);

        updateUI();
    }


    /**
     * Stores the score in the profile JSON so that reloadProfile on any screen sees it. With no
     * profile or user, only the menu is refreshed.
     */
    protected void updateScore(int score) {
        if (profile != null && profile.getUser() != null) {
            profile.getUser().setScore(score);
            sharedPrefs.edit().putString("profilejson", profile.toJson()).commit();
        }

        updateUI();
    }

    protected void updateAskQuota(int askQuota) {
        this.askQuota = askQuota;

        // commit() writes synchronously, so the next screen to resume reads the new value in
        // onResume.
        sharedPrefs.edit().putInt(PREF_ASK_QUOTA, askQuota).commit();

        updateUI();
    }

    protected void updateAnswerQuota(int answerQuota) {
        this.answerQuota = answerQuota;

        sharedPrefs.edit().putInt(PREF_ANSWER_QUOTA, answerQuota).commit();

        updateUI();
    }

    private void setMenuText(LinearLayout menuItem, String newText) {
        TextView menuText = (TextView) menuItem.findViewById(R.id.text);
        menuText.setText(newText);
    }

    private void updateUI() {
        // The menu views are created in onCreateOptionsMenu, so until then there is nothing to
        // update.
        if (menu == null)
            return;

        /* score */
        if (profile == null || profile.getUser() == null)
            setMenuText(menuScore, "--");
        else {
            setMenuText(menuScore, "" + profile.getUser().getScore());
            // Only positive scores animate.
            if (profile.getUser().getScore() > 0)
                animateScore();
        }

        /* ask quota */
        setMenuText(menuAskQuota, (askQuota != ASK_QUOTA_NOT_LOADED ? ("" + askQuota) : "--"));

        /* answer quota */
        setMenuText(menuAnswerQuota, (answerQuota != ANSWER_QUOTA_NOT_LOADED ? ("" + answerQuota) : "--"));
    }

    private void animateScore() {
        // Each new score value animates once. For example, a change from 10 to 12 animates, but
        // resuming with the score still at 12 does not.
        if (profile.getUser().getScore() == 0 || profile.getUser().getScore() == animatedScore)
            return;

        animatedScore = profile.getUser().getScore();

        Log.i(TAG, "animating button...");

        AnimatorSet growShrinkAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.grow_shrink);
        growShrinkAnimation.setTarget(menuScore);
        growShrinkAnimation.start();
    }
}
