/*
 * Hosts a child QuestionViewFragment next to progress, error, empty and answer-limit panels, and
 * shows one of them according to a stored UIMode. The host calls setObserver, then drives the
 * screen through switchUI, setQuestion and the swipe and hint setters. Button taps and the child's
 * answer and skip callbacks go up to that observer, with this fragment as the source. switchUI may
 * be called before the view exists: the mode is kept and onStart applies it. The swipe and hint
 * setters write to views found in onCreateView, so they need a created view.
 */
package com.prirator.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prirator.app.prirator.R;
import com.prirator.app.model.Question;

public class PlayQuestionFragment extends Fragment implements View.OnClickListener, QuestionViewFragment.Observer {
	private static final String TAG = "fragment_play_question";

	/**
	 * onQuestionAnswered passes on the points and answer quota that the child view reports,
	 * unchanged.
	 */
	public interface Observer {
		void onRetryClicked(PlayQuestionFragment pqvf);
		void onNewQuestionClicked(PlayQuestionFragment pqvf);
		void onLocalQuestionAnswered(PlayQuestionFragment pqvf);
		void onQuestionAnswered(PlayQuestionFragment pqvf, int newPoints, int answerQuota);
		void onQuestionSkipped(PlayQuestionFragment pqvf);
	};

	/**
	 * switchUIInternal maps each mode to one panel: ERROR to layout_error, QUESTION to the
	 * question container, PROGRESS to layout_progress, EMPTY to layout_empty and QUOTA_OVER to
	 * layout_answer_limit.
	 */
	public enum UIMode {
		UI_MODE_ERROR,
		UI_MODE_QUESTION,
		UI_MODE_PROGRESS,
		UI_MODE_EMPTY,
		UI_MODE_QUOTA_OVER
	};
	
	/**
	 * Default observer whose methods do nothing, so callbacks that arrive before setObserver are
	 * dropped instead of hitting a null reference.
	 */
	public static Observer NOPObserver = new Observer() {
		@Override
		public void onRetryClicked(PlayQuestionFragment pqvf) {

		}
		
		@Override
		public void onNewQuestionClicked(PlayQuestionFragment pqvf) {

		}


        @Override
        public void onLocalQuestionAnswered(PlayQuestionFragment pqvf) {

        }

        @Override
        public void onQuestionAnswered(PlayQuestionFragment pqvf, int newPoints, int answerQuota) {

        }

        @Override
        public void onQuestionSkipped(PlayQuestionFragment pqvf) {

        }
    };
	
	private Observer observer = NOPObserver;
	/**
	 * Starts as PROGRESS, so the progress panel shows on the first start unless switchUI picks
	 * another mode before that.
	 */
	private UIMode uiMode = UIMode.UI_MODE_PROGRESS;
	/**
	 * Made together with this fragment and kept when the view is made again; onCreateView attaches
	 * this same instance to the container.
	 */
	private QuestionViewFragment qvf = new QuestionViewFragment();
	/**
	 * Set in onCreateView and cleared in onDestroyView. It lets switchUI record a mode while the
	 * view does not exist; onStart applies that mode later.
	 */
	private boolean viewCreated;
	/**
	 * These four are looked up in onCreateView and start INVISIBLE; the swipe and hint setters
	 * write to them, so calling those setters before the first view exists throws a
	 * NullPointerException.
	 */
	private ImageView mImageSwipeLeft;
	private FrameLayout mLayoutHintLeft;
	private ImageView mImageSwipeRight;
	private FrameLayout mLayoutHintRight;

	/**
	 * The three child callbacks log, then forward to the observer with this fragment in place of
	 * the child as the source.
	 */
	@Override
	public void onLocalQuestionAnswered(QuestionViewFragment qvf) {
		Log.d(TAG, "local question answered.");
		observer.onLocalQuestionAnswered(this);
	}

	@Override
	public void onQuestionSkipped(QuestionViewFragment qvf) {
		Log.d(TAG, "question skipped.");
		observer.onQuestionSkipped(this);
	}
	
	@Override
	public void onQuestionAnswered(QuestionViewFragment qvf, int newPoints, int answerQuota) {
		Log.d(TAG, "question answered.");
		observer.onQuestionAnswered(this, newPoints, answerQuota);
	}

	@Override
	public void onClick(View v) {		
		// The empty panel's new-question button and the answer-limit panel's button both ask for a
		// new question; the empty panel's refresh and the error panel's retry both map to
		// onRetryClicked; any other id is ignored.
		if (v.getId() == R.id.button_empty_newquestion ||
			v.getId() == R.id.button_answer_limit_newquestion) {
			observer.onNewQuestionClicked(this);
		} else if (v.getId() == R.id.button_empty_refresh ||
				   v.getId() == R.id.button_error_retry) {
			observer.onRetryClicked(this);
		}
	}

	/**
	 * Each id must exist under root; for a missing id findViewById returns null and
	 * setOnClickListener throws.
	 */
	private void setOnClickListenersToThis(View root, int[] viewIds) {
		for (int viewId : viewIds) {
			root.findViewById(viewId).setOnClickListener(this);
		}
	}

	public void setObserver(Observer observer) {
		this.observer = observer;
	}
	
