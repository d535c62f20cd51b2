/*
 * Shows another user's public profile, with name, score, avatar and country flag, plus a list of
 * the questions they asked that loads page by page as the list scrolls. onCreate shows a progress
 * view and loads the viewer's profile. onProfileLoaded then fetches the user through the user
 * cache, using the id passed in the intent, and builds the list adapter. Once the user arrives,
 * the first page of questions is requested and the header is shown. The scroll listener asks for
 * further pages, and the loading flag keeps only one request in flight.
 */
package com.prirator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirator.app.ApiLRUCache;
import com.prirator.app.LoadingArrayList;
import com.prirator.app.QuestionsAdapter;
import com.prirator.app.UserCache;
import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.common.Utilities;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Question;
import com.prirator.app.model.User;

public class UserInfoActivity extends ProfileEnabledActivity {
	/**
	 * Modes shared by switchUI and switchUIQuestions. UI_MODE_QUESTIONS_EMPTY only has an effect
	 * in switchUIQuestions.
	 */
	enum UIMode {
		UI_MODE_SHOW,
		UI_MODE_PROGRESS,
		UI_MODE_QUESTIONS_EMPTY
	}

	public static final String EXTRA_PARAM_USER_ID = "userId";
	private static final String TAG = "user_info_activity";
	private User user = null;
	/**
	 * Accumulates every loaded page. Its server count tells the scroll listener when everything
	 * has been loaded. The adapter and the scroll listener work on this same list instance.
	 */
	private LoadingArrayList<Question> questions = new LoadingArrayList<>();
	/**
	 * Page size: each request asks for the next 20 items after those already held.
	 */
	private static final int GET_QUESTIONS_COUNT = 20;
	private QuestionsAdapter questionsAdapter = null;
	/**
	 * True while a question request is outstanding. Only loadQuestions sets it and only its
	 * callback clears it.
	 */
	boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		switchUI(UIMode.UI_MODE_PROGRESS);
		createLeftMenu();
		// The user and the list are loaded from onProfileLoaded, once the profile is ready.
		loadProfile();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	private void loadUser() {
		Intent intent = getIntent();
        switchUI(UIMode.UI_MODE_PROGRESS);

		// Id 0 is used when the intent carries no user id extra. On success the user is stored
		// before loadQuestions, which needs its id. A failure shows a toast and closes the
		// activity.
		UserCache.getInstance()
                .getObject(intent.getLongExtra(EXTRA_PARAM_USER_ID, 0),
						new ApiLRUCache.ObjectLoadedCallback<User>() {
            @Override
            public void succeeded(User user) {
                UserInfoActivity.this.user = user;
                loadQuestions(true);
				showUserInfo();
            }

            @Override
            public void failed(Exception exception) {
                Log.e(TAG, "failed to load user: ", exception);
                showToast("Cannot load the user.", Toast.LENGTH_LONG);
                finish();
            }
        });
	}

	/**
	 * Does nothing while user is null. Otherwise it fills the header and switches from the
	 * progress view to the user info and the questions.
	 */
	private void showUserInfo() {
		if (user != null) {
			((TextView) findViewById(R.id.username)).setText(user.getName());
			((TextView) findViewById(R.id.score)).
                    setText(user.getFormattedScore());
			Utilities.fillAvatarBitmap((ImageView) findViewById(R.id.image_profile),
                    user.getId());
			Utilities.fillFlagBitmap((ImageView) findViewById(R.id.flag), user.getCountry());
            switchUI(UIMode.UI_MODE_SHOW);
		}
	}

	private void setupQuestionsView() {
		final ListView questionsView = (ListView) findViewById(R.id.list);
		questionsAdapter = new QuestionsAdapter(this, questions,
                Question.WhichDate.Asked, R.layout.view_question_list_item);
		questionsView.setAdapter(questionsAdapter);
        questionsView.setOnScrollListener(new QuestionListOnScrollListener(questions,
                this));
	}

    @Override
    protected void onProfileLoaded() {
        loadUser();
        // Creates the adapter that the question callback later notifies.
        setupQuestionsView();
    }

