/*
 * Activity that lets the user compose a question with two choices and post it through the
 * inherited API client. The screen shows one of four panels, chosen by switchUI: the form, the
 * form under a progress bar, a quota-over panel or an error panel with a retry button. The form is
 * enabled only in ask mode, and each edit re-checks whether submit may be enabled. After the
 * profile loads, or after a retry or a successful post, reset clears the fields and picks ask or
 * quota-over mode from the remaining ask quota.
 */
package com.prirator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.common.Constants;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Question;

import java.util.Calendar;

/**
 * Acts as the click, focus and text-change listener for its own views, so one instance of each
 * callback serves every field and button.
 */
public class NewQuestionActivity extends ProfileEnabledActivity
implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {
    private static final String TAG = "newquestion_activity";

    /**
     * UI_MODE_PROGRESS keeps the form visible but disabled, while the quota-over and error modes
     * hide the form entirely.
     */
    enum UIMode {
        UI_MODE_ASK,
        UI_MODE_PROGRESS,
        UI_MODE_QUOTA_OVER,
        UI_MODE_ERROR
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newquestion);
        // set onclick listener for buttons
        setOnClickListenersToThis(new int[]{R.id.submit, R.id.button_error_retry});

        // Setup the Question EditText
        EditText txtQuestion = (EditText) findViewById(R.id.question_text);
        // An InputFilter also applies to setText, so no path can put more than the maximum number
        // of characters in the field.
        txtQuestion.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Constants.MAX_QUESTION_LENGTH)});
        txtQuestion.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txtQuestion.setHorizontallyScrolling(false);
        txtQuestion.setLines(3);
        // Together with setHorizontallyScrolling(false) and three lines, the field wraps its text,
        // and the keyboard's action key moves to the next field.
        txtQuestion.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        txtQuestion.addTextChangedListener(this);
        txtQuestion.setOnFocusChangeListener(this);

        // setup Choice EditText fields
        EditText txtChoice1 = (EditText) findViewById(R.id.choice_1);
        txtChoice1.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Constants.MAX_CHOICE_LENGTH)});
        txtChoice1.addTextChangedListener(this);
        txtChoice1.setOnFocusChangeListener(this);

        EditText txtChoice2 = (EditText) findViewById(R.id.choice_2);
        txtChoice2.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Constants.MAX_CHOICE_LENGTH)});
        txtChoice2.addTextChangedListener(this);
        txtChoice2.setOnFocusChangeListener(this);

        // Pressing Done in the last choice field hides the keyboard
        txtChoice2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });


        // setEnabled(true) runs evaluateSubmitButton before any profile exists, so submit starts
        // disabled; switchUI to progress then disables the form until onProfileLoaded replaces
        // that mode.
        setError(false);
        setEnabled(true);
        switchUI(UIMode.UI_MODE_PROGRESS);
        createLeftMenu();
        loadProfile();
    }


    @Override
    protected void onProfileLoaded() {
        // A missing profile opens ProfileActivity but does not return, so the quota check below
        // still runs and this screen still leaves progress mode.
        if (profile == null) {
            Log.w(TAG, "api error: profile is not loaded");
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        }
        // askQuota and its not-loaded marker are inherited; in that case the error panel's retry
        // button leads to loadAskQuota.
        if (askQuota == ASK_QUOTA_NOT_LOADED) {
            switchUI(UIMode.UI_MODE_ERROR);
        } else {
            reset(askQuota);
        }
    }

    /**
     * Fetches user updates and takes the second element of the returned pair as the ask quota, so
     * a quota of 0 lands on the quota-over panel through reset.
     */
    protected void loadAskQuota() {
        switchUI(UIMode.UI_MODE_PROGRESS);
        apiClient.getUserUpdates(new WhatUThinkApiClient.OnApiTaskComplete<Pair<Integer, Integer>>() {
            @Override
            public void run(Pair<Integer, Integer> quotas, Exception e) {
                if (e != null) {
                    switchUI(UIMode.UI_MODE_ERROR);
                } else {
                    reset(quotas.second);
                }
            }
        }, deviceId);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit) {
            submitQuestion();
        } else if (v.getId() == R.id.button_error_retry) {
            // retry loading the ask quota
            loadAskQuota();
        }
    }


    /**
     * Runs on every text change and on every enable, and is the only place that turns submit on;
     * setError(false) here hides an earlier post error once the user edits.
     */
    private void evaluateSubmitButton() {
        EditText question = (EditText) findViewById(R.id.question_text);
        EditText choice1 = (EditText) findViewById(R.id.choice_1);
        EditText choice2 = (EditText) findViewById(R.id.choice_2);
        Button submit = (Button) findViewById(R.id.submit);

        setError(false);

        // Limit characters counts
        int questionLength = question.getText().toString().trim().length();
        TextView txtview_question = (TextView) findViewById(R.id.text_view_limit_question);
        // The counter uses the untrimmed length while the check below uses the trimmed one, so "
        // hi " shows five characters used but counts as a two-character question.
        setLimitText(txtview_question, Constants.MAX_QUESTION_LENGTH - question.length());

        int choice1Length = choice1.getText().toString().trim().length();
        TextView txtview_choice1 = (TextView) findViewById(R.id.text_view_limit_choice1);
        setLimitText(txtview_choice1, Constants.MAX_CHOICE_LENGTH - choice1.length());

        int choice2Length = choice2.getText().toString().trim().length();
        TextView txtview_choice2 = (TextView) findViewById(R.id.text_view_limit_choice2);
        setLimitText(txtview_choice2, Constants.MAX_CHOICE_LENGTH - choice2.length());

        // Fields that are only whitespace count as empty, and submit stays disabled until a
        // profile has loaded.
        if (questionLength > 0 && questionLength <= Constants.MAX_QUESTION_LENGTH && choice1Length > 0 &&
                choice1Length <= Constants.MAX_CHOICE_LENGTH && choice2Length > 0 && choice2Length <= Constants.MAX_CHOICE_LENGTH &&
                profile != null) {
            // For example, a question of "Tea or coffee?" with choices "Tea" and "   " leaves
            // submit disabled, because the second choice trims to length 0.
            submit.setEnabled(true);
        } else {
            submit.setEnabled(false);
        }
    }

    // Set the text of the appropriate limit TextViews. Colors the text red
    // when the limit is reached
    private void setLimitText(TextView view, int remaining) {
        view.setText(remaining + " characters left");
        // Because the length filter caps input, remaining cannot go below zero; with a limit of
        // 140 and 140 characters typed, remaining is 0 and the counter turns red.
        int textColor = remaining == 0 ? 0xffcc5555 : 0xff555555;
        view.setTextColor(textColor);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // afterTextChanged is the single hook used; the other two TextWatcher methods are required
        // by the interface and do nothing.
        evaluateSubmitButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void submitQuestion() {
        // The untrimmed text is sent and also kept for the Question built on success, so both
        // carry the same strings.
        final String text =
                ((EditText) findViewById(R.id.question_text)).getText().toString();
        final String choice1 =
                ((EditText) findViewById(R.id.choice_1)).getText().toString();
        final String choice2 =
                ((EditText) findViewById(R.id.choice_2)).getText().toString();

        // Progress mode disables the fields and submit, so a second tap cannot post the same
        // question again while this request is pending.
        switchUI(UIMode.UI_MODE_PROGRESS);
        apiClient.postQuestion(new WhatUThinkApiClient.OnApiTaskComplete<WhatUThinkApiClient.PostQuestionOutput>() {
            @Override
            public void run(WhatUThinkApiClient.PostQuestionOutput result, Exception e) {
                // switch back to the ask UI whether or not the post succeeded
                switchUI(UIMode.UI_MODE_ASK);
                // A null result with no exception is treated the same as an error: the form
                // returns with the error message shown and the fields keep their text.
                if ((e != null) || (result == null)) {
                    setError(true);
                } else {
                    updateScore(result.getScore());
                    // Build a Question object from the posted data and pass it
                    // to the ShowQuestionActivity.
                    Calendar cal = Calendar.getInstance();
                    // The creation time is local device time in whole seconds; for example
                    // 1,700,000,123,456 ms becomes 1,700,000,123.
                    Question question = new Question(
                            result.getQuestionId(),
                            profile.getUser(),
                            cal.getTimeInMillis() / 1000,
                            text, choice1, choice2);
                    Intent intent = new Intent(NewQuestionActivity.this, ShowQuestionActivity.class);
                    intent.putExtra("question", question);
                    // The new activity is started before reset clears the fields, and the strings
                    // captured above stay intact when the fields are cleared.
                    startActivity(intent);

                    reset(result.getAskQuota());
                    showToast("Question submitted successfully! Answer and comment on it now!", Toast.LENGTH_LONG);
                }
            }
        }, deviceId, text, choice1, choice2);
    }

    private void reset(int askQuota) {
        // Clearing each field fires afterTextChanged, so submit is re-evaluated to disabled and
        // every counter shows the full limit again.
        int[] resets = new int[]{R.id.question_text, R.id.choice_1, R.id.choice_2};

        for (int id : resets) {
            TextView view = (TextView)findViewById(id);
            view.setText("");
        }

        updateAskQuota(askQuota);

        // Any quota of zero or less shows the quota-over panel, which leaves the form hidden and,
        // unlike ask mode, does not re-enable the fields.
        if (askQuota > 0) {
            switchUI(UIMode.UI_MODE_ASK);
        } else {
            switchUI(UIMode.UI_MODE_QUOTA_OVER);
        }
    }

    /**
     * Submit is forced off first; when enabling, evaluateSubmitButton then decides its state from
     * the current field contents.
     */
    private void setEnabled(boolean b) {
        // Submit is included so that disabling the form turns it off along with the fields.
        int[] toenable = new int[]{R.id.question_text, R.id.choice_1, R.id.choice_2, R.id.submit};

        for (int id : toenable) {
            findViewById(id).setEnabled(b);
        }
        // disable submit button, then re-evaluate it from the field contents
        findViewById(R.id.submit).setEnabled(false);
        if (b)
            evaluateSubmitButton();
    }

    /**
     * INVISIBLE rather than GONE keeps the message's space in the layout, so showing it does not
     * shift the form.
     */
    private void setError(boolean b) {
        TextView tError = (TextView) findViewById(R.id.error_message);
        int visibility = b ? View.VISIBLE : View.INVISIBLE;
        tError.setVisibility(visibility);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Reads the actual focus state of each field rather than relying on v and hasFocus, so the
        // counter ends up right whichever field's callback fires last when focus moves between
        // fields.
        EditText question = (EditText) findViewById(R.id.question_text);
        EditText choice1 = (EditText) findViewById(R.id.choice_1);
        EditText choice2 = (EditText) findViewById(R.id.choice_2);

        TextView txtview_question = (TextView) findViewById(R.id.text_view_limit_question);
        TextView txtview_choice1 = (TextView) findViewById(R.id.text_view_limit_choice1);
        TextView txtview_choice2 = (TextView) findViewById(R.id.text_view_limit_choice2);

        // At most one counter is visible; if no field has focus, all three stay hidden.
        txtview_question.setVisibility(View.INVISIBLE);
        txtview_choice1.setVisibility(View.INVISIBLE);
        txtview_choice2.setVisibility(View.INVISIBLE);

        if (question.hasFocus()) {
            txtview_question.setVisibility(View.VISIBLE);
        } else if (choice1.hasFocus()) {
            txtview_choice1.setVisibility(View.VISIBLE);
        } else if (choice2.hasFocus()) {
            txtview_choice2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every call hides all four panels first, so exactly one mode's panels are visible afterwards.
     */
    private void switchUI(UIMode mode) {
        LinearLayout layoutAskLimit = (LinearLayout) findViewById(R.id.layout_ask_limit);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_loading);
        ScrollView layoutNewQuestion = (ScrollView) findViewById(R.id.layout_new_question);
        RelativeLayout layoutError = (RelativeLayout) findViewById(R.id.layout_error);

        // set all the ui elements invisible first
        layoutAskLimit.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        layoutNewQuestion.setVisibility(View.INVISIBLE);
        layoutError.setVisibility(View.INVISIBLE);

        if (mode == UIMode.UI_MODE_PROGRESS) {
            layoutNewQuestion.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // Progress overlays the still-visible form, so it stays readable while its inputs are
            // disabled.
            setEnabled(false);
        } else if (mode == UIMode.UI_MODE_ASK) {
            layoutNewQuestion.setVisibility(View.VISIBLE);
            setEnabled(true);
        } else if (mode == UIMode.UI_MODE_QUOTA_OVER) {
            // Quota-over and error modes do not call setEnabled, so the fields keep the state left
            // by the previous mode.
            layoutAskLimit.setVisibility(View.VISIBLE);
        } else if (mode == UIMode.UI_MODE_ERROR) {
            layoutError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each id must exist in the current layout, or findViewById returns null and setting the
     * listener throws.
     */
    private void setOnClickListenersToThis(int [] ids) {
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }
}
