/*
 * Shows one question (text, two answer buttons, optional skip button, stats, asker, actions and a
 * comment list) inside a ListView, and turns taps into answers, likes, flags and comments. A
 * question arrives through fragment arguments, saved state, setQuestion or setTutorialQuestion.
 * refreshUI then redraws every part from that question and the current QuestionViewOptions, and it
 * does nothing until onCreateView has run. Each redraw starts a reading timer, and answer taps are
 * only accepted once it finishes. Network work goes through MainActivity's API client, and an
 * Observer is told once an answer, skip or local answer has gone through.
 */
package com.prirator.app.fragment;

import android.animation.AnimatorInflater;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.prirator.app.ApiLRUCache;
import com.prirator.app.CommentsAdapter;
import com.prirator.app.LimitReachedException;
import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.WorldMapCache;
import com.prirator.app.activity.MainActivity;
import com.prirator.app.activity.QuestionWorldmapActivity;
import com.prirator.app.activity.UserInfoActivity;
import com.prirator.app.common.Springs;
import com.prirator.app.common.Utilities;
import com.prirator.app.prirator.R;
import com.prirator.app.model.LocalQuestion;
import com.prirator.app.model.Question;
import com.prirator.app.model.TutorialQuestion;

import java.io.Serializable;

/**
 * Fragment class to show a question and handle user events the same way in different places.
 *
 */
public class QuestionViewFragment extends Fragment {
    // UI
    private View root;
    private Button buttonChoice1;
    private Button buttonChoice2;
    private Button buttonSkip;
    private ImageButton buttonShare;
    private ImageButton buttonWorldMap;
    private Button buttonLike;
    private ImageButton buttonFlag;

    // data
    private static final String TAG = "fragment_question_view";
    /**
     * Bundle keys used both in fragment arguments and in saved instance state. onCreateView reads
     * the question and options under these keys, and onSaveInstanceState writes them back.
     */
    public static final String KEY_QUESTION = "question_view_fragment_question";
    public static final String KEY_OPTIONS = "question_view_fragment_options";

    /**
     * Must be non-null before refreshUI draws a question, because almost every branch there reads
     * it. It comes from a bundle, from setOptions, or defaults to READ_ONLY when a bundle carries
     * none.
     */
    private QuestionViewOptions mViewOptions;
    /**
     * The question being displayed. Async callbacks that must act on the question that was clicked
     * copy this into a local reference instead of rereading it.
     */
    private Question question;

    // Question time timer related
    public static final int QuestionSkipDelayMillis = 8000;
    /**
     * Running reading timer for the current question. It is replaced on each refreshUI and
     * cancelled in onDestroyView.
     */
    private CountDownTimer mDelayTimer;
    /**
     * False while the reading timer runs. onChoiceClicked only sends an answer when this is true.
     */
    private boolean currentQuestionDelayPassed;

    // Button colors will be read from application resources in 'onCreate'
    private int mChoice1Color;
    private int mChoice2Color;
    private int mSkipColor;
    private int mTimerColor;

    // Color animation related
    private ValueAnimator mColorAnimator;
    /**
     * Alpha of a button that is not selected. animateButtonColor starts from the same value, 0x50.
     */
    private static final int INIT_ALPHA = 80;

    // On choice alpha
    private static final int SELECTED_ALPHA = 200;

    private String mSkipText = "Skip";

    /**
     * Set at the end of onCreateView. Until then refreshUI returns at once, because the buttons
     * and root are not yet looked up.
     */
    private boolean mViewCreated;

    /**
     * -1 means the question is not part of a tutorial. Any other value is the zero-based step, and
     * refreshUI then draws progress circles.
     */
    private int mTutorialIndex = -1;
    private int mTutorialTotal;

    /**
     * Notified after answers and skips. It must be set, for example to NOPObserver, before a
     * choice can be clicked, since onChoiceClicked calls it without a null check.
     */
    private Observer observer;

