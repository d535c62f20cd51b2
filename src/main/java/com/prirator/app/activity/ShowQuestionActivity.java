package com.prirator.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.prirator.R;
import com.prirator.app.fragment.QuestionViewFragment;
import com.prirator.app.model.Question;

public class ShowQuestionActivity extends ProfileEnabledActivity implements QuestionViewFragment.Observer {

    private static final String TAG = "show_question_activity";

    /**
     * In loadQuestion, EXTRA_PARAM_QUESTION_ID wins over EXTRA_PARAM_QUESTION. With neither, the
     * question id comes from the URL of an ACTION_VIEW intent.
     */
    public static final String EXTRA_PARAM_QUESTION = "question";
    public static final String EXTRA_PARAM_QUESTION_ID = "questionId";
    public static final String EXTRA_PARAM_GOTO_PLAY = "gotoplay";
    public static final String EXTRA_PARAM_SHOW_BACK = "showbackbutton";

    public static final int GetCommentCount = 3; /* this is the number of comments for reply and comment threads */
    public static final int GetReplyCount = 2;

    enum UIMode {
        UI_MODE_QUESTION,
        UI_MODE_PROGRESS
    }

    private Question question = null;

    private QuestionViewFragment questionViewFragment = null;

    /* If question is loaded by getting the next question from the play activity,
    then we have to show a dialog and continue the play activity if the user says "yes" */
    private boolean gotoPlay = false;

    /**
     * Only "Yes" acts, opening PlayActivity on top of this screen. "No" just closes the dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //yes -> play
                    Intent i = new Intent(ShowQuestionActivity.this, PlayActivity.class);
                    startActivity(i);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //no
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_question);

        questionViewFragment = (QuestionViewFragment) getSupportFragmentManager()
                .findFragmentById(R.id.question_fragment);
        questionViewFragment.setOptions(QuestionViewFragment.QuestionViewOptions.DISABLE_ONLY_SKIP);
        questionViewFragment.setObserver(this);

        // The question loads only from onProfileLoaded, after both the profile and the quotas are
        // in.
        loadProfile();
    }

    /**
     * @param hasFocus Called when the current {@link Window} of the activity gains or loses
     *      focus.  This is the best indicator of whether this activity is visible
     *      to the user.  The default implementation clears the key tracking
     *      state, so should always be called.
     *
     *      Note that this provides information about global focus state, which
     *      is managed independently of activity lifecycles.  As such, while focus
     *      changes will generally have some relation to lifecycle changes (an
     *      activity that is stopped will not generally get window focus), you
     *      should not rely on any particular order between the callbacks here and
     *      those in the other lifecycle methods such as {@link #onResume}.
     *
     *      As a general rule, however, a resumed activity will have window focus...
     *      unless it has displayed other dialogs or popups that take input focus,
     *      in which case the activity itself will not have focus when the other
     *      windows have it.    Likewise, the system may display system-level windows
     *      such as the status bar notification panel or a system alert, which will
     *      temporarily take window input focus without pausing the foreground
     *      activity.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void loadQuestion() {
        Intent i = getIntent();

        if (i.hasExtra(EXTRA_PARAM_QUESTION_ID)) {
            // Only this branch reads gotoPlay and the back-button flag. Every other entry leaves
            // gotoPlay false.
            gotoPlay = i.getBooleanExtra(EXTRA_PARAM_GOTO_PLAY, false);
            createLeftMenu(i.getBooleanExtra(EXTRA_PARAM_SHOW_BACK, false));

            switchUI(UIMode.UI_MODE_PROGRESS);

            apiClient.getQuestion(new WhatUThinkApiClient.OnApiTaskComplete<Question>() {
                @Override
                public void run(Question result, Exception e) {
                    if (e == null) {
                        question = result;
                        showQuestion();
                    } else {
                        showToast("Cannot load the question.", Toast.LENGTH_LONG);
                        finish();
                    }
                }
            }, deviceId, i.getIntExtra(EXTRA_PARAM_QUESTION_ID, 0), GetCommentCount, GetReplyCount);
        } else if (i.hasExtra(EXTRA_PARAM_QUESTION)) {
            createLeftMenu(true);
            question = (Question) i.getSerializableExtra(EXTRA_PARAM_QUESTION);

            showQuestion();
        }
        else {
            createLeftMenu(false);

            String action = i.getAction();
            Uri data = i.getData();

            Log.i(TAG, "action: " + action + " url: " + data);

            if(Intent.ACTION_VIEW.equals(action)) {
                // For a path like /question/42 the id is 42. A tail that does not parse gives -1,
                // which is still sent as the question id.
                int questionId = getQuestionIdFromUrlPath(data.getPath());
                // A shared link carries worldmap=1, so this screen goes on to the world map once
                // the question loads.
                boolean showWorldmap = data.getBooleanQueryParameter("worldmap", false);

                switchUI(UIMode.UI_MODE_PROGRESS);

                apiClient.getQuestion(new WhatUThinkApiClient.OnApiTaskComplete<Question>() {
                    @Override
                    public void run(Question result, Exception e) {
                        if (e == null) {
                            question = result;
                            showQuestion();

                            if (showWorldmap) {
                                Intent i = new Intent(ShowQuestionActivity.this, QuestionWorldmapActivity.class);
                                // The whole question is passed, so the map screen skips its own
                                // fetch when the map is cached or answers are present.
                                i.putExtra("question", question);
                                startActivity(i);
                            }
                        } else {
                            showToast("Cannot load the question.", Toast.LENGTH_LONG);
                            finish();
                        }
                    }
                }, deviceId, questionId, GetCommentCount, GetReplyCount);

            } else {
                Log.w(TAG, "activity started with unexpected intent action: " + action);
            }
        }
    }


    /**
     * Takes everything after the last '/'. For example, "/q/17" gives 17, while "/q/17/" leaves an
     * empty tail and gives -1.
     */
    private int getQuestionIdFromUrlPath(String urlPath) {
        int questionId = -1;
        try {
            questionId = Integer.parseInt(urlPath.substring(
                    urlPath.lastIndexOf('/') + 1,
                    urlPath.length()));

        } catch (Exception ex) {
            Log.w(TAG, "error parsing question id from url (" + urlPath + "): " + ex.getMessage());
        }

        return questionId;
    }

