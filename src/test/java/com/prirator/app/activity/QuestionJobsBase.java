package com.prirator.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.prirator.app.AppTestBase;
import com.prirator.app.prirator.R;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the ask, question and comment tests. */
public abstract class QuestionJobsBase extends AppTestBase {
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent showIntent(int questionId) {
        return new Intent(RuntimeEnvironment.getApplication(), ShowQuestionActivity.class)
                .putExtra("questionId", questionId);
    }

    /** ShowQuestionActivity started with the intent, once its question is drawn. */
    static ShowQuestionActivity show(Intent intent) throws Exception {
        ShowQuestionActivity s = launch(ShowQuestionActivity.class, intent);
        waitFor("question", () -> text(s, R.id.text_question).length() > 0);
        return s;
    }
}
