/*
 * Drives ShowQuestionActivity through its ways in. One is an intent naming a question id, with the
 * gotoplay and showbackbutton extras. Another is a VIEW link whose path ends in the id. The third
 * is either of these with the server down. Questions and answers are created through the base
 * class helpers before the screen opens. myChoice then asks the server directly what this device
 * chose, so the checks do not rest on what the screen shows. An early tap inside the reading delay
 * only raises a toast.
 */
package com.prirator.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.prirator.app.model.Question;
import com.prirator.app.prirator.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One question on ShowQuestionActivity, from a notification, a list row or a link. */
public class ShowQuestionTest extends QuestionJobsBase {

    /**
     * Fetches the question as DEVICE sees it, with no comments or replies; optInt turns a missing
     * myChoice key into -1, meaning the server holds no answer from this device.
     */
    private static int myChoice(int questionId) throws Exception {
        JSONObject q = call("showquestion", "deviceId", DEVICE, "questionId", "" + questionId,
                "commentCount", "0", "commentReplyCount", "0");
        return q.optInt("myChoice", -1);
    }

    /**
     * A VIEW intent carrying the link as its data, bound to ShowQuestionActivity by setClass, so
     * the activity itself has to make sense of the URL.
     */
    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClass(RuntimeEnvironment.getApplication(), ShowQuestionActivity.class);
    }

    /** Asks n questions from other devices, five a device (the daily ask energy). */
    private static void askMany(int n) throws Exception {
        // The device index is (i - 1) / 5: questions 1-5 come from device-0, 6-10 from device-1
        // and 11-12 from device-2. The i % 5 == 1 check creates each device's user before its
        // first question. The cases rely on question i getting id i.
        for (int i = 1; i <= n; i++) {
            String device = "device-" + ((i - 1) / 5);
            if (i % 5 == 1)
                user(device, 48.86, 2.35);
            ask(device, "Question " + i + "?", "Yes " + i, "No " + i);
        }
    }

    @Test
    public void notificationQuestionIsAnsweredThenPlayGoesOn() throws Exception {
        saveProfile(52.52, 13.40);
        askMany(2);
        // Another device picks the second choice of question 2, so after this device picks the
        // first, the stats read 1 and 1.
        answer("device-0", 2, 1);
        // gotoplay makes the closing dialog lead on to PlayActivity; the back button is turned
        // off.
        ShowQuestionActivity s = show(showIntent(2).putExtra("gotoplay", true)
                .putExtra("showbackbutton", false));
        assertEquals("Question 2?", text(s, R.id.text_question));
        assertEquals("Yes 2", text(s, R.id.button_1));

        // Tapping at once is too early: the toast shows, and after settle the server still has no
        // choice from this device.
        tap(s.findViewById(R.id.button_1));
        assertEquals("Read the question and the answers more carefully.", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals("too early: nothing sent", -1, myChoice(2));

        // Nine seconds of main-looper time are past the delay for this short text, so the next tap
        // sends the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        tap(s.findViewById(R.id.button_1));
        // The "answer more?" dialog appears only after the answer has been sent, so waiting for it
        // orders the checks after the server call.
        waitFor("answer more?", () -> ShadowDialog.getLatestDialog() != null);
        // Choice 0 is the first answer; score 1 and energy 29 are the menu counters after this
        // single counted answer.
        assertEquals(0, myChoice(2));
        assertEquals("1", menu(s, R.id.menu_score));
        assertEquals("29", menu(s, R.id.menu_answer_energy));
        assertEquals("1", text(s, R.id.text_stats_choice1));
        assertEquals("1", text(s, R.id.text_stats_choice2));

        // The positive button is clicked and the main looper idled, so the started activity is
        // recorded before nextStarted reads it.
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayActivity.class.getName(), nextStarted(s).getComponent().getClassName());
    }

    @Test
    public void linkOpensItsQuestionAndTheWorldMap() throws Exception {
        saveProfile(52.52, 13.40);
        // Twelve questions, so that id 12 from the link exists.
        askMany(12);
        ShowQuestionActivity s = show(link("http://share.example/question/12"));
        assertEquals("Question 12?", text(s, R.id.text_question));
        settle();
        // Without worldmap=1, the screen starts nothing after loading.
        assertNull("no map without worldmap=1", nextStarted(s));

        // A link on another host with worldmap=1 still opens its question, and it also starts the
        // world map, handing it the loaded Question as a serializable extra.
        s = show(link("http://quizapp.example/question/3?worldmap=1"));
        assertEquals("Question 3?", text(s, R.id.text_question));
        Intent map = nextStarted(s);
        assertEquals(QuestionWorldmapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(3, ((Question) map.getSerializableExtra("question")).getId());

        // A path segment that is not a number gives no id: the question text stays empty and the
        // progress layout stays visible.
        ShowQuestionActivity bad = launch(ShowQuestionActivity.class, link("http://share.example/question/x3"));
        settle();
        assertEquals("no id, no question", "", text(bad, R.id.text_question));
        assertEquals(View.VISIBLE, bad.findViewById(R.id.layout_progress).getVisibility());
    }

    /**
     * Returns the first ImageButton among the toolbar's children, taken here as the home button.
     */
    private static ImageButton homeButton(ShowQuestionActivity s) {
        Toolbar toolbar = s.findViewById(R.id.toolbar);
        for (int i = 0; ; i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                return (ImageButton) toolbar.getChildAt(i);
    }

    @Test
    public void unreachableServerClosesTheScreenWithAMessage() throws Exception {
        saveProfile(52.52, 13.40);
        // Both entry points, the id extra and the link, must close the screen and show the load
        // error when the server cannot be reached.
        stopServer();
        for (Intent intent : new Intent[] {showIntent(1), link("http://quizapp.example/question/1")}) {
            ShowQuestionActivity s = launch(ShowQuestionActivity.class, intent);
            waitFor("the screen to close", s::isFinishing);
            assertEquals("Cannot load the question.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backArrowFollowsShowBackButton() throws Exception {
        saveProfile(52.52, 13.40);
        askMany(1);
        // With showbackbutton false, the home icon is the drawer arrow and clicking it keeps the
        // screen open; with true, it is another drawable and clicking it finishes the screen.
        ShowQuestionActivity drawer = show(showIntent(1).putExtra("showbackbutton", false));
        assertTrue(homeButton(drawer).getDrawable() instanceof DrawerArrowDrawable);
        homeButton(drawer).performClick();
        assertFalse(drawer.isFinishing());

        ShowQuestionActivity row = show(showIntent(1).putExtra("showbackbutton", true));
        assertFalse(homeButton(row).getDrawable() instanceof DrawerArrowDrawable);
        homeButton(row).performClick();
        assertTrue(row.isFinishing());
    }
}
