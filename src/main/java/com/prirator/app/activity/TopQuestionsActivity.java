/*
 * Shows two pager tabs, overall and daily, each a fragment holding a global and a national
 * question list that load in pages from the API client. The activity loads the profile first, and
 * onProfileLoaded reads the user's country before it builds the pager adapter, which makes both
 * fragments at once. Each fragment sets the tab type's value as its root view's id, so later calls
 * such as scroll-listener loads and onResume can find that view again through the activity. Each
 * list has a loading flag that stops overlapping requests, and each fragment keeps one mode
 * recording which of its progress, error or list layouts is showing.
 */
package com.prirator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirator.app.LoadingArrayList;
import com.prirator.app.QuestionsAdapter;
import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.WhatUThinkApiClient.TopQuestionsType;
import com.prirator.app.common.Utilities;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Question;

import java.io.Serializable;
import java.util.List;

/**
 * Shows the overall and daily top-question tabs, each with a global and a national list. Each tab
 * fragment reaches this activity through getActivity().
 */
public class TopQuestionsActivity extends ProfileEnabledActivity implements Serializable {
    private final static String TAG = "top_questions_activity";
    /**
     * GetQuestionCount is the page size: each request asks for positions from the current list
     * size up to that size plus 20. The comment and reply counts are passed to the API unchanged
     * on every question request.
     */
    public final static int GetQuestionCount = 20, GetCommentCount = 3, GetReplyCount = 2;

    /**
     * Created in onProfileLoaded, so it stays null while the profile is loading or when it failed
     * to load.
     */
    AppSectionsPagerAdapter mAppSectionsPagerAdapter;

    /**
     * The user's country, sent as the region for national lists and used to pick the national
     * flag; set in onCreate when a profile is already present and again in onProfileLoaded.
     */
    private String country;

    /**
     * Pages one question list: as the user scrolls near the end, it asks its fragment for the next
     * GetQuestionCount questions without switching to the progress layout.
     */
    public static class TopQuestionListOnScrollListener implements AbsListView.OnScrollListener, Serializable {
        private static final int ItemThreshold = 3;
        LoadingArrayList<Question> questionsList;
        boolean isGlobal;
        ListView listView;
        TopQuestionsType type;
        TopQuestionListFragment context;

        TopQuestionListOnScrollListener(LoadingArrayList<Question> questionsList, TopQuestionsType type,
                                        boolean isGlobal, ListView listView, TopQuestionListFragment context) {
            this.questionsList = questionsList;
            this.isGlobal = isGlobal;
            this.listView = listView;
            this.type = type;
            this.context = context;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // load the next page when the end of the list comes close
            if (totalItemCount <= firstVisibleItem + visibleItemCount + ItemThreshold && totalItemCount < questionsList.getCountOnServer()) {
                // With 20 rows loaded, first visible 14 and 4 visible, 20 <= 14 + 4 + 3, so a
                // request runs if the server reports more than 20; onScroll fires repeatedly, and
                // the fragment's loading flag turns the repeats into no-ops until the reply
                // arrives.
                context.getQuestions((QuestionsAdapter) listView.getAdapter(),
                        questionsList, isGlobal, GetQuestionCount, false);
            }
        }
    }

    /**
     * One tab: loads and shows its two lists, toggled by the country switch, inside one view that
     * has a single set of error, progress and list layouts.
     */
    public static class TopQuestionListFragment extends Fragment implements Serializable {
        public static final String QUESTIONS_TYPE = "questions_type";
        public static final String CONTEXT = "context";

        /**
         * Read from the arguments bundle in onCreateView; its value also becomes the root view's
         * id.
         */
        TopQuestionsType type;
        TopQuestionsActivity context;
        enum UIMode {
            UI_MODE_ERROR,
            UI_MODE_PROGRESS,
            UI_MODE_SHOW
        }
        /**
         * The last mode passed to switchUI, shared by both lists; onResume reapplies it, and a
         * successful load will not replace an error already shown for the other list.
         */
        TopQuestionListFragment.UIMode mode;

        /**
         * Fields of the fragment rather than the view, so rows already fetched survive when the
         * view is rebuilt, and setupQuestionListView then skips the first fetch.
         */
        private final LoadingArrayList<Question> globalQuestionsList = new LoadingArrayList<Question>();
        private final LoadingArrayList<Question> nationalQuestionsList = new LoadingArrayList<Question>();
        /**
         * In-flight flags: index 1 for the global list and index 0 for the national one.
         */
        private boolean[] loading = new boolean[]{false, false};

        public TopQuestionListFragment() {}

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            final View v = inflater.inflate(R.layout.view_top_questions_list, container, false);

            type = (TopQuestionsType) getArguments().getSerializable(QUESTIONS_TYPE);
            context = (TopQuestionsActivity) getActivity();

            // Lets getQuestions and onResume find this view later through context.findViewById
            // without holding a reference to it.
            v.setId(type.getValue());

