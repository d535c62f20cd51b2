/*
 * Runs the question-answering screen as a pager whose last page holds the question to answer,
 * while page 0 shows the one just answered. Questions wait in an ordered set. They are fetched
 * from the API in batches, saved to shared preferences as JSON on stop and restored on start. The
 * page fragments report back through the observer callbacks. Those callbacks move the answered
 * question to page 0, apply the new score and quota, and call showNextQuestionIfQuotaNotOver to
 * fill the last page. Loading starts once both onStart and the profile load have happened, from
 * whichever comes second.
 */
package com.prirator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.prirator.app.LoadingArrayList;
import com.prirator.app.SettingsStore;
import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.prirator.R;
import com.prirator.app.fragment.PlayQuestionFragment;
import com.prirator.app.fragment.QuestionViewFragment;
import com.prirator.app.model.LocalQuestion;
import com.prirator.app.model.Question;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayActivity extends ProfileEnabledActivity implements PlayQuestionFragment.Observer {

    private static final String TAG = "play_activity";
    public static final String EXTRA_PARAM_FROM_TUTORIAL = "tutorial";
    /**
     * Sizes passed to apiClient.getQuestions on every fetch, in the order question count, comment
     * count, reply count.
     */
    public static final int GetQuestionCount = 10;
    public static final int GetReplyCount = 2;
    public static final int GetCommentCount = 3;
    /**
     * Queue of unanswered questions; its head is what showNextQuestion displays, and it stays here
     * until answered or skipped, so onStop saves it too.
     */
    private Set<Question> questionSet;
    /**
     * Static, so every instance in the process shares this count of answered or skipped server
     * questions; it gates the rate prompt at 5 and the extra help at 3, and local questions never
     * add to it.
     */
    private static int questionsPassed = 0;
    private ViewPager pagerQuestion;
    /**
     * Set when a question must be displayed as soon as the pending fetch returns; quotaOver,
     * noMoreQuestions and a successful display clear it.
     */
    private boolean showQuestionsWhenLoaded;
    /**
     * True while a getQuestions request is in flight; blocks a second request and makes onResume
     * leave display to the fetch callback.
     */
    private boolean isLoadingQuestions;
    private boolean isWaitingForRate = false;

    /**
     * While true the adapter exposes one page, so page 0 is the question to answer;
     * firstQuestionAnswered clears it.
     */
    private boolean isFirstQuestion = true;
    private boolean helpShownForCurrentQuestion = false;
    private ShowcaseView mLastShowCaseView;
    private boolean showTutorialHelp = false;

    /**
     * Shared first step of every answer callback; afterwards the caller fills the last page with
     * the next question.
     */
    private void onQuestionAnsweredCommon(PlayQuestionFragment pqvf) {

        helpShownForCurrentQuestion = false;
        // Must run before page 0 is reused: on the first answer pqvf is page 0 itself, and this
        // detaches its observer and adds page 1.
        if (isFirstQuestion) {
            firstQuestionAnswered();
        }

        Question prevQuestion = pqvf.getQuestion();
        getQuestionViewFragment(0).getQuestionViewFragment()
                .setOptions(prevQuestion instanceof LocalQuestion ?
                        QuestionViewFragment.QuestionViewOptions.ENABLE_ONLY_ANSWERS :
                        QuestionViewFragment.QuestionViewOptions.DISABLE_ONLY_SKIP);
        getQuestionViewFragment(0).getQuestionViewFragment().setQuestion(prevQuestion);

        // Jumps without animation to page 0 so the answered question's result is on screen;
        // showNextQuestion moves on to the last page only under auto transition.
        pagerQuestion.setCurrentItem(0, false);

        // Without auto transition the user must swipe on, so the swipe-right hint is offered and
        // its outcome recorded for this question.
        if (!SettingsStore.getPlayAutoTransition()) {
            helpShownForCurrentQuestion = showSwipeRightHelp();
        }
    }

    /**
     * A local question is neither removed from questionSet nor counted in questionsPassed. On
     * First the next question is not shown here; onResume shows it later if the profile is loaded
     * and no fetch is pending. Other choices do nothing further.
     */
    @Override
    public void onLocalQuestionAnswered(PlayQuestionFragment pqvf) {
        Log.d(TAG, "local question skipped.");
        onQuestionAnsweredCommon(pqvf);

        switch (pqvf.getQuestion().getUserChoice()) {
            case First:
                isWaitingForRate = true;
                break;
            case Skipped:
            case Second:
                showNextQuestionIfQuotaNotOver();
        }
    }

    @Override
    public void onQuestionSkipped(PlayQuestionFragment pqvf) {
        Log.d(TAG, "question skipped.");
        onQuestionAnsweredCommon(pqvf);
        // Removal must come before showNextQuestionIfQuotaNotOver takes the set's head, otherwise
        // the same question would be shown again.
        questionSet.remove(pqvf.getQuestion());
        ++questionsPassed;
        showNextQuestionIfQuotaNotOver();
    }

    @Override
    public void onQuestionAnswered(PlayQuestionFragment pqvf, int newScore, int answerQuota) {
        Log.d(TAG, "question answered.");
        onQuestionAnsweredCommon(pqvf);
        questionSet.remove(pqvf.getQuestion());
        ++questionsPassed;
        // Score and quota are applied before the quota check, so a quota reaching 0 with this
        // answer leads straight to the quota-over screen.
        updateScore(newScore);
        updateAnswerQuota(answerQuota);
        showNextQuestionIfQuotaNotOver();
    }

    /**
     * Turns page 0 into the history page: the no-op observer stops it reporting answers, and
     * notifyDataSetChanged lets the pager see getCount become 2. The two hints then point the
     * pages toward each other.
     */
    private void firstQuestionAnswered() {
        isFirstQuestion = false;
        getQuestionViewFragment(0).setObserver(PlayQuestionFragment.NOPObserver);
        getQuestionViewFragment(0).getQuestionViewFragment()
                .setOptions(QuestionViewFragment.QuestionViewOptions.DISABLE_ONLY_SKIP);
        pagerQuestion.getAdapter().notifyDataSetChanged();
        getQuestionViewFragment(0).setHintVisibility(PlayQuestionFragment.Side.RIGHT, View.VISIBLE);
        getQuestionViewFragment(1).setHintVisibility(PlayQuestionFragment.Side.LEFT, View.VISIBLE);
    }

    private void loadQuestionsFromSharedPrefs() {
        Set<String> questionsJson= sharedPrefs.getStringSet("play_questions", null);
        if (questionsJson != null) {
            // The key is removed before parsing, so entries that fail to parse are dropped for
            // good, and a later call finds nothing until onStop writes again.
            sharedPrefs.edit().remove("play_questions").commit();

            Log.i(TAG, "questions found in shared prefs..." + questionsJson);
            for (String qJson : questionsJson) {
                try {
                    JSONObject jObject = new JSONObject(qJson);
                    Question q = Question.parseJSONAsSingleQuestion(jObject);
                    questionSet.add(q);
                } catch (JSONException e) {
                    Log.w(TAG, "cannot parse string as questions json: " + e.getMessage());
                }
            }
        }
    }

    /**
     * A fetch starts when at most one question is queued, e.g. a single restored question triggers
     * a prefetch. It also starts when the quota was never loaded, because the fetch result carries
     * the quota.
     */
    private void onStartAndProfile() {

        Log.i(TAG, "profile loaded and started, loading questions from shared prefs...");
        loadQuestionsFromSharedPrefs();

        if (questionSet.size() <= 1 || answerQuota == ANSWER_QUOTA_NOT_LOADED) {
            loadMoreQuestionsFromServer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i(TAG, "on start...");

        // Without a profile yet, onProfileLoaded makes this call instead.
        if (profile != null) {
            onStartAndProfile();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "on resume... loaded questions: " + questionSet.size());

        if (isWaitingForRate) {

            isWaitingForRate = false;
        }

        if (profile != null) {
            // With a fetch pending, display is left to its callback; otherwise the last page is
            // filled now, from the queue or by starting a fetch.
            if (isLoadingQuestions) {
                showQuestionsWhenLoaded = true;
            } else {
                showNextQuestionIfQuotaNotOver();
            }
        } else {
            // The profile comes later; the questions it fetches are shown once they are in.
            showQuestionsWhenLoaded = true;
        }
    }

    /**
     * Saves the queue as a set of JSON strings and empties questionSet, so the next onStart
     * rebuilds it from preferences without doubling entries. Questions that fail to serialize are
     * lost.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Log.i(TAG, "on stop...");

        HashSet<String> questions = new HashSet<>();

        if (!questionSet.isEmpty()) {

            for (Question q : questionSet) {
                try {
                    questions.add(q.toJSON());
                } catch (JSONException e) {
                    Log.w(TAG, "unable to json question: " + e.getMessage());
                }
            }
        }

        questionSet.clear();

        // With nothing to save the key is left alone; loadQuestionsFromSharedPrefs already removed
        // it on start.
        if (questions.size() > 0) {
            Log.i(TAG, "un answered questions saved to shared prefs: " + questions);
            sharedPrefs.edit().putStringSet("play_questions", questions).commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate called");

        final Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_PARAM_FROM_TUTORIAL)) {
            // Stays false unless the extra is present.
            showTutorialHelp = intent.getBooleanExtra(EXTRA_PARAM_FROM_TUTORIAL, false);
        }

        setContentView(R.layout.activity_play);

        pagerQuestion = (ViewPager) findViewById(R.id.pager_question);
        // The adapter creates or reuses both page fragments at once, although getCount exposes
        // only page 0 until the first answer.
        pagerQuestion.setAdapter(new PlayQuestionPagerAdapter(getSupportFragmentManager()));
        pagerQuestion.getAdapter().notifyDataSetChanged();
        pagerQuestion.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 1 is the current question. At most one help is offered here: swipe-left
                // help first under auto transition, then, if none was shown, feature help for
                // server questions.
                if (position == 1) {

                    getQuestionViewFragment(0).setSwipeVisibility(PlayQuestionFragment.Side.RIGHT, View.INVISIBLE);

                    if (!helpShownForCurrentQuestion && SettingsStore.getPlayAutoTransition()) {
                        helpShownForCurrentQuestion = showSwipeLeftHelp();
                    }

                    if (!helpShownForCurrentQuestion && !(getQuestionViewFragment(1).getQuestion() instanceof LocalQuestion)) {
                        helpShownForCurrentQuestion = showHelp();
                    }

                } else if (position == 0 && pagerQuestion.getAdapter().getCount() > 1) {
                    // The count check keeps this from running before page 1 is part of the pager.
                    getQuestionViewFragment(1).setSwipeVisibility(PlayQuestionFragment.Side.LEFT, View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A TreeSet keeps questions in order and drops any that compare equal to a queued one, so
        // overlapping batches do not queue duplicates.
        questionSet = new TreeSet<>();

        createLeftMenu();

        loadProfile();
    }

    @Override
    protected void onProfileLoaded() {

        // While profile stays null no questions are loaded; the user is sent to ProfileActivity
        // instead.
        if (profile == null) {
            Log.w(TAG, "api error: profile is not loaded");

            Intent i = new Intent(this, ProfileActivity.class);
            startActivity(i);
        } else {
            Log.i(TAG, "profile loaded... answer quota: " + answerQuota);

            // If onStart has not run yet, onStart itself will call onStartAndProfile.
            if (isStarted) {
                onStartAndProfile();
            }
        }
    }

    /**
     * Timestamps are in seconds. The rate question needs no opt-out, at least 3 app runs, over
     * 172800 s (2 days) since the last prompt, over 432000 s (5 days) since the first run, and 5
     * passed questions in this process. A missing timestamp reads as 0, so its window counts as
     * elapsed.
     */
    private boolean shouldShowRateQuestion() {
        boolean neverRate = sharedPrefs.getBoolean("rate_never", false);
        final long firstRunTimestamp = sharedPrefs.getLong("first_run_timestamp", 0);
        final long lastRateRequestTimestamp = sharedPrefs.getLong("rate_last_shown", 0);
        final long numAppRuns = sharedPrefs.getInt("app_runs", 0);
        Log.i(TAG, "should show rate: "
                + " never rate: " + neverRate
                + " first timestamp: " + firstRunTimestamp
                + " last rate timestamp: " + lastRateRequestTimestamp
                + " app runs: " + numAppRuns);
        return !neverRate
                && (numAppRuns >= 3)
                && ((System.currentTimeMillis() / 1000) - lastRateRequestTimestamp) > (60 * 60 * 24 * 2)
                && ((System.currentTimeMillis() / 1000) - firstRunTimestamp) > (60 * 60 * 24 * 5)
                && (questionsPassed >= 5);
    }

    protected void showNextQuestionIfQuotaNotOver() {

        // Any quota of 0 or below shows the quota-over screen on the last page instead of a
        // question.
        if (answerQuota > 0) {
            showNextQuestion();
        } else {
            quotaOver();

            if (SettingsStore.getPlayAutoTransition()) {
                pagerQuestion.setCurrentItem(pagerQuestion.getAdapter().getCount() - 1, true);
            }
        }
    }

    /**
     * The last page is the one to answer: page 0 before the first answer, page 1 afterwards.
     */
    private PlayQuestionFragment getCurrentQuestionViewFragment() {

        Log.i(TAG, "question view fragments: " + pagerQuestion.getChildCount());

        return getQuestionViewFragment(pagerQuestion.getAdapter().getCount() - 1);
    }

    private PlayQuestionFragment getQuestionViewFragment(int index) {

        // Reads the adapter's own list by page index (0 or 1), which holds the pager's fragments.
        return (PlayQuestionFragment) ((PlayQuestionPagerAdapter) pagerQuestion.getAdapter()).getItem(index);
    }

    /**
     * Holds both fragments in its own list from construction, so getQuestionViewFragment(1) works
     * even while getCount hides page 1.
     */
    class PlayQuestionPagerAdapter extends FragmentPagerAdapter implements Serializable {

        List<Fragment> fragmentList = new LoadingArrayList<>();

        public PlayQuestionPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentList.add(createPlayQuestionFragment(0));
            fragmentList.add(createPlayQuestionFragment(1));
        }

        private Fragment createPlayQuestionFragment(int position) {
            // After a restore the pager shows the fragment that the fragment manager kept for this
            // page, so that one is used.
            PlayQuestionFragment fragment = (PlayQuestionFragment) getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager_question + ":" + position);
            if (fragment == null)
                fragment = new PlayQuestionFragment();
            Bundle args = new Bundle();
            // Both pages report to this activity until firstQuestionAnswered gives page 0 the
            // no-op observer.
            switch (position) {
                case 0:
                    args.putSerializable("question_view_fragment_options",
                            QuestionViewFragment.QuestionViewOptions.ENABLE_ALL);
                    fragment.setObserver(PlayActivity.this);
                    break;
                case 1:
                    args.putSerializable("question_view_fragment_options",
                            QuestionViewFragment.QuestionViewOptions.DISABLE_ONLY_STATS);
                    fragment.setObserver(PlayActivity.this);
                    break;
                // Unreached for pages 0 and 1; any other position gets empty arguments and no
                // observer here.
                default:
                    Log.e(TAG, "wrong tab number");
                    break;
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {

            return fragmentList.get(position);
        }

        @Override
        public int getCount() {

            // The pager only notices the change from 1 to 2 after notifyDataSetChanged.
            return isFirstQuestion ? 1 : 2;
        }
    }

    /**
     * Fills the last page in priority order: the rate question, then the queue's head, else a
     * progress screen while a fetch runs. The tutorial-finished help is forced only on the first
     * call after arriving from the tutorial.
     */
    private void showNextQuestion() {

        QuestionViewFragment curQuestionView = getCurrentQuestionViewFragment().getQuestionViewFragment();

        if (showTutorialHelp) {
            forceShowHelp(menuScore,
                    getResources().getString(R.string.help_title_tutorial_done),
                    getResources().getString(R.string.help_text_tutorial_done));

            showTutorialHelp = false;
        }

        if (shouldShowRateQuestion()) {
            Log.i(TAG, "showing rate question");
            curQuestionView.setOptions(QuestionViewFragment.QuestionViewOptions.ENABLE_ONLY_ANSWERS_AND_SKIP);
            curQuestionView.setQuestion(getRateQuestion());
            // Storing seconds restarts shouldShowRateQuestion's 2-day window from now.
            sharedPrefs.edit().putLong("rate_last_shown",
                    System.currentTimeMillis() / 1000).apply();

            getCurrentQuestionViewFragment().switchUI(PlayQuestionFragment.UIMode.UI_MODE_QUESTION);
        }
        else if (!questionSet.isEmpty()) {
            curQuestionView.setOptions(QuestionViewFragment.QuestionViewOptions.DISABLE_ONLY_STATS);
            // The head is shown but not removed; it leaves the set only when answered or skipped.
            curQuestionView.setQuestion(questionSet.iterator().next());
            // Prefetches while the last queued question is on screen, so a new batch can arrive
            // before it is answered.
            if (questionSet.size() == 1) {
                loadMoreQuestionsFromServer();
            }

            getCurrentQuestionViewFragment().switchUI(PlayQuestionFragment.UIMode.UI_MODE_QUESTION);
        }
        else {
            getCurrentQuestionViewFragment().switchUI(PlayQuestionFragment.UIMode.UI_MODE_PROGRESS);
            // Makes the fetch callback call showNextQuestion once questions arrive.
            showQuestionsWhenLoaded = true;
            //questions should be loaded from apis
            loadMoreQuestionsFromServer();
        }

        if (SettingsStore.getPlayAutoTransition()) {
            pagerQuestion.setCurrentItem(pagerQuestion.getAdapter().getCount() - 1, true);
        }
    }

    /**
     * Only one getQuestions request runs at a time; calls made while one is pending are ignored.
     * The callback applies the returned quota first. It then shows the quota screen, reports that
     * no questions are left, or queues the batch and displays it if display was requested.
     */
    public void loadMoreQuestionsFromServer() {
        if (!isLoadingQuestions) {
            isLoadingQuestions = true;
            Log.i(TAG, "loading more questions from app apis...");
            apiClient.getQuestions(new WhatUThinkApiClient.OnApiTaskComplete<Pair<List<Question>, Integer>>() {
                @Override
                public void run(Pair<List<Question>, Integer> result, Exception error) {
                    // Cleared before handling the result so that showNextQuestion below may start
                    // another fetch.
                    isLoadingQuestions = false;

                    if (error != null) {
                        Log.w(TAG, "api error: " + error.getMessage());
                        getCurrentQuestionViewFragment().switchUI(PlayQuestionFragment
                                .UIMode.UI_MODE_ERROR);
                    } else {
                        List<Question> questions = result.first;
                        int answerQuota = result.second;

                        Log.i(TAG, "questions received from app: " + questions.size()
                                + " answerQuota: " + answerQuota);

                        updateAnswerQuota(answerQuota);

                        // With a quota of 0 the received questions are discarded, not queued.
                        if (answerQuota == 0) {

                            quotaOver();

                            if (SettingsStore.getPlayAutoTransition()) {
                                pagerQuestion.setCurrentItem(pagerQuestion.getAdapter().getCount() - 1, true);
                            }
                        }
                        else {

                            // An empty batch ends play only if a question was waiting to be shown;
                            // an empty background prefetch changes nothing.
                            if (questions.isEmpty()) {
                                if (showQuestionsWhenLoaded) {
                                    noMoreQuestions();
                                }
                            } else {
                                questionSet.addAll(questions);

                                if (showQuestionsWhenLoaded) {
                                    showQuestionsWhenLoaded = false;
                                    showNextQuestion();
                                }
                            }
                        }
                    }
                }
            }, deviceId, GetQuestionCount, GetCommentCount, GetReplyCount);
        }
    }

    private void startNewQuestionActivity() {

        final Intent intent = new Intent(this, NewQuestionActivity.class);

        startActivity(intent);
    }

    private void quotaOver() {

        // Cleared so a fetch still in flight cannot replace the quota screen with a question.
        showQuestionsWhenLoaded = false;
        getCurrentQuestionViewFragment().switchUI(PlayQuestionFragment.UIMode.UI_MODE_QUOTA_OVER);
    }

    private void noMoreQuestions() {

        showQuestionsWhenLoaded = false;
        startNewQuestionActivity();
        showToast("You have answered all the questions in the world! Why don't you ask a question instead?",
                Toast.LENGTH_LONG);
        getCurrentQuestionViewFragment().switchUI(PlayQuestionFragment.UIMode.UI_MODE_EMPTY);
    }

    /**
     * Returns whether the showcase is actually showing, which becomes helpShownForCurrentQuestion;
     * the swipe indicator on page 0 is revealed only in that case.
     */
    private boolean showSwipeRightHelp() {
        Log.i(TAG, "show swipe right help");
        mLastShowCaseView =
                maybeShowHelp(getQuestionViewFragment(0).getView().findViewById(R.id.image_swipe_right),
                        R.id.showcase_swipe_right,
                        getString(R.string.help_title_swipe_right), getString(R.string.help_text_swipe_right));

        boolean shown = mLastShowCaseView.isShowing();
        Log.i(TAG, "show swipe right: " + shown);
        if (shown) {
            getQuestionViewFragment(0).setSwipeVisibility(PlayQuestionFragment.Side.RIGHT, View.VISIBLE);
        }

        return shown;
    }

    /**
     * Mirror of showSwipeRightHelp for page 1's left swipe.
     */
    private boolean showSwipeLeftHelp() {

        Log.i(TAG, "show swipe left help");
        mLastShowCaseView = maybeShowHelp(getQuestionViewFragment(1).getView().findViewById(R.id.image_swipe_left),
                R.id.showcase_swipe_left,
                getString(R.string.help_title_swipe_left), getString(R.string.help_text_swipe_left));

        boolean shown = mLastShowCaseView.isShowing();
        Log.i(TAG, "show swipe left: " + shown);
        if (shown) {
            getQuestionViewFragment(1).setSwipeVisibility(PlayQuestionFragment.Side.LEFT, View.VISIBLE);
        }

        return shown;
    }

    /**
     * After 3 passed questions, tries the world map, ask-quota and answer-quota help in that order
     * and stops at the first that shows; otherwise returns false.
     */
    private boolean showHelp() {
        Log.i(TAG, "show help: " + questionsPassed);
        if (questionsPassed >= 3) {
            mLastShowCaseView = maybeShowHelp(getCurrentQuestionViewFragment()
                    .getView().findViewById(R.id.button_worldmap), R.id.button_worldmap,
                    getString(R.string.help_title_worldmap), getString(R.string.help_text_worldmap));

            if (mLastShowCaseView.isShowing()) {
                return true;
            }

            mLastShowCaseView = maybeShowHelp(menuAskQuota, R.id.menu_ask_energy,
                    getString(R.string.help_title_ask_energy), getString(R.string.help_text_ask_energy));

            if (mLastShowCaseView.isShowing()) {
                return true;
            }

            mLastShowCaseView = maybeShowHelp(menuAnswerQuota, R.id.menu_answer_energy,
                    getString(R.string.help_title_answer_energy), getString(R.string.help_text_answer_energy));

            if (mLastShowCaseView.isShowing()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onRetryClicked(PlayQuestionFragment pqvf) {
        // If a fetch is already pending, only the flag changes, and that fetch's callback shows
        // its result.
        showQuestionsWhenLoaded = true;
        loadMoreQuestionsFromServer();
    }

    @Override
    public void onNewQuestionClicked(PlayQuestionFragment pqvf) {
        startNewQuestionActivity();
    }
}
