/*
 * Shows the user's answered, asked and liked questions in three swipeable tabs. The activity first
 * loads the profile through its parent class. onProfileLoaded then either sends the user to
 * ProfileActivity when no profile arrived, or installs a pager adapter that builds all three tab
 * fragments up front. Each fragment keeps its own growing question list and requests the next page
 * from the API client on view creation, on retry, and whenever its scroll listener sees the end of
 * the list coming near. A loading flag drops requests made while one is running, and a stored UI
 * mode, reapplied on resume, chooses which of four overlaid layouts is visible.
 */
package com.prirator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prirator.app.LoadingArrayList;
import com.prirator.app.QuestionsAdapter;
import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.WhatUThinkApiClient.MyQuestionsType;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Question;

import java.io.Serializable;
import java.util.List;

public class MyQuestionsActivity extends ProfileEnabledActivity implements Serializable
{

    /**
     * Number of questions requested per page; the comment and reply counts below are sent with
     * every request.
     */
    public static final int GetQuestionCount = 20;
    public static final int GetCommentCount = 3;
    public static final int GetReplyCount = 2;
    private static final String TAG = "my_questions_activity";


    /**
     * Created only after a profile has loaded, so it stays null when none arrives.
     */
    AppSectionsPagerAdapter mAppSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myquestions);
        createLeftMenu();
        // Setup continues in onProfileLoaded, which the parent class calls back.
        loadProfile();
    }

    @Override
    protected void onProfileLoaded() {
        Log.i(TAG, "onProfileLoaded");

        // profile is set by the parent class. Without one the tabs are never built, and the
        // profile screen is opened instead.
        if (profile == null) {
            Log.w(TAG, "api error: profile is not loaded");
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        }
        else {
            mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager(), this);
            ViewPager mViewPager = (ViewPager) findViewById(R.id.my_questions);
            mViewPager.setAdapter(mAppSectionsPagerAdapter);
        }
    }

    public static class QuestionListOnScrollListener implements AbsListView.OnScrollListener, Serializable {

        /**
         * Number of rows left before the end of the list at which the next page is requested.
         */
        private static final int ItemThreshold = 3;
        LoadingArrayList<Question> questionsList;
        QuestionListFragment context;

        QuestionListOnScrollListener(LoadingArrayList<Question> questionsList, QuestionListFragment context) {
            this.questionsList = questionsList;
            this.context = context;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        /**
         * Example: with 20 rows loaded, the first visible at 14 and 4 visible, 14+4+3 = 21 is at
         * least 20, so a page is requested if the server reports more than 20. onScroll fires
         * repeatedly, and the fragment's loading flag drops the repeats while a request is
         * running. These pages load without showProgress, so the current layout stays as it is.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Load the next page when nearing the end of the list
            if(totalItemCount <= firstVisibleItem + visibleItemCount + ItemThreshold) {
                // Stops requesting once the list holds as many questions as the server count.
                if(totalItemCount < questionsList.getCountOnServer()) {
                    context.getQuestions(GetQuestionCount, false);
                }
            }
        }

    }

    /**
     * One tab of the pager; its type comes from the QUESTIONS_TYPE argument that the pager adapter
     * sets.
     */
    public static class QuestionListFragment extends Fragment implements Serializable {

        public static final String CONTEXT = "context";
        public static final String QUESTIONS_TYPE = "questions_type";

        QuestionsAdapter questionsAdapter;
        /**
         * Lives as long as the fragment instance, so the loaded questions survive when the pager
         * destroys this tab's view and creates it again.
         */
        private final LoadingArrayList<Question> questionsList = new LoadingArrayList<Question>();
        /**
         * Guards getQuestions so that each fragment has at most one request in flight.
         */
        boolean loading = false;
        MyQuestionsActivity context;
        /**
         * The last mode passed to switchUI; onResume reapplies it.
         */
        UIMode mode;
        MyQuestionsType type;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            final View view = inflater.inflate(R.layout.view_question_list, container, false);
            ListView questionsView = (ListView)view.findViewById(R.id.list);

            // The type is read first, because the adapter's date column, the view id and every
            // request depend on it.
            type = (MyQuestionsType)getArguments().getSerializable(QUESTIONS_TYPE);
            context = (MyQuestionsActivity)getActivity();

            questionsAdapter = new QuestionsAdapter(
                context,
                questionsList,
                myQuestionType2DateToShow(type),
                R.layout.view_question_list_item);

            // The root view takes the type's value as its id, so getQuestions(int, boolean) and
            // onResume can find this tab's view through the activity.
            view.setId(type.getValue());
            questionsView.setAdapter(questionsAdapter);
            questionsView.setOnScrollListener(new QuestionListOnScrollListener(questionsList, this));

            // Fetches only when the list is empty; a recreated view reuses the questions already
            // loaded.
            if(questionsList.size() == 0) {
                getQuestions(view, GetQuestionCount, true);
            }

            TextView errorText = (TextView)view.findViewById(R.id.text_error_description);
            // The error text and retry handler are set again each time the view is created.
            errorText.setText("Cannot load questions. Mother of God! How hard can it be.");

            Button button_error_retry = (Button)view.findViewById(R.id.button_error_retry);
            button_error_retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A retry shows the progress layout again and requests from the current list
                    // size.
                    getQuestions(view, GetQuestionCount, true);
                }
            });


            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Finds this tab's view by the type id and restores the last mode on it; a view that
            // cannot be found is skipped.
            View view = context.findViewById(type.getValue());
            if(view != null) {
                switchUI(view, mode);
            }
        }

        /**
         * Maps the tab type to the date QuestionsAdapter shows; any type not matched falls back to
         * the asked date.
         */
        private Question.WhichDate myQuestionType2DateToShow(MyQuestionsType type) {
            Question.WhichDate date = null;
            switch (type) {
                case asked:
                    date = Question.WhichDate.Asked;
                    break;
                case answered:
                    date = Question.WhichDate.Answered;
                    break;
                case liked:
                    date = Question.WhichDate.Liked;
                    break;
                default:
                    date = Question.WhichDate.Asked;
                    break;
            }
            return date;
        }

        enum UIMode {
            UI_MODE_ERROR,
            UI_MODE_PROGRESS,
            UI_MODE_EMPTY,
            UI_MODE_SHOW,
        }

        /**
         * Hides all four layouts and then shows the one for the mode, so a mode that matches none
         * leaves all four hidden.
         */
        private void switchUI(View view, UIMode mode) {
            this.mode = mode;
            View layoutError = view.findViewById(R.id.layout_error);
            View layoutProgress = view.findViewById(R.id.layout_progress);
            View layoutQuestions = view.findViewById(R.id.layout_my_question);
            View layoutNoQuestions = view.findViewById(R.id.layout_no_questions);
            layoutError.setVisibility(View.INVISIBLE);
            layoutProgress.setVisibility(View.INVISIBLE);
            layoutQuestions.setVisibility(View.INVISIBLE);
            layoutNoQuestions.setVisibility(View.INVISIBLE);

            if(mode == UIMode.UI_MODE_PROGRESS) {
                layoutProgress.setVisibility(View.VISIBLE);
            }
            else if(mode == UIMode.UI_MODE_SHOW) {
                layoutQuestions.setVisibility(View.VISIBLE);
            }
            else if(mode == UIMode.UI_MODE_EMPTY) {
                layoutNoQuestions.setVisibility(View.VISIBLE);
            }
            else if(mode == UIMode.UI_MODE_ERROR) {
                layoutError.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Used by the scroll listener; the view is found by the id assigned in onCreateView.
         */
        protected void getQuestions(int getQuestionCount, boolean showProgress) {
            View view = context.findViewById(type.getValue());
            getQuestions(view, getQuestionCount, showProgress);
        }

        protected void getQuestions(final View requestView, int getQuestionCount, final boolean showProgress) {
            // A call made while a request is running is dropped, not queued.
            if(loading) return;
            loading = true;

            if(showProgress) {
                switchUI(requestView, UIMode.UI_MODE_PROGRESS);
            }

            final String TAG = "activity_my_questions";
            Log.e(TAG, "type: "+ type + " progress: "+showProgress);
            // The requested range runs from the current list size to that size plus the page size;
            // with 20 loaded and a page of 20 it asks for 20 to 40.
            context.apiClient.getMyQuestions(new WhatUThinkApiClient.OnApiTaskComplete<LoadingArrayList<Question>>() {
                @Override
                public void run(LoadingArrayList<Question> result, Exception reason) {
                    // The tab's view may have been made again while this request ran.
                    View view = getView() != null ? getView() : requestView;
                    // On success the server total is updated even for an empty page; only a
                    // non-empty page is appended and refreshes the adapter.
                    if(reason == null) {
                        questionsList.setCountOnServer(result.getCountOnServer());

                        boolean hasQuestions = result.size() > 0;
                        if(hasQuestions) {
                            questionsList.addAll(result);
                            questionsAdapter.notifyDataSetChanged();
                        }

                        // Only requests started with showProgress change the layout, so an empty
                        // first result shows the no-questions layout.
                        if(showProgress) {
                            switchUI(
                                view,
                                (hasQuestions) ? UIMode.UI_MODE_SHOW : UIMode.UI_MODE_EMPTY
                            );
                        }
                    }
                    else {
                        Log.e(TAG, "error getting questions: "+reason);
                        // When a scroll-triggered page fails, the error is only logged and the
                        // list stays visible.
                        if(showProgress) {
                            switchUI(view, UIMode.UI_MODE_ERROR);
                        }
                    }
                    // Cleared after both outcomes, so the next scroll or retry can send a request
                    // again.
                    loading = false;
                }
            }, context.deviceId, questionsList.size(), questionsList.size() + getQuestionCount, GetCommentCount, GetReplyCount, type);
        }
    }

    /**
     * Builds all three tab fragments in its constructor and returns those same instances from
     * getItem.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter implements Serializable {
        List<Fragment> fragmentList = new LoadingArrayList<>();
        MyQuestionsActivity context = null;

        public AppSectionsPagerAdapter(FragmentManager fm, MyQuestionsActivity context) {
            super(fm);
            this.context = context;

            // getCount fixes the tab count at 3, so positions 0 to 2 become Answered, Asked and
            // Liked.
            for(int i = 0; i < getCount(); ++i) {
                fragmentList.add(createFragment(i));
            }
        }

        private Fragment createFragment(int position) {
            Fragment fragment = new QuestionListFragment();
            Bundle args = new Bundle();

            switch (position) {
                case 0: //Answered
                    args.putSerializable(QuestionListFragment.QUESTIONS_TYPE, MyQuestionsType.answered);
                    break;
                case 1: //Asked
                    args.putSerializable(QuestionListFragment.QUESTIONS_TYPE, MyQuestionsType.asked);
                    break;
                case 2: //Liked
                    args.putSerializable(QuestionListFragment.QUESTIONS_TYPE, MyQuestionsType.liked);
                    break;
                default:
                    Log.e("MyQuestions", "wrong tab number");
            }
            fragment.setArguments(args);
            return  fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment built in the constructor rather than creating a new one.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles follow the same order as createFragment; any other position gets an empty
            // title.
            String res = "";
            switch (position) {
                case 0: //Answered
                    res = "Answered";
                    break;
                case 1: //Asked
                    res = "Asked";
                    break;
                case 2: //Liked
                    res = "Liked";
                    break;
                default:
                    Log.e("MyQuestions", "wrong tab number");
            }
            return res;
        }
    }
}
