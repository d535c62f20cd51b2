/*
 * Shows how different demographic groups answered a question. Once the profile and user updates
 * have loaded, it takes the question from the intent, or fetches it from the server by id. It then
 * fills the question text, the two choice headers and a DemographicAdapter list. A question passed
 * in the intent without answers has its extra swapped for its id, and loadQuestion runs again so
 * it takes the server path.
 */
package com.prirator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.prirator.app.DemographicAdapter;
import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Question;

public class QuestionDemographicActivity extends ProfileEnabledActivity {
    private static final String TAG = "question_dem_activity";

    public static final int GetCommentCount = 3; /* this is the number of comments for reply and comment threads */
    public static final int GetReplyCount = 2;

    private Question question = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_questiondemographic);

        // With every flag true, loadProfile may start ProfileActivity when no profile is stored,
        // and it also fetches the quotas; onProfileLoaded runs only after both have finished.
        loadProfile();
    }

    @Override
    protected void onProfileLoaded() {
        Log.i(TAG, "onProfileLoaded");

        // The profile can still be null when ProfileActivity returned without storing one, so the
        // user is sent there again instead of loading a question.
        if (profile == null) {
            Log.w(TAG, "api error: profile is not loaded");

            Intent i = new Intent(this, ProfileActivity.class);
            startActivity(i);
            return;
        }

        createLeftMenu(true);

        /* see if a question was given */
        loadQuestion();
    }

    private void showQuestion() {
        TextView txtQuestion = (TextView) findViewById(R.id.text_question_text);
        txtQuestion.setText(question.getText());

        TextView txtChoice1 = (TextView) findViewById(R.id.text_header_choice1);
        txtChoice1.setText(question.getChoice1());
        TextView txtChoice2 = (TextView) findViewById(R.id.text_header_choice2);
        txtChoice2.setText(question.getChoice2());

        // set the demographic adapter to display the details
        ListView listview = (ListView) findViewById( R.id.listview_demographic );
        // The adapter reads its rows from the question itself, so this method needs question to be
        // non-null; loadQuestion sets it before every call.
        listview.setAdapter(new DemographicAdapter(this, question));
    }


    private void loadQuestion() {
        Intent i = getIntent();

        // An id extra takes precedence over a serialized question; showQuestion runs from the
        // callback only when no exception came back.
        if (i.hasExtra("questionId")) {
            apiClient.getQuestion(new WhatUThinkApiClient.OnApiTaskComplete<Question>() {
                @Override
                public void run(Question result, Exception e) {
                    if (e == null) {
                        question = result;
                        showQuestion();
                    }
                }
            }, deviceId, i.getIntExtra("questionId", 0), GetCommentCount, GetReplyCount);
        } else {
            question = (Question) i.getSerializableExtra("question");

            // A passed question without answers lacks the data the demographic list shows, so it
            // is fetched again by id.
            if (question.getAnswers() == null) {
                /* make sure that we dont try to load the question from the local intent infinite times */
                i.removeExtra("question");
                i.putExtra("questionId", question.getId());

                // This recursion runs once at most: the intent now holds questionId, so the second
                // call takes the server branch.
                loadQuestion(); /* retry to load the question */
            } else {
                showQuestion();
            }
        }
    }
}