            // setupSwitch reads context.country for the national flag, so context must be assigned
            // above first.
            setupSwitch(v);

            // Each call may start a first fetch, which needs type and context already set.
            setupQuestionListView(v, R.id.global_list, globalQuestionsList, true);
            setupQuestionListView(v, R.id.national_list, nationalQuestionsList, false);

            TextView text_error = (TextView)v.findViewById(R.id.text_error_description);
            text_error.setText("Cannot load questions. Mother of God! How hard can it be.");
            Button button_error_retry = (Button)v.findViewById(R.id.button_error_retry);
            // Retry restarts both lists from their current size with the progress layout shown; a
            // list whose request is still running is skipped by its loading flag.
            button_error_retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    getQuestions(v, (QuestionsAdapter)((ListView)v.findViewById(R.id.global_list)).getAdapter(),
                            globalQuestionsList, true, GetQuestionCount, true);
                    getQuestions(v, (QuestionsAdapter)((ListView)v.findViewById(R.id.national_list)).getAdapter(),
                            nationalQuestionsList, false, GetQuestionCount, true);
                }
            });

            return v;
        }

        /**
         * Binds one list view to an adapter over the fragment's list and attaches the paging
         * scroll listener; only an empty list starts a first fetch, and that fetch shows the
         * progress layout.
         */
        private void setupQuestionListView(View questionsView, int listViewId,
                                          LoadingArrayList<Question> questionsList, boolean isGlobal) {
            ListView questionsListView = (ListView) questionsView.findViewById(listViewId);
            QuestionsAdapter adapter = new QuestionsAdapter(context, questionsList, R.layout.view_top_question_item);
            questionsListView.setAdapter(adapter);
            questionsListView.setOnScrollListener(new TopQuestionListOnScrollListener(questionsList, type, isGlobal, questionsListView, this));
            if (questionsList.size() == 0){
                getQuestions(questionsView, (QuestionsAdapter)questionsListView.getAdapter(),
                        questionsList, isGlobal, GetQuestionCount, true);
            }
        }

        /**
         * Used by the scroll listener, which holds no root view: it finds the tab's root by the id
         * set in onCreateView, so the lookup only succeeds while that view is attached to the
         * activity.
         */
        protected void getQuestions(QuestionsAdapter adapter,
                                    LoadingArrayList<Question> questionsList,
                                    boolean isGlobal, int getQuestionCount, boolean showProgress) {
            View view = context.findViewById(type.getValue());

            getQuestions(view, adapter, questionsList, isGlobal, getQuestionCount, showProgress);
        }

        /**
         * Requests positions from the list's current size to that size plus getQuestionCount, for
         * example 20 to 40 after one page, and appends the result; the region is the string global
         * for the global list, otherwise the user's country.
         */
        protected void getQuestions(final View view,
                                    final QuestionsAdapter adapter,
                                    final LoadingArrayList<Question> questionsList,
                                    final boolean isGlobal,
                                    int getQuestionCount, final boolean showProgress) {
            // Does nothing while this list already has a request running; the callback clears the
            // flag on both success and error, so a failed load can be retried.
            if (!loading[isGlobal ? 1 : 0]) {
                loading[isGlobal ? 1 : 0] = true;

                if (showProgress) {
                    switchUI(view, UIMode.UI_MODE_PROGRESS);
                }

                String countryOrGlobal = isGlobal ? "global" : context.country;

                Log.e("activity_top_questions", "type: " + type);

                context.apiClient.getTopQuestions(new WhatUThinkApiClient.OnApiTaskComplete<LoadingArrayList<Question>>() {
                    @Override
                    public void run(LoadingArrayList<Question> result, Exception exception) {
                        if (exception == null) {
                            // The server total is stored even for an empty page, and the scroll
                            // listener stops asking once the list reaches it.
                            questionsList.setCountOnServer(result.getCountOnServer());
                            if (result.size() > 0) {
                                questionsList.addAll(result);
                                adapter.notifyDataSetChanged();
                            }
                            // Only loads that showed the progress layout switch it back, and not
                            // over the other list's error. Paged scroll loads leave the list in place.
                            if (showProgress && mode != UIMode.UI_MODE_ERROR) {
                                switchUI(view, UIMode.UI_MODE_SHOW);
                            }
                        }
                        else {
                            Log.e("activity_top_questions", "error getting questions: " + exception);
                            // Scroll loads fail without changing the layout, so the rows already
                            // loaded stay on screen.
                            if (showProgress) {
                                switchUI(view, UIMode.UI_MODE_ERROR);
                            }
                        }
                        loading[isGlobal ? 1 : 0] = false;
                    }
                }, context.deviceId, questionsList.size(),  questionsList.size() + getQuestionCount,
                        GetCommentCount, GetReplyCount, type, countryOrGlobal);
            }
        }

        /**
         * The switch off shows the global list and on shows the national list; both lists keep
         * loading either way.
         */
        private void setupSwitch(final View questionsView) {
            View switchView = questionsView.findViewById(R.id.country_switch_view);
            fillFlags(switchView);
            SwitchCompat countrySwitch = (SwitchCompat)switchView.findViewById(R.id.country_switch);
            countrySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    questionsView.findViewById(R.id.global_list).setVisibility(checked ? View.GONE : View.VISIBLE);
                    questionsView.findViewById(R.id.national_list).setVisibility(!checked ? View.GONE : View.VISIBLE);
                }
            });
        }

        private void fillFlags(View switchView) {
            // Show flag
            ImageView imageFlag = (ImageView) switchView.findViewById(R.id.global_flag);
            // The same global string that getQuestions sends in place of a country also selects
            // the flag for the global side.
            Utilities.fillFlagBitmap(imageFlag, "global");

            // Show flag
            imageFlag = (ImageView) switchView.findViewById(R.id.country_flag);
            Utilities.fillFlagBitmap(imageFlag, context.country);

        }

        /**
         * Hides all three layouts, then shows the one for mode; a null mode leaves all three
         * hidden.
         */
        private void switchUI(View view, TopQuestionListFragment.UIMode mode){
            this.mode = mode;
            View layoutError = view.findViewById(R.id.layout_error);
            View layoutProgress = view.findViewById(R.id.layout_progress);
            View layoutQuestions = view.findViewById(R.id.layout_top_question);

            layoutError.setVisibility(View.INVISIBLE);
            layoutProgress.setVisibility(View.INVISIBLE);
            layoutQuestions.setVisibility(View.INVISIBLE);

            if (mode == TopQuestionListFragment.UIMode.UI_MODE_PROGRESS) {
                layoutProgress.setVisibility(View.VISIBLE);
            }
            else if (mode == TopQuestionListFragment.UIMode.UI_MODE_SHOW) {
                layoutQuestions.setVisibility(View.VISIBLE);
            }
            else if (mode == TopQuestionListFragment.UIMode.UI_MODE_ERROR) {
                layoutError.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // Null when the tab's view is not attached to the activity, in which case the stored
            // mode is left to be applied later.
            View view = context.findViewById(type.getValue());
            if (view != null){
                switchUI(view, mode);
            }
        }
    }

    /**
     * Makes both tab fragments up front in the constructor, and getItem hands back those same
     * instances.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter implements Serializable {
        TopQuestionsActivity context = null;
        List<Fragment> fragmentList = new LoadingArrayList<Fragment>();

        public AppSectionsPagerAdapter(FragmentManager fm, TopQuestionsActivity context) {
            super(fm);
            this.context = context;
            // getCount is a constant 2, so this creates the overall (0) and daily (1) fragments;
            // fragmentList is initialised before this body runs.
            for(int i = 0; i < getCount(); i++){
                fragmentList.add(createFragment(i));
            }
        }

        private Fragment createFragment(int position){
            Fragment fragment = new TopQuestionListFragment();
            Bundle args = new Bundle();

            switch (position) {
                case 0: {
                    args.putSerializable(TopQuestionListFragment.QUESTIONS_TYPE, TopQuestionsType.overall);
                    break;
                }
                case 1: {
                    args.putSerializable(TopQuestionListFragment.QUESTIONS_TYPE, TopQuestionsType.daily);
                    break;
                }
                // A position past 1 would leave the bundle without a type, but the constructor
                // only asks for positions 0 and 1.
                default: {
                    Log.e("TopQuestions", "wrong tab number");
                    break;
                }
            }

            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public Fragment getItem(int i) {
            return fragmentList.get(i);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Stays empty for any position other than 0 or 1.
            String tabName = "";
            switch (position) {
                case 0: {
                    tabName = "Top Questions";
                    break;
                }
                case 1: {
                    tabName = "Trending Questions";
                    break;
                }
                default: {
                    Log.e("MyQuestions", "wrong tab number");
                    break;
                }
            }
            return tabName;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topquestions);
        createLeftMenu();

        loadProfile();
        // Tabs that the fragment manager restored make their views in onStart, before that.
        if (profile != null)
            country = profile.getUser().getCountry();
    }

    @Override
    protected void onProfileLoaded() {
        Log.i(TAG, "onProfileLoaded");
        // Without a profile there is no country for the national lists, so the user is sent to
        // ProfileActivity and the pager is never set up.
        if (profile == null)
        {
            Log.w(TAG, "api error: profile is not loaded");
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        }
        else {

            country = profile.getUser().getCountry();

            // create the adapter that will return a fragment for each of the tabs
            mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager(), this);

            // set up ViewPager
            final ViewPager mViewPager = (ViewPager) findViewById(R.id.my_questions);
            // Setting the adapter lets the pager create the tab views, and their first fetches
            // read the country set above.
            mViewPager.setAdapter(mAppSectionsPagerAdapter);
        }
    }
}
