/*
 * Shows a paged ranking of users as a global and a national list, switched by a country toggle,
 * with a row under each for the signed-in user's own rank. The progress layout shows from onCreate
 * until the profile arrives; onProfileLoaded then reads the country, wires the switch, list views
 * and retry button, and starts the first fetch of both lists. getUsers appends each page to its
 * list and updates the rank row, guarded by a per-list loading flag, and the scroll listener calls
 * it again to fetch later pages.
 */
package com.prirator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirator.app.LoadingArrayList;
import com.prirator.app.UsersAdapter;
import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.common.Utilities;
import com.prirator.app.prirator.R;
import com.prirator.app.model.User;

import java.util.TreeSet;

public class TopUsersActivity extends ProfileEnabledActivity {
    private final static String TAG = "top_users_activity";
    /**
     * Page size: each request covers positions from the list's size up to that size plus 20.
     */
    public final static int GetUserCount = 20;

    enum UIMode {
        UI_MODE_ERROR,
        UI_MODE_PROGRESS,
        UI_MODE_SHOW
    }

    private String country;
    private final LoadingArrayList<User> globalList = new LoadingArrayList<User>();
    private final LoadingArrayList<User> nationalList = new LoadingArrayList<User>();
    /**
     * Holds true while the global list is loading and false while the national one is; a value's
     * presence blocks a second request for that list.
     */
    private TreeSet<Boolean> loading = new TreeSet<Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topusers);
        createLeftMenu();

        // Progress stays up until onProfileLoaded starts the fetches, which then switch the layout
        // again.
        switchUI(UIMode.UI_MODE_PROGRESS);
        loadProfile();
    }

    @Override
    protected void onProfileLoaded() {
        Log.i(TAG, "onProfileLoaded");
        // With no profile there is no country or own user to show, so the user is sent to
        // ProfileActivity instead.
        if (profile == null)
        {
            Log.w(TAG, "api error: profile is not loaded");
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        }
        else {
            country = profile.getUser().getCountry();

            setupSwitch();

            // Only the switch listener shows the national rank row again, and only when the switch
            // is checked.
            findViewById(R.id.user_national_rank).setVisibility(View.GONE);

            setupUsersListView(R.id.top_global_list, globalList, true);
            setupUsersListView(R.id.top_national_list, nationalList, false);

            TextView text_error = (TextView)findViewById(R.id.text_error_description);
            text_error.setText("Cannot load users. Mother of God! How hard can it be.");
            text_error.setVisibility(View.VISIBLE);
            Button button_error_retry = (Button)findViewById(R.id.button_error_retry);
            button_error_retry.setVisibility(View.VISIBLE);
            // Retry reloads both lists with progress shown; a list still loading is skipped by its
            // flag.
            button_error_retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getUsers((UsersAdapter)((ListView) findViewById(R.id.top_global_list)).getAdapter(),
                            globalList, true, GetUserCount, true);
                    getUsers((UsersAdapter)((ListView) findViewById(R.id.top_national_list)).getAdapter(),
                            nationalList, false, GetUserCount, true);
                }
            });

            maybeShowHelp(R.id.country_switch, getString(R.string.help_title_national_global_switch), getString(R.string.help_text_national_global_switch));
        }
    }

    private void setupSwitch() {
        // Show flag
        ImageView imageFlag;

        imageFlag = (ImageView)findViewById(R.id.global_flag);
        Utilities.fillFlagBitmap(imageFlag, "global");

        imageFlag = (ImageView)findViewById(R.id.country_flag);
        Utilities.fillFlagBitmap(imageFlag, country);

        SwitchCompat countrySwitch = (SwitchCompat)findViewById(R.id.country_switch);
        countrySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                findViewById(R.id.top_global_list).setVisibility(checked ? View.GONE : View.VISIBLE);
                findViewById(R.id.user_global_rank).setVisibility(checked ? View.GONE : View.VISIBLE);
                findViewById(R.id.top_national_list).setVisibility(checked ? View.VISIBLE : View.GONE);
                findViewById(R.id.user_national_rank).setVisibility(!checked ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void setupUsersListView(int listViewId,
                                   LoadingArrayList<User> usersList, boolean isGlobal) {
        ListView usersListView = (ListView) findViewById(listViewId);
        // Clearing first starts the list from position 0 rather than appending after rows already
        // there.
        usersList.clear();
        UsersAdapter adapter = new UsersAdapter(this, usersList);
        usersListView.setAdapter(adapter);
        usersListView.setOnScrollListener(new TopUsersListOnScrollListener(usersList, isGlobal, usersListView, this));
        getUsers((UsersAdapter)usersListView.getAdapter(), usersList, isGlobal, GetUserCount, true);
    }

    /**
     * Hides all three layouts, then shows the one for mode; both lists share this single set, so
     * the last load to finish decides what shows.
     */
    private void switchUI(TopUsersActivity.UIMode mode){
        RelativeLayout layoutError = (RelativeLayout)findViewById(R.id.layout_error);
        LinearLayout layoutProgress = (LinearLayout)findViewById(R.id.layout_progress);
        LinearLayout layoutUsers = (LinearLayout)findViewById(R.id.layout_top_users);

        layoutError.setVisibility(View.INVISIBLE);
        layoutProgress.setVisibility(View.INVISIBLE);
        layoutUsers.setVisibility(View.INVISIBLE);

        if (mode == TopUsersActivity.UIMode.UI_MODE_PROGRESS) {
            layoutProgress.setVisibility(View.VISIBLE);
        }
        else if (mode == TopUsersActivity.UIMode.UI_MODE_SHOW) {
            layoutUsers.setVisibility(View.VISIBLE);
        }
        else if (mode == TopUsersActivity.UIMode.UI_MODE_ERROR) {
            layoutError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the signed-in user's rank row for the given list from the profile, and a rank of 0 or
     * less hides it. For long ranks the text shrinks: 100 gives size 21 - (2 - 1) * 4 = 17, 1000
     * gives 13, and 10000 or more gives 9; below 100 the size is left as it is.
     */
    protected void updateUserRank(int rank, boolean isGlobal){
        View userRankView = findViewById(isGlobal ? R.id.user_global_rank : R.id.user_national_rank);
        Log.e("updateUserRank ", "" + rank);
        if (rank <= 0){
            userRankView.setVisibility(View.GONE);
        }
        else{

            Utilities.fillAvatarBitmap((ImageView) userRankView.findViewById(R.id.image_profile), profile.getUser().getId());

            Utilities.fillFlagBitmap((ImageView)userRankView.findViewById(R.id.flag), profile.getUser().getCountry());

            ((TextView)userRankView.findViewById(R.id.username)).setText(profile.getUser().getName());
            ((TextView)userRankView.findViewById(R.id.score)).setText(profile.getUser().getFormattedScore());

            userRankView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TopUsersActivity.this, UserInfoActivity.class);
                    intent.putExtra("userId", profile.getUser().getId());
                    startActivity(intent);
                }
            });

            // shrink the text for long rank numbers
            if (rank >= 100) {
                ((TextView) userRankView.findViewById(R.id.index)).setTextSize(Math.max(9, 21 - ((int)Math.log10(rank) - 1) * 4));
            }
            ((TextView)userRankView.findViewById(R.id.index)).setText((rank) + ".");
        }
    }

    /**
     * Requests positions from the list size up to that size plus getUserCount, for the string
     * global or the user's country; the reply pairs the page with the user's rank in that list.
     */
    protected void getUsers(UsersAdapter adapter, LoadingArrayList<User> usersList,
                            boolean isGlobal, int getUserCount, boolean showProgress) {
        // Skips while this list has a request running; the callback removes the flag after success
        // or error.
        if (!loading.contains(isGlobal)) {
            loading.add(isGlobal);

            if (showProgress)
            {
                switchUI(TopUsersActivity.UIMode.UI_MODE_PROGRESS);
            }

            String countryOrGlobal = isGlobal ? "global" : country;
            apiClient.getTopUsers(new WhatUThinkApiClient.OnApiTaskComplete<Pair<LoadingArrayList<User>,Integer> >() {
                @Override
                public void run(Pair<LoadingArrayList<User>,Integer> result, Exception exception) {
                    if (exception == null) {
                        // The server total is kept even for an empty page, so the scroll listener
                        // knows when to stop.
                        usersList.setCountOnServer(result.first.getCountOnServer());
                        if (result.first.size() > 0) {
                            usersList.addAll(result.first);
                            adapter.notifyDataSetChanged();
                            // The rank row is only refreshed when the page has rows.
                            updateUserRank(result.second, isGlobal);
                        }
                        if (showProgress){
                            switchUI(TopUsersActivity.UIMode.UI_MODE_SHOW);
                        }
                    }
                    else {
                            Log.e("activity_top_users", "error getting users: " + exception);
                            // Scroll loads that fail keep the current rows on screen.
                            if (showProgress){
                                switchUI(TopUsersActivity.UIMode.UI_MODE_ERROR);
                            }
                    }
                    loading.remove(isGlobal);
                }
            }, deviceId, usersList.size(), usersList.size() + getUserCount,
                    countryOrGlobal);
        }
    }
}