    public QuestionViewFragment() {

    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * Callbacks for the host. onQuestionAnswered receives the two integers the answer API
     * returned, which are passed on as score and quota.
     */
    public static interface Observer {
        void onQuestionAnswered(QuestionViewFragment qvf, int newScore,int answerQuota);
        void onQuestionSkipped(QuestionViewFragment qvf);
        void onLocalQuestionAnswered(QuestionViewFragment qvf);
    }

    /**
     * An Observer that ignores every event, for hosts that need no reaction.
     */
    public static Observer NOPObserver = new Observer() {
        public void onQuestionAnswered(QuestionViewFragment qvf, int newScore, int answerQuota) {}
        public void onQuestionSkipped(QuestionViewFragment qvf) {}
        public void onLocalQuestionAnswered(QuestionViewFragment qvf) {}
    };

    public void clearSkipText() {
        mSkipText = "Skip";
    }

    public void setSkipText(String skipText) {
        mSkipText = skipText;
    }

    public String getSkipText() {
        return mSkipText;
    }

    /**
     * Scales the reading time with the total characters of the question and both choices at 8000
     * ms per 220 characters, using integer division. For example, 110 + 55 + 55 = 220 characters
     * gives 8000 ms, and 55 characters give 55 * 8000 / 220 = 2000 ms. Zero characters give 0,
     * which means no timer.
     */
    public int getSkipDelayMillis() {
        int questionTextLength = question.getText().length() + question.getChoice1().length() + question.getChoice2().length();
        return questionTextLength * QuestionSkipDelayMillis / 220; // 8 sec per 220 chars
    }

    /**
     * Requests the world-map bitmap for q from the shared WorldMapCache. Both callbacks ignore the
     * outcome, so only the request itself matters here.
     */
    private void updateWorldMapCache(Question q) {
        WorldMapCache.getInstance().getObject(q, new ApiLRUCache.ObjectLoadedCallback<Bitmap>() {
            @Override
            public void succeeded(Bitmap value) {
                // no-op
            }

            @Override
            public void failed(Exception e) {
                // no-op
            }
        });
    }

    /**
     * Stores the question and redraws. If the view does not exist yet, refreshUI does nothing and
     * the question is drawn by the refreshUI call at the end of onCreateView.
     */
    public void setQuestion(Question question) {
        this.question = question;
        refreshUI();
        Log.d(TAG,"questionviewfragment: " + this + " view: " + getView());
    }

    /**
     * The index and total are stored before setQuestion so that the redraw it triggers already
     * draws the tutorial circles for this step.
     */
    public void setTutorialQuestion(Question question, int index, int total) {
        Log.d(TAG,"index " + index);
        mTutorialIndex = index;
        mTutorialTotal = total;
        setQuestion(question);
    }

    /**
     * Saves both options and question. onCreate restores only the options, and onCreateView reads
     * both, but only when there are no fragment arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState called");
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_OPTIONS, mViewOptions);
        outState.putSerializable(KEY_QUESTION, question);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "onAttach called");
    }

    /**
     * Cancels the reading timer so its ticks and finish callback stop touching the views of a
     * destroyed layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "onDestroyView called");
        if (mDelayTimer != null) {
            mDelayTimer.cancel();
            mDelayTimer = null;
        }
    }

    /**
     * Colors are read once here. resetButtonColors, buttonSelected, fixStats and the timer line
     * reuse them on every redraw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate called");

        // read colors from application resources
        mChoice1Color = getResources().getColor(R.color.question_view_choice_1_background);
        mChoice2Color = getResources().getColor(R.color.question_view_choice_2_background);
        mSkipColor = getResources().getColor(R.color.question_view_skip_background);
        mTimerColor = getResources().getColor(R.color.question_view_timer_line);

        if (savedInstanceState != null) {
            mViewOptions = (QuestionViewOptions) savedInstanceState.getSerializable(KEY_OPTIONS);
        }
    }

    /**
     * Inflates a ListView whose header holds the whole question layout, so comments scroll below
     * it as list rows. Buttons are looked up, springs and touch listeners attached, and the
     * question loaded from a bundle. mViewCreated is set last, so the refreshUI inside the bundle
     * branch still does nothing and the final call does the drawing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "onCreateView called");

        View rootView = inflater.inflate(R.layout.view_question, container, false);
        // Must be assigned before any findViewById call below, since that helper searches inside
        // root.
        root = rootView; // root is set here, so it's safe to use now.
        ListView listView = (ListView) rootView;
        listView.addHeaderView(inflater.inflate(R.layout.view_question_header,null));

        // Button sizes depend on the measured width, which is only known after the first layout
        // pass. The listener removes itself so fixButtons runs once.
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                fixButtons();
            }
        });

        // fetch buttons
        buttonChoice1 = (Button) findViewById(R.id.button_1);
        buttonChoice2 = (Button) findViewById(R.id.button_2);
        buttonSkip = (Button) findViewById(R.id.button_skip);
        buttonShare = (ImageButton) findViewById(R.id.button_share);
        buttonWorldMap = (ImageButton) findViewById(R.id.button_worldmap);
        buttonLike = (Button) findViewById(R.id.question_like_button);
        buttonFlag = (ImageButton) findViewById(R.id.question_flag_button);

        // Answer and skip buttons share one click path through onChoiceClicked, which tells them
        // apart by view id.
        View[] choiceButtons = {buttonChoice1, buttonChoice2, buttonSkip};
        addBounceSprings(choiceButtons, 0.25f);
        for (View button: choiceButtons) {
            button.setOnTouchListener(new Springs.SpringsOnTouchListener(new Springs.ClickAction() {
                @Override
                public void run(View view) {
                    onChoiceClicked(view);
                }
            }));
        }

        // The action buttons only get springs here. Their click listeners are attached in
        // refreshUI, because they capture the current question.
        View[] actionButtons = {buttonShare, buttonWorldMap, buttonLike, buttonFlag};
        addBounceSprings(actionButtons, -1);

        RelativeLayout askerLayout = (RelativeLayout) findViewById(R.id.layout_asker);
        Springs.addSpring(askerLayout);
        askerLayout.setOnTouchListener(new Springs.SpringsOnTouchListener(new Springs.ClickAction() {
            @Override
            public void run(View view) {
                onAskerClicked();
            }
        }));

        // Fragment arguments take precedence over saved state. Saved state is only used when the
        // fragment was created without arguments.
        Bundle bundleToUse = null;
        if (getArguments() != null) {
            bundleToUse = getArguments();
        } else if (savedInstanceState != null) {
            bundleToUse = savedInstanceState;
        }

        if (bundleToUse != null) {
            mViewOptions = (QuestionViewOptions) bundleToUse.getSerializable(KEY_OPTIONS);
            // A bundle without options falls back to READ_ONLY, so refreshUI never sees null
            // options in this path.
            if (mViewOptions == null) {
                mViewOptions = QuestionViewOptions.READ_ONLY;
            }
            question = (Question) bundleToUse.getSerializable(KEY_QUESTION);
            if (question != null) {
                refreshUI();
            }
        }

        mViewCreated = true;
        refreshUI();
        return root;
    }

    /**
     * Opens the profile of the question's asker, passing the asker id under the "userId" extra.
     */
    private void onAskerClicked() {
        Intent intent = new Intent(getActivity(), UserInfoActivity.class);
        intent.putExtra("userId", getQuestion().getAsker().getId());
        getActivity().startActivity(intent);
    }

    public Question getQuestion() {
        return question;
    }

    public void setOptions(QuestionViewOptions viewOptions) {
        mViewOptions = viewOptions;
    }

    // for easy usage as view pager page!
    @Override
    public View getView() {
        return root;
    }

    /**
     * Builds the summary text from the comment count: 0 gives "No comments", 1 gives "1 comment",
     * and 5 gives "5 comments".
     */
    private String commentSummary(Question question) {
        return question.getCommentCount() == 0 ?  "No comments" :
               question.getCommentCount() == 1 ?  "1 comment" :
               question.getCommentCount() + " comments";
    }

    /**
     * Redraws flag and like state after a flag toggle. With no vote, the like button is refreshed
     * and shown per options. With any other vote the like button is hidden and the question is
     * treated as skipped through onChoiceClicked(buttonSkip), which also respects the reading
     * timer.
     */
    private void updateFlagButton() {
        buttonFlag.setImageResource(question.getUserVote() == Question.Vote.Report ?
                R.drawable.flag_red :
                R.drawable.flag_black);
        if (question.getUserVote() == Question.Vote.None) {
            adjustLikeButton(buttonLike, question);
            buttonLike.setVisibility(mViewOptions.actionOptions.showLikeAction ?
                    View.VISIBLE :
                    View.GONE);
        } else {
            buttonLike.setVisibility(View.GONE);
            onChoiceClicked(buttonSkip);
        }
    }


    /**
     * Shows a filled icon only when the user's vote is Like, otherwise the outline, and sets the
     * text to the current like count.
     */
    private void adjustLikeButton(Button button, Question question) {
        button.setCompoundDrawablesWithIntrinsicBounds(question.getUserVote() == Question.Vote.Like ?
                        getResources().getDrawable(R.drawable.like) :
                        getResources().getDrawable(R.drawable.likeborder)
                , null, null, null);
        button.setText("" + question.getVotes().getLikes());
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Sends the comment for the current question. On success the comment is appended locally, the
     * count raised, the list refreshed, the input cleared, the keyboard hidden and the summary
     * redrawn. A null result shows an error dialog and leaves the typed text in place.
     */
    private void postComment(String text) {
        getMainActivity().getApiClient().postComment(new WhatUThinkApiClient.OnApiTaskComplete<Question.Comment>() {
            @Override
            public void run(Question.Comment result, Exception e) {
                if (result != null) {
                    getQuestion().getComments().addComment(result);
                    getQuestion().setCommentCount(getQuestion().getCommentCount() + 1);
                    // addHeaderView makes the ListView wrap its adapter, so the CommentsAdapter
                    // has to be unwrapped before it can be notified.
                    CommentsAdapter adapter =
                        (CommentsAdapter) ((WrapperListAdapter) ((ListView) root).getAdapter()).getWrappedAdapter();
                    adapter.notifyDataSetChanged();
                    ((EditText) findViewById(R.id.edit_comment)).setText("");
                    getMainActivity().hideKeyboard();
                    TextView txt = (TextView) findViewById(R.id.text_comment_summary);
                    txt.setText(commentSummary(getQuestion()));
                } else {
                    new AlertDialog.Builder(getMainActivity())
                    .setTitle("Error posting comment :(")
                    .setMessage("Please try again later, your comment is not saved anywhere :/")
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }
        }, getMainActivity().getAndroidDeviceId(),getQuestion(),text);
    }

    /**
     * Redraws everything for the current question and options and rebinds every touch listener so
     * each captures this question. It does nothing before onCreateView or without a question. A
     * redraw also restarts the reading timer, so answering is blocked again for the new delay.
     */
    private void refreshUI() {
        if (mViewCreated && question != null) {
            Log.i(TAG, "showing question " + getQuestion().getId() + "...");

            // question text
            TextView txt =  (TextView) findViewById(R.id.text_question);
            txt.setText(question.getText());

            // button text
            buttonChoice1.setText(question.getChoice1());
            // Answer buttons are disabled entirely when the options forbid answering. This is
            // separate from the reading-time gate in onChoiceClicked.
            buttonChoice1.setEnabled(mViewOptions.enableAnswering);

            buttonChoice2.setText(question.getChoice2());
            buttonChoice2.setEnabled(mViewOptions.enableAnswering);


            // button color
            resetButtonColors();

            // color the apropriate answer choice
            switch (question.getUserChoice()) {
                case First:
                    buttonSelected(buttonChoice1, false);
                    break;
                case Second:
                    buttonSelected(buttonChoice2, false);
                    break;
                default:
                    break;
            }


            // time progressing line
            final LinearLayout layoutTimeLimit = (LinearLayout) findViewById(R.id.layout_time_limit);
            final View viewRemaining = findViewById(R.id.time_remaining);
            final View viewElapsed = findViewById(R.id.time_elapsed);

            // Color of elapsed time is read from application resources
            viewElapsed.getBackground().setColorFilter(new PorterDuffColorFilter(Color.argb(Color.alpha(mTimerColor),
                            Color.red(mTimerColor), Color.green(mTimerColor), Color.blue(mTimerColor)), PorterDuff.Mode.SRC));

            // skip button visible
            if (mViewOptions.showSkipButton) {
                // Local questions provide their own skip label. Others show "Skip".
                buttonSkip.setText(question instanceof LocalQuestion ? ((LocalQuestion)question).getSkipString() : "Skip");
                buttonSkip.setEnabled(mViewOptions.enableAnswering);
                buttonSkip.setVisibility(View.VISIBLE);
                // The time line starts hidden in both branches. onChoiceClicked fades it in only
                // when the user taps too early.
                layoutTimeLimit.setAlpha(0);
            } else {
                layoutTimeLimit.setAlpha(0);
                buttonSkip.setVisibility(View.INVISIBLE);
            }

            // the timer of a previously shown question must not keep running
            if (mDelayTimer != null) {
                mDelayTimer.cancel();
                mDelayTimer = null;
            }

            // skip button clickable timer
            final int delayMillis = getSkipDelayMillis();
            if (delayMillis > 0) {
                currentQuestionDelayPassed = false;
                mDelayTimer = new CountDownTimer(delayMillis, 50) {
                    // countdown interval 50 ms
                    public void onTick(long millisUntilFinished) {
                        viewElapsed.setLayoutParams(new LinearLayout.LayoutParams(0, 5, delayMillis - millisUntilFinished));
                        viewRemaining.setLayoutParams(new LinearLayout.LayoutParams(0, 5, millisUntilFinished));
                    }

                    // When the time runs out the line fades out over 200 ms, and from then on
                    // clicks on the choices are sent as answers.
                    public void onFinish() {
                        // let the time line fade out
                        ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.fade_out);
                        animator.setDuration(200);
                        animator.setTarget(layoutTimeLimit);
                        animator.start();
                        currentQuestionDelayPassed= true;
                    }
                }.start();
            } else {
                currentQuestionDelayPassed = true;
            }

            // stats bar
            showStatsBarIfNeeded(question);

            // asker info visibility/text
            RelativeLayout layoutAsker = (RelativeLayout) findViewById(R.id.layout_asker);
            if (mViewOptions.showAsker) {
                TextView txtAskerName = (TextView) layoutAsker.findViewById(R.id.text_asker_name);
                txtAskerName.setText(question.getAsker().getName());

                TextView txtAskerScore = (TextView) layoutAsker.findViewById(R.id.text_asker_score);
                txtAskerScore.setText("" + question.getAsker().getScore());

                TextView txtAskDate = (TextView) layoutAsker.findViewById(R.id.text_ask_date);
                txtAskDate.setText("Asked " + Utilities.time2str(question.getDate(Question.WhichDate.Asked)));

                Utilities.fillAvatarBitmap((ImageView) layoutAsker.findViewById(R.id.image_asker_profile), question.getAsker().getId());
                Utilities.fillFlagBitmap((ImageView) layoutAsker.findViewById(R.id.image_asker_flag), question.getAsker().getCountry());

                layoutAsker.setVisibility(View.VISIBLE);
            } else {
                layoutAsker.setVisibility(View.GONE);
            }

            // comment summary
            txt = (TextView) findViewById(R.id.text_comment_summary);
            txt.setText(commentSummary(question));
            txt.setVisibility(mViewOptions.showComments ? View.VISIBLE : View.INVISIBLE);

            // share button
            buttonShare.setOnTouchListener(new Springs.SpringsOnTouchListener(new Springs.ClickAction() {
                // Message body: an invitation line, the question text and a link built from the
                // question id, separated by blank lines.
                private String getQuestionText() {
                    String qt = question.getText();
                    String link = "http://share.example/question/" + question.getId();
                    return "Answer this question on PriraTor!\n\n" + qt + "\n\n" + link;
                }

                @Override
                public void run(View view) {
                    // Sends plain text through the system chooser, with the quoted question text
                    // in the subject.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "PriraTor: \"" + question.getText() + "\"");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getQuestionText());
                    sendIntent.setType("text/plain");
                    getMainActivity().startActivity(Intent.createChooser(sendIntent, "share question"));
                }
            }));

            buttonShare.setVisibility(mViewOptions.actionOptions.showShareAction ?
                    View.VISIBLE :
                    View.GONE);

            // world map button
            buttonWorldMap.setOnTouchListener(new Springs.SpringsOnTouchListener(new Springs.ClickAction() {
                @Override
                public void run(View view) {
                    // The whole question is passed to the world-map screen as a serializable
                    // extra.
                    Intent intent = new Intent(getMainActivity(), QuestionWorldmapActivity.class);
                    intent.putExtra("question", question);
                    getMainActivity().startActivity(intent);
                }
            }));

            buttonWorldMap.setVisibility(mViewOptions.actionOptions.showWorldMapAction ?
                    View.VISIBLE :
                    View.GONE);

            // The world-map cache is warmed from this question when it already has answer data.
            // Otherwise the question is fetched again and the cache request uses the fetched copy,
            // and only if the fetch raised no exception.
            if (question.getAnswers() != null) {
                updateWorldMapCache(question);
            } else {
                getMainActivity().getApiClient().getQuestion(new WhatUThinkApiClient.OnApiTaskComplete<Question>() {
                    @Override
                    public void run(Question result, Exception e) {
                        if (e == null) {
                            updateWorldMapCache(result);
                        }
                    }
                },getMainActivity().getAndroidDeviceId(),question.getId(), 0, 0);
            }

            // like button
            adjustLikeButton(buttonLike, question);
            buttonLike.setOnTouchListener(new Springs.SpringsOnTouchListener(new Springs.ClickAction() {
                @Override
                public void run(View view) {
                    // Tutorial questions are toggled locally, while others go through the vote
                    // API. For tutorials: None to Like adds one like, Like to None removes one,
                    // and Report to Like first removes the user's flag, then adds a like.
                    final Question.Vote newVote = question.getToggledUserLike();
                    if (question instanceof TutorialQuestion) {
                        if (question.getUserVote() == Question.Vote.Report) {
                            question.getVotes().addFlags(-1);
                        }
                        question.setUserVote(newVote);
                        question.getVotes().addLikes(newVote != Question.Vote.None ? 1 : -1);
                        adjustLikeButton(buttonLike, question);
                    } else {
                        // After a successful vote call the button is redrawn from the question's
                        // like state and count. On failure nothing changes.
                        getMainActivity().getApiClient().voteQuestion(new WhatUThinkApiClient.OnApiTaskComplete<Boolean>() {
                            @Override
                            public void run(Boolean result, Exception e) {
                                if (e == null) {
                                    adjustLikeButton(buttonLike, question);
                                }
                            }
                        }, getMainActivity().getAndroidDeviceId(),question, newVote.value);
                    }
                }
            }));

            buttonLike.setVisibility(mViewOptions.actionOptions.showLikeAction ?
                    View.VISIBLE :
                    View.GONE);

            // flag button
            final boolean isFlagged = question.getUserVote() == Question.Vote.Report;
            buttonFlag.setImageResource(isFlagged ? R.drawable.flag_red : R.drawable.flag_black);
            buttonFlag.setOnTouchListener(new Springs.SpringsOnTouchListener(new Springs.ClickAction() {
                @Override
                public void run(View view) {
                    final Question.Vote newVote = question.getToggledUserFlag();
                    // Tutorial flagging drops the user's like from the count, adds a flag (unflagging
                    // gives it back), and updateFlagButton then skips a flagged question.
                    if (question instanceof TutorialQuestion) {
                        // Example: Like to Report lowers likes by 1 and raises flags by 1, while
                        // Report to None lowers flags by 1.
                        if (question.getUserVote() == Question.Vote.Like) {
                            question.getVotes().addLikes(-1);
                        }
                        question.setUserVote(newVote);
                        question.getVotes().addFlags(newVote == Question.Vote.Report ? 1 : -1);
                        // pressing the flag is equivalent to pressing the skip...
                        updateFlagButton();
                    } else {
                        // For server questions the flag and like buttons are only updated after
                        // the vote call succeeds.
                        getMainActivity().getApiClient().voteQuestion(new WhatUThinkApiClient.OnApiTaskComplete<Boolean>() {
                            @Override
                            public void run(Boolean result, Exception e) {
                                if (e == null) {
                                    updateFlagButton();
                                }
                            }
                        }, getMainActivity().getAndroidDeviceId(),question, newVote.value);
                    }
                }
            }));

            if (isFlagged) {
                buttonLike.setVisibility(View.GONE);
            }

            // Action bar
            RelativeLayout layoutActions = (RelativeLayout) findViewById(R.id.layout_comment_summary);
            if (mViewOptions.showActions) {
                layoutActions.setVisibility(View.VISIBLE);
            } else {
                layoutActions.setVisibility(View.GONE);
            }

            // prepare to post comments
            final EditText editComment = (EditText) findViewById(R.id.edit_comment);
            editComment.setText("");
            // The keyboard's Done action posts the comment and consumes the event. Other editor
            // actions are left to the default handling.
            editComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        postComment(editComment.getText().toString());
                        handled = true;
                    }
                    return handled;
                }
            });