	public QuestionViewFragment getQuestionViewFragment() {
		return qvf;
	}
	
	
	/**
	 * Constructor wires the embedded QuestionViewFragment to this fragment
	 * and sets its QuestionViewOptions.DISABLE_ONLY_STATS option.
	 */
	public PlayQuestionFragment() {
		// Registers this fragment as the child's observer, so the child's answer and skip events
		// reach the three forwarding methods above.
		qvf.setObserver(PlayQuestionFragment.this);
		qvf.setOptions(QuestionViewFragment.QuestionViewOptions.DISABLE_ONLY_STATS);
		qvf.setArguments(getArguments());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		Log.i(TAG, "onCreateView called");
		View view = inflater.inflate(R.layout.view_play_question, container, false);
		
		
		mImageSwipeLeft = (ImageView) view.findViewById(R.id.image_swipe_left);
		mLayoutHintLeft = (FrameLayout)view.findViewById(R.id.swipe_hint_left);
		mImageSwipeRight = (ImageView) view.findViewById(R.id.image_swipe_right);
		mLayoutHintRight = (FrameLayout)view.findViewById(R.id.swipe_hint_right);
		
		mImageSwipeLeft.setVisibility(View.INVISIBLE);
		mImageSwipeRight.setVisibility(View.INVISIBLE);
		mLayoutHintRight.setVisibility(View.INVISIBLE);
		mLayoutHintLeft.setVisibility(View.INVISIBLE);
		
		// The child question view is placed inside layout_question_container. Its visibility is
		// driven by switchUIInternal. The child fragment manager keeps it while this view is made
		// again; after a restore it holds an older copy, which qvf replaces.
		Fragment shown = getChildFragmentManager().findFragmentById(R.id.layout_question_container);
		// Adds qvf only when the container does not already hold it, so making the view again does
		// not stack a second copy; any other fragment found there is removed in the same
		// transaction.
		if (shown != qvf) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			if (shown != null)
				transaction.remove(shown);
			transaction.add(R.id.layout_question_container, qvf).commit();
		}

		setOnClickListenersToThis(view, new int[] {
				R.id.button_empty_refresh,
				R.id.button_empty_newquestion,
				R.id.button_error_retry,
				R.id.button_answer_limit_newquestion
		});
		// From here on switchUI applies a mode at once instead of leaving it for onStart.
		viewCreated = true;

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewCreated = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Applies any mode that switchUI stored while no view existed; getView() is already set,
		// because onCreateView runs before onStart.
		switchUIInternal();
	}

	private void switchUIInternal() {
		RelativeLayout layoutEmpty = (RelativeLayout) getView().findViewById(R.id.layout_empty);
		RelativeLayout layoutError = (RelativeLayout) getView().findViewById(R.id.layout_error);
		LinearLayout layoutAnswerLimit = (LinearLayout) getView().findViewById(R.id.layout_answer_limit);
		LinearLayout layoutProgress = (LinearLayout) getView().findViewById(R.id.layout_progress);
		FrameLayout layoutQuestion = (FrameLayout) getView().findViewById(R.id.layout_question_container);

		// Every panel is hidden first so the previous mode's panel does not stay on screen; then
		// only the current mode's panel is shown. For example, going from QUESTION to ERROR hides
		// the container and shows layout_error.
		layoutEmpty.setVisibility(View.INVISIBLE);
		layoutError.setVisibility(View.INVISIBLE);
		layoutProgress.setVisibility(View.INVISIBLE);
		layoutQuestion.setVisibility(View.INVISIBLE);
		layoutAnswerLimit.setVisibility(View.INVISIBLE);

		if (uiMode == UIMode.UI_MODE_PROGRESS) {
			layoutProgress.setVisibility(View.VISIBLE);
		} else if (uiMode == UIMode.UI_MODE_QUESTION) {
			layoutQuestion.setVisibility(View.VISIBLE);
		} else if (uiMode == UIMode.UI_MODE_ERROR) {
			layoutError.setVisibility(View.VISIBLE);
		} else if (uiMode == UIMode.UI_MODE_EMPTY) {
			layoutEmpty.setVisibility(View.VISIBLE);
		} else if (uiMode == UIMode.UI_MODE_QUOTA_OVER) {
			layoutAnswerLimit.setVisibility(View.VISIBLE);
		}
	}

	public void switchUI(UIMode uiMode) {
		this.uiMode = uiMode;
		// Without a view, the getView() lookups in switchUIInternal would fail on null, so the
		// mode is only stored here.
		if(viewCreated) {
			switchUIInternal();
		}
	}

	public enum Side {LEFT, RIGHT};
	
	/**
	 * visibility is a View constant such as View.VISIBLE or View.INVISIBLE and goes straight to
	 * the chosen hint overlay.
	 */
	public void setHintVisibility(Side side, int visibility){
		switch (side) {
		case LEFT:
			mLayoutHintLeft.setVisibility(visibility);
			break;
		case RIGHT:
			mLayoutHintRight.setVisibility(visibility);
			break;
		}
	}
	
	/**
	 * Same pattern as setHintVisibility, but for the swipe arrow images.
	 */
	public void setSwipeVisibility(Side side, int visibility){
		switch (side) {
		case LEFT:
			mImageSwipeLeft.setVisibility(visibility);
			break;
		case RIGHT:
			mImageSwipeRight.setVisibility(visibility);
			break;
		}
	}

	/**
	 * The question is held only by qvf; getQuestion reads it back from there.
	 */
	public void setQuestion(Question question) {
		qvf.setQuestion(question);
	}
	

	public Question getQuestion() {
		return qvf.getQuestion();
	}

}
