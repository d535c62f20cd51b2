/*
 * Shows a world map image for a question, with a share button that sends the question text and a
 * link. The screen starts in progress mode and loads the profile without user updates. It then
 * resolves the question from the intent, either fetched by id or passed serialized, and asks
 * WorldMapCache for its bitmap. On success the bitmap is rotated 90 degrees on the UI thread and
 * the screen switches from the progress layout to the map.
 */
package com.prirator.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prirator.app.ApiLRUCache;
import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.WorldMapCache;
import com.prirator.app.common.Springs;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Question;

public class QuestionWorldmapActivity extends ProfileEnabledActivity
{
    private static final String TAG = "question_map_activity";

    public static final int GetCommentCount = 3; /* this is the number of comments for reply and comment threads */
    public static final int GetReplyCount = 2;

    /**
     * switchUI keeps exactly one of the two matching layouts visible.
     */
    enum UIMode {
        UI_MODE_MAP,
        UI_MODE_PROGRESS
    }

    private ImageButton mButtonShare;

    private Question question = null;

    // The objects to store our image in
    // bitmap is the original image.
    private Bitmap bitmap;
    // rotatedBitmap is the rotated image for display
    private Bitmap rotatedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_worldmap);

        mButtonShare = (ImageButton) findViewById(R.id.button_share);
        // The spring listener wraps the touch handling; the ClickAction's run receives the pressed
        // button.
        Springs.addSpring(mButtonShare);
        mButtonShare.setOnTouchListener(new Springs.SpringsOnTouchListener(new Springs.ClickAction()
                {
                    // The share body is a fixed lead line, the question text, then a link carrying
                    // the question id and worldmap=1, e.g. id 42 gives .../question/42?worldmap=1.
                    // ShowQuestionActivity reads that flag from a view intent's URL and opens this
                    // activity.
                    private String getQuestionText() {
                        String questionText = question.getText();
                        String questionUrl = "http://quizapp.example/question/" + question.getId() + "?worldmap=1";

                        return "See what people think on PriraTor!\n\n" + questionText + "\n\n" + questionUrl;
                    }

                    @Override
                    public void run(View activeButton) {
                        // Uses the question set by loadQuestion; the chooser lets the user pick
                        // the app that receives the plain-text share.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "PriraTor: \"" + question.getText() + "\"");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getQuestionText());
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, "share world map"));
                    }
                }));

        // The progress layout stays visible until setBitmap switches to the map.
        switchUI(UIMode.UI_MODE_PROGRESS);

        // The third flag false skips fetching user updates, so onProfileLoaded fires as soon as
        // the profile is known; the quotas still come from shared prefs in onResume.
        loadProfile(true, true, false);
    }

    @Override
    protected void onProfileLoaded() {
        Log.i(TAG, "onProfileLoaded");

        // The profile may still be null after ProfileActivity returns without storing one, so the
        // user is sent back there and no question is loaded.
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
        // The cache is looked up by question. Success posts to the UI thread before touching any
        // views. Failure only logs, so the progress layout stays shown.
        WorldMapCache.getInstance().getObject(question, new ApiLRUCache.ObjectLoadedCallback<Bitmap>() {
            @Override
            public void failed(Exception e) {
                Log.w(TAG, "warning loading bitmap! " + e);
            }

            @Override
            public void succeeded(final Bitmap result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setBitmap(result);
                    }
                });
            }
        });
    }

    /*
     * Helper method to rotate a bitmap.
     */
    private static Bitmap rotateBitmap(final Bitmap sourceBitmap, final int degrees) {
        // postRotate by the given degrees; e.g. 90 turns a W×H image into H×W, and the true flag
        // filters the resampled pixels.
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
    }

    /*
     * Set a new bitmap.
     * This method saves the bitmap in a member variable.
     * It rotates the bitmap by 90 degrees and passes it on to the widget.
     *
     * @param newBitmap The new bitmap.
     */
    private void setBitmap(final Bitmap newBitmap) {
        // Save the original bitmap.
        bitmap = newBitmap;

        // This is the rotated bitmap.
        rotatedBitmap = rotateBitmap(bitmap, 90);

        // We pass the rotated bitmap to the widget.
        ImageView map = (ImageView) findViewById(R.id.map);
        map.setImageBitmap(rotatedBitmap);

        // The map becomes visible only once a bitmap has been set.
        switchUI(UIMode.UI_MODE_MAP);
    }


    private void loadQuestion() {
        Intent i = getIntent();

        // On the id path a failed fetch shows a toast and closes the activity.
        if (i.hasExtra("questionId")) {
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
            }, deviceId, i.getIntExtra("questionId", 0), GetCommentCount, GetReplyCount);
        } else {
            question = (Question) i.getSerializableExtra("question");

            // A map already cached for this question is shown directly, without checking answers
            // or fetching again.
            if (WorldMapCache.getInstance().get(question) != null) {
                showQuestion();
            } else if (question.getAnswers() == null) {
                /* make sure that we dont try to load the question from the local intent infinite times */
                i.removeExtra("question");
                i.putExtra("questionId", question.getId());

                // This runs once more at most: the extra is now questionId, so that call takes the
                // server branch.
                loadQuestion(); /* retry to load the question */
            } else {
                showQuestion();
            }
        }
    }

    private void switchUI(UIMode mode) {
        LinearLayout layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
        FrameLayout layoutContent = (FrameLayout) findViewById(R.id.top_frame_layout);

        // Both layouts are hidden first, so any mode other than the two handled below leaves both
        // hidden.
        layoutProgress.setVisibility(View.INVISIBLE);
        layoutContent.setVisibility(View.INVISIBLE);

        if (mode == UIMode.UI_MODE_PROGRESS) {
            layoutProgress.setVisibility(View.VISIBLE);
        } else if (mode == UIMode.UI_MODE_MAP) {
            layoutContent.setVisibility(View.VISIBLE);
        }
    }
}