    private void showQuestion() {
        switchUI(UIMode.UI_MODE_QUESTION);

        questionViewFragment.setQuestion(question);

        maybeShowHelp(R.id.button_worldmap,
                getString(R.string.help_title_worldmap),
                getString(R.string.help_text_worldmap));
    }

    @Override
    public void onQuestionAnswered(QuestionViewFragment qvf, int newScore, int answerQuota) {
        // Both setters write to prefs and refresh the menu, so other screens read the new
        // values when they resume.
        updateScore(newScore);
        updateAnswerQuota(answerQuota);
        // In the play flow the dialog offers to go on answering in PlayActivity.
        if (gotoPlay) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to answer more questions?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        }
    }

    @Override
    public void onLocalQuestionAnswered(QuestionViewFragment qvf) {
        // this call back activated when question is answered locally but
        // submission to the server is not done yet. This call back currently
        // not used here.
    }

    @Override
    public void onQuestionSkipped(QuestionViewFragment qvf) {
        // not supported in this activity
    }

    @Override
    protected void onProfileLoaded() {
        // called only when the profile is loaded, then I check if from intent:
        // 1) questionId is passed -> I load the question id and show it
        // 2) question is passed -> I show it
        // 3) none, I load the question whose id is in the url of a view intent

        loadQuestion();
    }

    private void switchUI(UIMode mode) {
        LinearLayout layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
        View questionView = getSupportFragmentManager().findFragmentById(R.id.question_fragment).getView();

        // Both views are hidden first and then one is shown, so each mode leaves exactly one
        // visible.
        layoutProgress.setVisibility(View.INVISIBLE);
        questionView.setVisibility(View.INVISIBLE);

        if (mode == UIMode.UI_MODE_PROGRESS) {
            layoutProgress.setVisibility(View.VISIBLE);
        } else if (mode == UIMode.UI_MODE_QUESTION) {
            questionView.setVisibility(View.VISIBLE);
        }
    }
}
