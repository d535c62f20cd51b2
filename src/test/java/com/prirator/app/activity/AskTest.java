/*
 * Drives NewQuestionActivity the way a user does: it waits for the ask energy to load, fills the
 * three fields, submits, and then checks the screen, the next started activity and what the server
 * stored.
 */
package com.prirator.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prirator.app.model.Question;
import com.prirator.app.prirator.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Asking a question on NewQuestionActivity. */
public class AskTest extends QuestionJobsBase {

    /**
     * The spinner hides once the energy request returns, whether it succeeded or failed, so
     * callers then check which layout is shown.
     */
    private static NewQuestionActivity open() throws Exception {
        NewQuestionActivity a = launch(NewQuestionActivity.class);
        waitFor("ask energy", () -> !shown(a, R.id.progress_loading));
        return a;
    }

    private static boolean shown(NewQuestionActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns whether submit became enabled, which tells the test whether the form accepts these
     * texts.
     */
    private static boolean fill(NewQuestionActivity a, String q, String c1, String c2) {
        ((EditText) a.findViewById(R.id.question_text)).setText(q);
        ((EditText) a.findViewById(R.id.choice_1)).setText(c1);
        ((EditText) a.findViewById(R.id.choice_2)).setText(c2);
        return a.findViewById(R.id.submit).isEnabled();
    }

    private static void submit(NewQuestionActivity a) throws Exception {
        tap(a.findViewById(R.id.submit));
        waitFor("post", () -> !shown(a, R.id.progress_loading));
    }

    @Test
    public void askingPostsTheQuestionAndShowsIt() throws Exception {
        saveProfile(52.52, 13.40);
        user("device-b", 48.86, 2.35);
        // A fresh user shows 5 ask energy (see the retry test), so three earlier asks leave the 2
        // asserted below.
        for (int i = 0; i < 3; i++)
            ask(DEVICE, "Old question " + i + "?", "Yes", "No");
        NewQuestionActivity a = open();
        assertEquals("2", menu(a, R.id.menu_ask_energy));

        assertFalse("only spaces", fill(a, "   ", "Tea", "Coffee"));
        assertTrue(fill(a, "Tea or coffee?", "Tea", "Coffee"));
        // performClick does not idle the main looper the way tap does, so the next check sees the
        // button while the post is still running.
        a.findViewById(R.id.submit).performClick();
        assertFalse("no second post while the first runs", a.findViewById(R.id.submit).isEnabled());
        waitFor("post", () -> !shown(a, R.id.progress_loading));
        Intent show = nextStarted(a);
        Question posted = (Question) show.getSerializableExtra("question");
        assertEquals("Tea or coffee?", posted.getText());
        assertEquals("", text(a, R.id.question_text) + text(a, R.id.choice_1) + text(a, R.id.choice_2));
        assertEquals("Question submitted successfully! Answer and comment on it now!", ShadowToast.getTextOfLatestToast());
        assertEquals("8", menu(a, R.id.menu_score));
        assertEquals("1", menu(a, R.id.menu_ask_energy));
        // Reading the questions as another device shows that the post reached the server, not only
        // the screen.
        assertTrue(call("getquestions", "deviceId", "device-b", "count", "9", "commentCount", "0",
                "commentReplyCount", "0").toString().contains("Tea or coffee?"));

        // Both forms of the wording are allowed.
        assertTrue(text(show(show), R.id.text_ask_date).matches("Asked (just )?now"));

        // This ask spends the last ask energy (1 to 0), so the screen switches to the ask-limit
        // layout.
        fill(a, "Summer or winter?", "Summer", "Winter");
        submit(a);
        assertTrue("last ask energy used", shown(a, R.id.layout_ask_limit));
    }

    @Test
    public void submitNeedsTrimmedTextWithinTheLimits() throws Exception {
        saveProfile(52.52, 13.40);
        NewQuestionActivity a = open();
        assertFalse("empty", fill(a, "", "", ""));
        assertFalse("blank choice", fill(a, "Why?", " ", "No"));
        assertTrue(fill(a, " Why? ", "Yes", "No"));
        // The asserted counters fit a 50-character choice limit: "No" leaves 48, and 60 C's are
        // cut to 50, which leaves 0. The question is cut from 130 characters to 120.
        assertTrue(fill(a, "Q".repeat(130), "C".repeat(60), "No"));
        assertEquals(120, text(a, R.id.question_text).length());

        a.findViewById(R.id.choice_1).requestFocus();
        TextView counter = a.findViewById(R.id.text_view_limit_choice1);
        assertEquals("0 characters left", counter.getText().toString());
        // The counter turns red when nothing is left and stays grey otherwise, and only the
        // focused field's counter is shown.
        assertEquals(0xffcc5555, counter.getCurrentTextColor());
        assertFalse(shown(a, R.id.text_view_limit_question));
        assertTrue(shown(a, R.id.text_view_limit_choice1));
        a.findViewById(R.id.choice_2).requestFocus();
        counter = a.findViewById(R.id.text_view_limit_choice2);
        assertEquals("48 characters left", counter.getText().toString());
        assertEquals(0xff555555, counter.getCurrentTextColor());
    }

    @Test
    public void failedLoadRetryFailedPostAndNoEnergy() throws Exception {
        saveProfile(52.52, 13.40);
        // With the server stopped before the screen opens, the energy load fails and the retry
        // layout shows.
        stopServer();
        NewQuestionActivity a = open();
        assertTrue("retry screen", shown(a, R.id.layout_error));
        startServerAgain();
        // startServerAgain starts an empty server, so the user has to be created again before
        // retrying.
        saveProfile(52.52, 13.40);
        tap(a.findViewById(R.id.button_error_retry));
        waitFor("form after retry", () -> !shown(a, R.id.progress_loading));
        assertTrue(shown(a, R.id.layout_new_question));
        assertEquals("5", menu(a, R.id.menu_ask_energy));

        fill(a, "Up or down?", "Up", "Down");
        // A failed post keeps the form and the typed text, shows the error and starts no screen.
        stopServer();
        submit(a);
        assertTrue(shown(a, R.id.error_message));
        assertTrue(shown(a, R.id.layout_new_question));
        assertEquals(null, nextStarted(a));
        startServerAgain();

        // Five asks use all of a fresh user's ask energy, so a newly opened screen shows the limit
        // at once.
        saveProfile(52.52, 13.40);
        for (int i = 0; i < 5; i++)
            ask(DEVICE, "Question " + i + "?", "Yes", "No");
        assertTrue("no ask energy", shown(open(), R.id.layout_ask_limit));
    }
}
