/*
 * Runs the tutorial as a fixed list of tutorial questions played in a two-page ViewPager of
 * PlayQuestionFragments. Each question is shown on the last page the adapter exposes. Once it is
 * answered correctly, the answered question is copied to page 0 in its passive view, and the next
 * one is loaded into page 1 and scrolled to, so the user moves forward one question at a time. The
 * first correct answer unlocks page 1, the answer-energy counter in the menu and the hints.
 * Arriving on page 1 triggers a delayed help overlay for some questions, and the activity finishes
 * with RESULT_OK after the last question.
 */
package com.prirator.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirator.app.LoadingArrayList;
import com.prirator.app.prirator.R;
import com.prirator.app.fragment.PlayQuestionFragment;
import com.prirator.app.fragment.QuestionViewFragment;
import com.prirator.app.model.Question;
import com.prirator.app.model.TutorialQuestion;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.io.Serializable;
import java.util.List;

public class TutorialActivity
	extends MainActivity
	implements PlayQuestionFragment.Observer {
    /**
     * Index of the question now on screen. It is -1 before any question is shown, because
     * showNextQuestion increments it before reading the list.
     */
    private int currentQuestionIndex = -1;
	/**
	 * Answer-energy counter shown in the menu. Each correct First or Second answer takes one and a
	 * correct skip takes none, so two answers and one skip leave 3.
	 */
	private int answerEnergy = 5;
	private static final String BUNDLE_QUESTION_INDEX = "question_index";
	private static final String BUNDLE_QUESTION_LIST = "question_list";
	private static final String TAG = "tutorial_activity";
	private ViewPager pagerQuestion;
	private TextView textAnswerEnergy;
	private List<TutorialQuestion> questionList;
	/**
	 * Menu action view showing the energy. It is inflated in onCreateOptionsMenu but added to the
	 * menu only after the first answer.
	 */
	private LinearLayout menuAnswerEnergy = null;
    /**
     * Overlay last opened by showHelp, kept so that the next answer can hide it.
     */
    private ShowcaseView mLastShowCaseView;
    /**
     * Created on the thread that builds the activity and used to delay showHelp.
     */
    final Handler handler = new Handler();
    /**
     * While true, the adapter exposes only page 0, so the current page is page 0. It is cleared
     * once, by firstQuestionAnswered.
     */
    private boolean isFirstQuestion = true;

    /**
     * Shared steps after a correct answer, run before the next question is loaded. On the first
     * answer it unlocks page 1 and adds the energy view to the menu field inherited from the
     * superclass. It then hides any open help overlay. It copies the answered question into page 0
     * with its passive options and jumps there without animation, so that showNextQuestion can
     * animate forward to page 1.
     */
    private void onQuestionAnsweredCommon(PlayQuestionFragment pqvf) {
        if (isFirstQuestion) {
            firstQuestionAnswered();
            menuAnswerEnergy.setVisibility(View.VISIBLE);
            menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "")
                    .setActionView(menuAnswerEnergy)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (mLastShowCaseView != null && mLastShowCaseView.isShowing()) {
            mLastShowCaseView.hide();
        }

        TutorialQuestion prevQuestion = (TutorialQuestion) pqvf.getQuestion();
        getQuestionViewFragment(0).getQuestionViewFragment().setOptions(
                prevQuestion.getPassiveViewOptions());
        getQuestionViewFragment(0).getQuestionViewFragment().setQuestion(prevQuestion);
        pagerQuestion.setCurrentItem(0, false);
    }

    @Override
    public void onLocalQuestionAnswered(PlayQuestionFragment pqvf) {
        Log.d(TAG, "local question answered." );
		switch (pqvf.getQuestion().getUserChoice()) {
            case First:
            case Second:
            case Skipped:
                TutorialQuestion tq = (TutorialQuestion)pqvf.getQuestion();
                if (tq.getAnsweredCorrectly()) {
                    // A correct skip does not cost energy.
                    if (tq.getUserChoice() == Question.Choice.First ||
                            tq.getUserChoice() == Question.Choice.Second) {
                        answerEnergy--;
                        textAnswerEnergy.setText("" + answerEnergy);
                    }

                    onQuestionAnsweredCommon(pqvf);
                    // For a list of n questions, a correct answer at index n - 1 ends the tutorial
                    // instead of loading index n.
                    if (currentQuestionIndex == questionList.size() - 1) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showNextQuestion();
                    }
                }
                break;
            case None:
                Log.w(TAG, "question answered with none!");
                break;
        }
	}

	/**
	 * The remaining observer callbacks are left empty, because the tutorial reacts only to
	 * onLocalQuestionAnswered.
	 */
	@Override
	public void onQuestionSkipped(PlayQuestionFragment pqvf) {
	}

    @Override
    public void onQuestionAnswered(PlayQuestionFragment pqvf, int newScore, int answerQuota) {}

    @Override
    public void onRetryClicked(PlayQuestionFragment pqvf) {}

    @Override
    public void onNewQuestionClicked(PlayQuestionFragment pqvf) {}

	/**
	 * Switches from the one-page setup to two pages. Page 0 gets the no-op observer, so answers on
	 * it are ignored, and it gets the DISABLE_ONLY_SKIP options because it now shows the previous
	 * question. notifyDataSetChanged makes the pager pick up getCount now returning 2, which also
	 * makes getCurrentQuestionViewFragment return page 1 from here on.
	 */
	private void firstQuestionAnswered() {
		isFirstQuestion = false;
		getQuestionViewFragment(0).setObserver(PlayQuestionFragment.NOPObserver);
		getQuestionViewFragment(0).getQuestionViewFragment().setOptions(
                QuestionViewFragment.QuestionViewOptions.DISABLE_ONLY_SKIP);
		pagerQuestion.getAdapter().notifyDataSetChanged();
        getQuestionViewFragment(0).setHintVisibility(PlayQuestionFragment.Side.RIGHT, View.VISIBLE);
        getQuestionViewFragment(1).setHintVisibility(PlayQuestionFragment.Side.LEFT, View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "on start... first " + isFirstStart );
		// isFirstStart is inherited from the superclass. When it is set, the first question is
		// loaded, moving the index from -1 to 0.
		if (isFirstStart) {
			showNextQuestion();
		}

	}

     @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

		// The energy view is built here but kept invisible and out of the menu until
		// onQuestionAnsweredCommon adds it. Its text is taken from the current answerEnergy, so a
		// rebuilt menu shows the current count.
		menuAnswerEnergy = (LinearLayout) getLayoutInflater().inflate(
                R.layout.view_menu_button, null /* root */);
        menuAnswerEnergy.setId(R.id.menu_answer_energy);
		((ImageView)menuAnswerEnergy.findViewById(R.id.icon)).
                setBackgroundResource(R.drawable.energy_green_24);
        textAnswerEnergy = (TextView) menuAnswerEnergy.findViewById(R.id.text);
        textAnswerEnergy.setTextColor(getResources().getColor(R.color.menu_answer_text));
        textAnswerEnergy.setText("" + answerEnergy);

		menuAnswerEnergy.setVisibility(View.INVISIBLE);
		return true;
    }

    /**
     * Only tutorial questions 2 to 6 show a help overlay; any other id shows none. The target
     * views come from the current page's fragment view, which must already be laid out.
     */
    private void showHelp() {
        // Chooses by the id of the question just loaded, which is the one currentQuestionIndex
        // points at.
        switch (questionList.get(currentQuestionIndex).getId()) {
            case TutorialQuestion.ID_TUTORIAL_2:
                 // showHelp only runs once page 1 exists, which is after the first answer has
                 // added this view to the menu.
                 mLastShowCaseView = forceShowHelp(menuAnswerEnergy,
                        getString(R.string.help_title_answer_energy),
                        getString(R.string.help_text_answer_energy));
                break;
            case TutorialQuestion.ID_TUTORIAL_3:
                // The remaining targets are looked up inside the question view of the current
                // page, which is page 1 at this point.
                mLastShowCaseView = forceShowHelp(getCurrentQuestionViewFragment()
                        .getQuestionViewFragment().getView().findViewById(R.id.button_skip),
                        getString(R.string.help_title_skip),
                        getString(R.string.help_text_skip));
                break;
            case TutorialQuestion.ID_TUTORIAL_4:
                mLastShowCaseView = forceShowHelp(
                        getCurrentQuestionViewFragment().getQuestionViewFragment().getView()
                                .findViewById(R.id.question_flag_button),
                        getString(R.string.help_title_question_flag_nomeaning),
                        getString(R.string.help_text_question_flag_nomeaning));
                break;
            case TutorialQuestion.ID_TUTORIAL_5:
                mLastShowCaseView = forceShowHelp(
                        getCurrentQuestionViewFragment().getQuestionViewFragment().getView()
                                .findViewById(R.id.question_flag_button),
                        getString(R.string.help_title_question_flag_offensive),
                        getString(R.string.help_text_question_flag_offensive));
                break;
            case TutorialQuestion.ID_TUTORIAL_6:
                mLastShowCaseView = forceShowHelp(
                        getCurrentQuestionViewFragment().getQuestionViewFragment().getView().
                                findViewById(R.id.question_like_button),
                        getString(R.string.help_title_question_like),
                        getString(R.string.help_text_question_like));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate...");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
		pagerQuestion = (ViewPager) findViewById(R.id.pager_question);
		pagerQuestion.setAdapter(new PlayQuestionPagerAdapter(getSupportFragmentManager()));
		pagerQuestion.getAdapter().notifyDataSetChanged();
        // Selecting page 1 is how every question after the first arrives, so help is shown then.
        // The one-second delay gives the animated scroll started by showNextQuestion time to end
        // before the overlay looks up its target views.
        pagerQuestion.addOnPageChangeListener(new ViewPager.OnPageChangeListener () {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    handler.postDelayed(new Runnable () {
                        @Override
                        public void run () {

                            showHelp();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Starting list, replaced by the saved one in onRestoreInstanceState when that is present.
        questionList = TutorialQuestion.getTutorialQuestions();
		currentQuestionIndex = -1;
    }

	@Override
	protected void onRestart() {
		Log.i(TAG, "onrestart..." );
		super.onRestart();

	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onstop..." );
		super.onStop();
	}

    @Override
    protected void onResume() {
        Log.i(TAG, "onresume..." );
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onpause..." );
        super.onPause();
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		Log.i(TAG, "onrestore..." );

		// The saved value was already decremented, so showNextQuestion below shows the same
		// question again, in place of the first one that onStart showed. Without the key, the
		// current value is kept.
		currentQuestionIndex = savedInstanceState.getInt(BUNDLE_QUESTION_INDEX, currentQuestionIndex);
		// The cast assumes the saved object is the list written by onSaveInstanceState.
		List<TutorialQuestion> savedQuestionList =
				(List<TutorialQuestion>)savedInstanceState.getSerializable(BUNDLE_QUESTION_LIST);
		if (savedQuestionList != null) {
			Log.i(TAG, "found saved question list");
			questionList = savedQuestionList;
		}
		super.onRestoreInstanceState(savedInstanceState);
		showNextQuestion();
	}

	@Override
	protected void onSaveInstanceState(Bundle outInstanceState) {
		Log.i(TAG, "onsave..." );
		super.onSaveInstanceState(outInstanceState);
		// We subtract 1 since currentQuestionIndex is incremented before each question show.
		outInstanceState.putInt(BUNDLE_QUESTION_INDEX, currentQuestionIndex - 1);
		// The list is saved whole, so a recreated activity resumes on the same list it was
		// playing.
		outInstanceState.putSerializable(BUNDLE_QUESTION_LIST, (Serializable) questionList);
	}

	/**
	 * The current page is always the last page the adapter exposes: page 0 before the first answer
	 * and page 1 after it.
	 */
	private PlayQuestionFragment getCurrentQuestionViewFragment() {
		Log.i(TAG, "question view fragments: " + pagerQuestion.getChildCount() +
				" adapter size: " + pagerQuestion.getAdapter().getCount());
		return getQuestionViewFragment(pagerQuestion.getAdapter().getCount() - 1);
	}

	/**
	 * Returns the fragment objects held in the adapter's list. The pager must be showing these
	 * same instances, which createPlayQuestionFragment ensures after a restore by reusing the
	 * tagged fragments.
	 */
	private PlayQuestionFragment getQuestionViewFragment(int index) {
		return (PlayQuestionFragment) ((PlayQuestionPagerAdapter)pagerQuestion.
                getAdapter()).getItem(index);
	}

	/**
	 * Advances the index and loads that question into the current page with its active view
	 * options, passing its position and the total number of tutorial questions. It then switches
	 * that page to question mode and animates to it. Called with the index at -1, it shows
	 * question 0. Callers must not call it at the last index; onLocalQuestionAnswered finishes the
	 * activity at that point instead.
	 */
	private void showNextQuestion() {
        PlayQuestionFragment curPlayQuestionView = getCurrentQuestionViewFragment();
        QuestionViewFragment curQuestionView = curPlayQuestionView.getQuestionViewFragment();
        Log.d(TAG, "play: " + curPlayQuestionView + " view: " + curQuestionView);
        currentQuestionIndex++;
        TutorialQuestion tq = questionList.get(currentQuestionIndex);
        curQuestionView.setOptions(tq.getActiveViewOptions());
        curQuestionView.setTutorialQuestion(tq, currentQuestionIndex, TutorialQuestion
                .getTutorialQuestions().size());
        getCurrentQuestionViewFragment().switchUI(PlayQuestionFragment.UIMode.UI_MODE_QUESTION);
        pagerQuestion.setCurrentItem(pagerQuestion.getAdapter().getCount() - 1, true);
	}

	/**
	 * Both page fragments are created in the constructor, and getCount decides how many of them
	 * the pager sees.
	 */
	class PlayQuestionPagerAdapter extends FragmentPagerAdapter implements Serializable {
		List<Fragment> fragmentList = new LoadingArrayList<Fragment>();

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
			// Both pages start out observing this activity; page 0's observer is replaced with the
			// no-op one after the first answer. Each page receives its starting view options
			// through its arguments.
			switch (position) {
				case 0:
					args.putSerializable("question_view_fragment_options",
							QuestionViewFragment.QuestionViewOptions.ENABLE_ALL);
					fragment.setObserver(TutorialActivity.this);
					break;
				case 1:
					args.putSerializable("question_view_fragment_options",
							QuestionViewFragment.QuestionViewOptions.DISABLE_ONLY_STATS);
					fragment.setObserver(TutorialActivity.this);
					break;
                // Only positions 0 and 1 are ever created. Any other position gets empty
                // arguments.
                default:
                    Log.e(TAG, "wrong tab number");
			}

			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		// The previous-question page only appears once the first question is answered.
		@Override
		public int getCount() {
			return isFirstQuestion ? 1 : 2;
		}
	}
}