            ImageButton postCommentButton = (ImageButton) findViewById(R.id.postCommentButton);
            postCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postComment(editComment.getText().toString());
                }
            });

            LinearLayout layoutNewComment = (LinearLayout) findViewById(R.id.layout_new_comment);
            // The input row is removed entirely when commenting is off, while the summary above
            // keeps its own visibility rule.
            layoutNewComment.setVisibility(mViewOptions.enableCommenting ? View.VISIBLE : View.GONE);

            ListView listview = (ListView) root;
            if (question instanceof LocalQuestion) {
                listview.setBackgroundColor(getMainActivity().getResources().getColor(R.color.local_question_background));
            } else {
                listview.setBackgroundColor(getMainActivity().getResources().getColor(R.color.background_material_light));
            }

            // With comments on, a fresh CommentsAdapter is installed on every redraw. Otherwise
            // the adapter is removed so only the header is shown.
            if (mViewOptions.showComments) {
                listview.setAdapter(new CommentsAdapter(getMainActivity(), question, true));
                listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                    // endless scrolling: load more comments when nearing the end of the list
                    boolean loading = false;
                    int itemThreshold = 3;

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view,
                                         int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                        // if visible+first threshold reached loading list size,fetch data
                        if (question == null) // can not happen, but just to be safe
                            return;

                        // totalItemCount includes the header row, hence the + 1 against the
                        // comment count. Example: 20 comments on the server and 10 loaded give 11
                        // rows. Scrolled to first row 3 with 6 visible, 3 + 6 + 3 = 12 >= 11 and
                        // 11 < 21, so a request starts. It passes the loaded count 10 and 10 + 3 =
                        // 13.
                        if (!loading &&
                                (totalItemCount <= firstVisibleItem + visibleItemCount + itemThreshold) &&
                                (totalItemCount < question.getCommentCount() + 1)) {
                            loading = true;
                            final ListView listview = (ListView) view;
                            getMainActivity().getApiClient().getComments(new WhatUThinkApiClient.OnApiTaskComplete<Boolean>() {
                                @Override
                                public void run(Boolean success, Exception e) {
                                    if (success) {
                                        CommentsAdapter adapter = (CommentsAdapter) ((WrapperListAdapter) listview.getAdapter()).getWrappedAdapter();
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        Log.e(TAG,"error getting comments: " + e);
                                    }
                                    // Reset on both outcomes so a failed load can be retried by
                                    // scrolling.
                                    loading = false;
                                }
                            }, question, getMainActivity().getAndroidDeviceId(),question.getComments().size(), question.getComments().size() + itemThreshold, 2);
                        }
                    }
                });
            } else {
                listview.setAdapter(null);
            }

            if (mTutorialIndex != -1)
                addCircles();

            Log.i(TAG, "showed question " + question.getId() + ".");
        }
    }

    /**
     * Draws one circle per tutorial step: steps up to and including the current index are orange,
     * later ones grey. Example: total 5 and index 2 give orange, orange, orange, grey, grey. Old
     * circles are removed first so redraws do not stack them, and the negative side padding pulls
     * them closer together.
     */
    private void addCircles() {
        LinearLayout circles = (LinearLayout) getView().findViewById(R.id.circles_layout);
        circles.removeAllViewsInLayout();

        for (int i = 0; i < mTutorialTotal; ++i) {
            ImageView circle = new ImageView(getContext());
            circle.setPadding(-15, 0, -15, 0);
            if (i > mTutorialIndex) {
                Log.d(TAG, "grey i: " + i);
                circle.setImageDrawable(getResources().getDrawable(R.drawable.circle_grey_50));
            } else {
                Log.d(TAG, "orange i: " + i);
                circle.setImageDrawable(getResources().getDrawable(R.drawable.circle_orange_50));
            }
            circles.addView(circle);
        }
        circles.setVisibility(View.VISIBLE);
    }

    /**
     * Uses only the "global" entry of the answer statistics. The bar is shown when the options
     * allow stats and that entry exists. Otherwise it is made INVISIBLE, so it still keeps its
     * space in the layout.
     */
    private void showStatsBarIfNeeded(Question question) {
        LinearLayout layout_stats = (LinearLayout) findViewById((R.id.layout_country_stats));
        Question.AnswerStat stats = null;

        if (question.getAnswers() != null && question.getAnswers().get("global") != null) {
            stats = question.getAnswers().get("global");
        } else {
            Log.e(TAG,"questions answer stats not available: " + question);
        }

        if (mViewOptions.showStats && stats != null) {
            fixStats(stats);
            layout_stats.setVisibility(View.VISIBLE);
        } else {
            layout_stats.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles taps on both choices and skip, and is also called after a flag. Colors are reset
     * first. Before the reading time has passed, the tap only fades in the time line and shows a
     * toast; nothing is sent and no button stays highlighted.
     */
    public void onChoiceClicked(View v) {
        resetButtonColors();

        if (!currentQuestionDelayPassed) {
            // Buttons are invisible in this period.
            // If you click a user, still you will see the highly delayed result.
            // Therefore for excusing such a behaviour, we show a toast message when user clicks a
            // choice during the invisible part of the question view
            final View layoutTime = findViewById(R.id.layout_time_limit);
            ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.fade_in);
            animator.setDuration(200);
            animator.setTarget(layoutTime);
            animator.start();
            getMainActivity().showToast("Read the question and the answers more carefully.", Toast.LENGTH_SHORT);
        } else {

            // so here we know:
            // this click is for the question we think it is for.
            // current question delay passed, view interactable
            final Question questionRef = getQuestion();

            buttonSelected((Button) v, true);
            Question.Choice userChoice = Question.Choice.None;

            // The skip case has no break, but it falls through to a default that only breaks, so
            // its value stays Skipped. Any other id keeps None.
            switch (v.getId()) {
                case R.id.button_1:
                    userChoice = Question.Choice.First;
                    break;
                case R.id.button_2:
                    userChoice = Question.Choice.Second;
                    break;
                case R.id.button_skip:
                    userChoice = Question.Choice.Skipped;
                default:
                    break;
            }

            // true user choice reference
            if (questionRef instanceof LocalQuestion) {
                questionRef.setUserChoice(userChoice);
                try {
                    switch (userChoice) {
                        case First:
                            ((LocalQuestion)questionRef).getAction1().call();
                            break;
                        case Second:
                            ((LocalQuestion)questionRef).getAction2().call();
                            break;
                        case Skipped:
                            ((LocalQuestion)questionRef).getActionSkip().call();
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG,"error answering local question.", e);
                }
                observer.onLocalQuestionAnswered(this);
            } else {
                final Question.Choice finalChoice = userChoice;
                    // For server questions the choice is stored only after a successful call. On
                    // failure refreshUI redraws from the unchanged question, which removes the
                    // highlight the tap applied. Hitting the daily limit gets a toast, and other
                    // errors get a dialog.
                    getMainActivity().getApiClient().answerQuestion(new WhatUThinkApiClient.OnApiTaskComplete<Pair<Integer, Integer>>() {
                        @Override
                        public void run(Pair<Integer, Integer> result, Exception e) {
                            if (e == null) {
                                // "the current question" might have been changed since the user
                                // did a fling or pressed a button in another way.
                                // Only way to act on the questionRef properly if now everything we
                                // do is very much question specific
                                questionRef.setUserChoice(finalChoice);
                                showStatsBarIfNeeded(questionRef);

                                switch (finalChoice) {
                                    case First:
                                    case Second:
                                        observer.onQuestionAnswered(QuestionViewFragment.this,result.first,result.second);
                                        break;
                                    case Skipped:
                                        observer.onQuestionSkipped(QuestionViewFragment.this);
                                        break;
                                }
                            } else {
                                if (e instanceof LimitReachedException) {
                                    getMainActivity().showToast("Answer limit reached for the day!\nYour answer was not sent.", Toast.LENGTH_LONG);
                                    refreshUI();
                                } else {
                                    new AlertDialog.Builder(getMainActivity())
                                        .setTitle("Error answering question :(")
                                        .setMessage("Something went wrong when answering the question and we are too lazy to figure out what it was :/")
                                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) { }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                    refreshUI();
                                }
                            }
                        }
                    },getMainActivity().getAndroidDeviceId(),questionRef, finalChoice.value);
            } // else
        } // else (if currentQuestionDelayPassed)
    } // onChoiceCLicked()

    /**
     * Attaches a spring to each view with the given adjuster. Answer buttons pass 0.25 and action
     * buttons -1.
     */
    private void addBounceSprings(View[] views, float adjuster) {
        for (View current : views) {
            Springs.addSpring(current, adjuster);
        }
    }

    // Looks up views inside the inflated root view.
    private View findViewById(int viewId) {
        return root.findViewById(viewId);
    }

    /**
     * Sizes depend on the measured root width. Example: 1000 px gives 400 x 400 for each choice
     * and 100 x 100 for skip, aligned to the bottom. The new params are LinearLayout ones, so
     * these buttons must sit in LinearLayouts.
     */
    private void fixButtons() {
        int w = root.getWidth() * 2 / 5;
        buttonChoice1.setLayoutParams(new LinearLayout.LayoutParams(w, w));
        buttonChoice2.setLayoutParams(new LinearLayout.LayoutParams(w, w));

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(root.getWidth() / 10, root.getWidth() / 10);
        buttonParams.gravity = Gravity.BOTTOM;
        buttonSkip.setLayoutParams(buttonParams);
    }

    /**
     * Bar widths are weights of 0.01 plus each choice's value, so a zero value still gets a thin
     * bar. Example: 0.3 and 0.7 give weights 0.31 and 0.71. Both bars use the choice colors at
     * SELECTED_ALPHA, the labels are formatted by Utilities, and the flag image is hidden.
     */
    private void fixStats(Question.AnswerStat stats) {
        Log.i(TAG, "fixing stats...");
        RelativeLayout layout_stats_1 = (RelativeLayout) findViewById(R.id.bar_stat_1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 5, (float) 0.01 + stats.getChoice1());
        params.gravity = Gravity.CENTER;
        layout_stats_1.setLayoutParams(params);
        layout_stats_1.getBackground().setColorFilter(new PorterDuffColorFilter(Color.argb(SELECTED_ALPHA, Color.red(mChoice1Color), Color.green(mChoice1Color), Color.blue(mChoice1Color)),
                PorterDuff.Mode.SRC));

        RelativeLayout layout_stats_2 = (RelativeLayout) findViewById(R.id.bar_stat_2);
        params = new LinearLayout.LayoutParams(0, 5, (float) 0.01 + stats.getChoice2());
        params.gravity = Gravity.CENTER;
        layout_stats_2.setLayoutParams(params);
        layout_stats_2.getBackground().setColorFilter(new PorterDuffColorFilter(Color.argb(SELECTED_ALPHA, Color.red(mChoice2Color), Color.green(mChoice2Color), Color.blue(mChoice2Color)),
                PorterDuff.Mode.SRC));

        TextView text_stat_1 = (TextView) findViewById(R.id.text_stats_choice1);
        text_stat_1.setText(Utilities.getHumanFriendlyString(stats.getChoice1()));

        TextView text_stat_2 = (TextView) findViewById(R.id.text_stats_choice2);
        text_stat_2.setText(Utilities.getHumanFriendlyString(stats.getChoice2()));

        ((ImageView)findViewById(R.id.image_flag)).setVisibility(View.GONE);
        Log.i(TAG, "fixed stats!");
    }

    /**
     * Cancels any running highlight animation first. Otherwise its next update would repaint a
     * button after this reset. All three buttons then go back to the INIT_ALPHA tint of their own
     * color.
     */
    private void resetButtonColors() {
        if (mColorAnimator != null) {
            mColorAnimator.cancel();
        }
        buttonSkip.getBackground().setColorFilter(new PorterDuffColorFilter(Color.argb(INIT_ALPHA, Color.red(mSkipColor), Color.green(mSkipColor), Color.blue(mSkipColor)),
                PorterDuff.Mode.SRC));
        buttonChoice1.getBackground().setColorFilter(new PorterDuffColorFilter(Color.argb(INIT_ALPHA, Color.red(mChoice1Color), Color.green(mChoice1Color), Color.blue(mChoice1Color)),
                PorterDuff.Mode.SRC));
        buttonChoice2.getBackground().setColorFilter(new PorterDuffColorFilter(Color.argb(INIT_ALPHA, Color.red(mChoice2Color), Color.green(mChoice2Color), Color.blue(mChoice2Color)),
                PorterDuff.Mode.SRC));
    }

    private void animateButtonClick(Button button) {
        Log.i(TAG,"animating button...");
    }

    /**
     * Keeps the base color's RGB and replaces only the alpha, animating from 0x50 (80) to 0xC8
     * (200) over 350 ms. The animator is stored so resetButtonColors can cancel it.
     */
    private void animateButtonColor(final Button button, int baseColor) {
        // from alpha 80 to alpha 200
        int from = 0x50000000 | (baseColor & 0x00FFFFFF);
        int to =   0xC8000000 | (baseColor & 0x00FFFFFF);
        mColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        mColorAnimator.setDuration(350);
        mColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int color = (int) animator.getAnimatedValue();
                button.getBackground().setColorFilter(new PorterDuffColorFilter(Color.argb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)),
                        PorterDuff.Mode.SRC));
            }
        });

        mColorAnimator.start();
    }

    /**
     * Chooses the tint by view id and ignores any other button. Without animation the resource
     * color is applied with its own alpha. With animation it fades up to SELECTED_ALPHA.
     */
    private synchronized void buttonSelected(Button button, boolean animate) {
        int color;

        switch (button.getId()) {
            case R.id.button_1:
                color = mChoice1Color;
                break;
            case R.id.button_2:
                color = mChoice2Color;
                break;
            case R.id.button_skip:
                color = mSkipColor;
                break;
            default:
                return;
        }

        if (!animate) {
            button.getBackground().setColorFilter(new PorterDuffColorFilter(Color.argb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)),
                    PorterDuff.Mode.SRC));
        } else {
            animateButtonClick(button);
            animateButtonColor(button, color);
        }
    }

    /**
     * Class containing different options for how the question should be shown, state-holder.
     *
     */
    public static class QuestionViewOptions implements Serializable {
        boolean showSkipButton;
        boolean showStats;
        boolean showAsker;
        boolean showActions;
        boolean showComments;
        boolean enableCommenting;
        boolean enableAnswering;
        QuestionViewActionOptions actionOptions;

        private int booleanToInt(boolean b) { return b ? 1 : 0; }

        /**
         * Presets in constructor order: skip, stats, asker, actions, comments, commenting,
         * answering. Every preset uses HAS_ALL for the action buttons.
         */
        public static final QuestionViewOptions DISABLE_ALL = new QuestionViewOptions(false, false, false, false, false, false, false,
                QuestionViewActionOptions.HAS_ALL);

        public static final QuestionViewOptions ENABLE_ONLY_ANSWERS = new QuestionViewOptions(false, false, false,
                false, false, false, true,
                QuestionViewActionOptions.HAS_ALL);

        public static final QuestionViewOptions ENABLE_ONLY_ANSWERS_AND_SKIP = new QuestionViewOptions(true, false, false,
                false, false, false, true,
                QuestionViewActionOptions.HAS_ALL);

        /**
         * Shows stats, asker and comments, with all input disabled.
         */
        public static final QuestionViewOptions READ_ONLY = new QuestionViewOptions(false, true, true,
                false, true, false, false,
                QuestionViewActionOptions.HAS_ALL);

        public static final QuestionViewOptions DISABLE_ONLY_SKIP = new QuestionViewOptions(false, true, true,
                true, true, true, true,
                QuestionViewActionOptions.HAS_ALL);

        public static final QuestionViewOptions DISABLE_ONLY_STATS = new QuestionViewOptions(true, false, true,
                true, true, true, true,
                QuestionViewActionOptions.HAS_ALL);

        public static final QuestionViewOptions ENABLE_ALL = new QuestionViewOptions(true, true, true,
                true, true, true, true,
                QuestionViewActionOptions.HAS_ALL);

        /**
         * Arguments are stored as given, and actionOptions is not checked for null. refreshUI
         * reads it whenever a question is drawn.
         */
        public QuestionViewOptions(
                   boolean showSkipButton,
                   boolean showStats,
                   boolean showAsker,
                   boolean showActions,
                   boolean showComments,
                   boolean enableCommenting,
                   boolean enableAnswering,
                   QuestionViewActionOptions actionOptions
                )
        {
            this.showSkipButton = showSkipButton;
            this.showStats = showStats;
            this.showAsker = showAsker;
            this.showActions = showActions;
            this.showComments = showComments;
            this.enableCommenting = enableCommenting;
            this.enableAnswering = enableAnswering;
            this.actionOptions = actionOptions;
        }

        /**
         * Per-button visibility for the share, world map and like actions, read in refreshUI and
         * updateFlagButton. Serializable along with its parent.
         */
        public static class QuestionViewActionOptions implements Serializable {
            boolean showFlagAction;
            boolean showLikeAction;
            boolean showShareAction;
            boolean showWorldMapAction;

            public QuestionViewActionOptions(boolean showFlagAction, boolean showLikeAction, boolean showShareAction, boolean showWorldMapAction) {
                this.showFlagAction = showFlagAction;
                this.showLikeAction = showLikeAction;
                this.showShareAction = showShareAction;
                this.showWorldMapAction = showWorldMapAction;
            }

            /**
             * All four actions enabled. It is shared by every QuestionViewOptions preset.
             */
            public static final QuestionViewActionOptions HAS_ALL = new QuestionViewActionOptions(true, true, true, true);
        }
    }
}