	/**
	 * Hides all three areas, then shows either the progress view alone or the info and questions
	 * together. Any other mode leaves all three hidden.
	 */
	private void switchUI(UIMode mode) {
		View layoutProgress = findViewById(R.id.layout_progress);
		View layoutUserInfo = findViewById(R.id.layout_user_info);
		View layoutQuestions = findViewById(R.id.questions_frame);

		layoutProgress.setVisibility(View.INVISIBLE);
		layoutUserInfo.setVisibility(View.INVISIBLE);
        layoutQuestions.setVisibility(View.INVISIBLE);

		if (mode == UIMode.UI_MODE_PROGRESS) {
			layoutProgress.setVisibility(View.VISIBLE);
		} else if (mode == UIMode.UI_MODE_SHOW) {
			layoutUserInfo.setVisibility(View.VISIBLE);
            layoutQuestions.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Acts only inside the questions area. UI_MODE_SHOW hides both the progress view and the empty
	 * message and shows neither.
	 */
	private void switchUIQuestions(UIMode mode) {
		View viewNoQuestions = findViewById(R.id.layout_no_questions);
        View layoutQuestionsProgress = findViewById(R.id.questions_frame).
                findViewById(R.id.layout_progress);

		viewNoQuestions.setVisibility(View.INVISIBLE);
		layoutQuestionsProgress.setVisibility(View.INVISIBLE);

		if (mode == UIMode.UI_MODE_PROGRESS) {
			layoutQuestionsProgress.setVisibility(View.VISIBLE);
		} else if (mode == UIMode.UI_MODE_QUESTIONS_EMPTY) {
			viewNoQuestions.setVisibility(View.VISIBLE);
		} else if (mode == UIMode.UI_MODE_SHOW) {
		}
	}

	/**
	 * Requests the next page of the user's questions. The first load passes true: it shows a
	 * progress view and then either the list or an empty message. Scroll-triggered loads pass
	 * false, so they change no views and report errors only in the log.
	 */
	protected void loadQuestions(final boolean showProgress) {
		// Ignore requests while a load is already in progress
		if (loading) {
			return;
		} else {
			loading = true;
		}

		if (showProgress) {
			switchUIQuestions(UIMode.UI_MODE_PROGRESS);
		}

		// The requested range runs from the count already held to 20 beyond it; with 40 held, it
		// asks for 40 to 60.
		apiClient.getPublicInfo(new WhatUThinkApiClient.OnApiTaskComplete<Pair<User,
				LoadingArrayList<Question>>>() {
			@Override
			public void run(final Pair<User, LoadingArrayList<Question>> result, Exception error) {
				if (error == null) {
					LoadingArrayList<Question> questions = result.second;
					// The server count is updated even for an empty page, so the scroll listener
					// stops asking once every item is held.
					UserInfoActivity.this.questions.setCountOnServer(questions.
                            getCountOnServer());

					boolean hasQuestions = questions.size() > 0;
					if (hasQuestions) {
						UserInfoActivity.this.questions.addAll(questions);
						questionsAdapter.notifyDataSetChanged();
					}

					if (showProgress) {
						switchUIQuestions(hasQuestions ? UIMode.UI_MODE_SHOW :
								UIMode.UI_MODE_QUESTIONS_EMPTY);
					}
				} else {
					Log.e(TAG, "error getting questions: " + error);
					if (showProgress) {
						showToast("Cannot load questions.", Toast.LENGTH_LONG);
						switchUIQuestions(UIMode.UI_MODE_SHOW);
					}
				}

				// Cleared on both success and error, so a page that failed can be asked for again
				// on the next scroll.
				loading = false;
			}
		}, deviceId, user.getId(),
		questions.size(), questions.size() + GET_QUESTIONS_COUNT, true);
	}

	/**
	 * Triggers paging from list scroll events, reading the same list that the activity fills.
	 */
	public static class QuestionListOnScrollListener
			implements AbsListView.OnScrollListener {

		LoadingArrayList<Question> questionsList;
		UserInfoActivity context;
		/**
		 * How many unseen items may remain below the visible ones before the next page is
		 * requested.
		 */
		private final static int ItemThreshold = 3;

		QuestionListOnScrollListener(LoadingArrayList<Question> questionsList,
									 UserInfoActivity context) {

			this.questionsList = questionsList;
			this.context = context;
		}


		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		/**
		 * Example: with 20 items loaded, the first visible at 10 and 8 visible, 20 is not above 10
		 * + 8 + 3 = 21, so a load starts if the server reports more than 20. onScroll fires
		 * repeatedly, and the loading flag drops the extra calls.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			// Load more once the end of the list is near and the server has more
			if (totalItemCount > firstVisibleItem + visibleItemCount + ItemThreshold ||
					totalItemCount >= questionsList.getCountOnServer()) {
				return;
			}

			context.loadQuestions(false);
		}
	}
}
