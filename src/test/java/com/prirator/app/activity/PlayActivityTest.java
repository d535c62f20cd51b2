/*
 * Drives PlayActivity end to end against the test server that AppTestBase provides. Each test
 * seeds questions as a second user and launches the activity as DEVICE. It then taps buttons on
 * the pager's last page and waits for texts, toasts, menu values or server state. The before step
 * runs ahead of every test and creates both users. A tap is refused until a read delay has passed,
 * so most taps follow an idle of the main looper. Answer energy and per-question choices are read
 * back from the server through the userupdates and showquestion calls.
 */
package com.prirator.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.prirator.app.AppTestBase;
import com.prirator.app.prirator.R;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PlayActivityTest extends AppTestBase {
    /**
     * Device id of the user who asks the seeded questions; it differs from DEVICE, the device the
     * activity plays as.
     */
    private static final String ASKER = "device-b";
    /**
     * Exact text of the screen shown once answer energy reaches zero; waitForText matches it
     * whole.
     */
    private static final String LIMIT = "You have answered all you can for today. Ask a question instead!";

    @Before
    public void users() throws Exception {
        // Stores the playing device's profile. Without it, PlayActivity starts ProfileActivity for
        // a result instead of loading questions, as profileThatArrivesAfterResumeShowsTheQuestions
        // shows.
        saveProfile(52.52, 13.40);
        user(ASKER, 48.86, 2.35);
    }

    /**
     * Asks the three questions in this order. On a server with no earlier questions they get ids
     * 1, 2 and 3, which mine(2) and mine(3) rely on.
     */
    private static void seedThree() throws Exception {
        ask(ASKER, "Tea or coffee?", "Tea", "Coffee");
        ask(ASKER, "Cats or dogs?", "Cats", "Dogs");
        ask(ASKER, "Sea or hills?", "Sea", "Hills");
    }

    /** The page the pager treats as current: the last one. */
    private static View page(PlayActivity play, int fromEnd) {
        // The index counts back from the end: with three pages, fromEnd 0 reads index 2 and
        // fromEnd 1 reads index 1, the page answered just before.
        ViewPager pager = play.findViewById(R.id.pager_question);
        int index = pager.getAdapter().getCount() - 1 - fromEnd;
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static List<String> texts(PlayActivity play) {
        // Only the current page's texts are read, so a text still visible on an earlier page does
        // not end a wait.
        return visibleTexts(page(play, 0));
    }

    private static void tapOn(PlayActivity play, int id) {
        tap(page(play, 0).findViewById(id));
    }

    private static void readDelayPasses() {
        // Advances the main looper's clock by 2 seconds, past the read delay of the short seeded
        // questions; longer texts need more, as readDelayGrowsWithTheTextLength shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void waitForText(PlayActivity play, String text) throws InterruptedException {
        waitFor(text, () -> texts(play).contains(text));
    }

    private static int energy() throws Exception {
        // Remaining answer energy on the server, from the answerLimit field; these tests start it
        // at 30.
        return call("userupdates", "deviceId", DEVICE).getInt("answerLimit");
    }

    private static JSONObject mine(int questionId) throws Exception {
        // The server's view of one question for DEVICE; the tests read the myChoice and myVote
        // fields from it.
        return call("showquestion", "deviceId", DEVICE, "questionId", "" + questionId);
    }

    @Test
    public void playsQuestionsOneByOneUntilNoneAreLeft() throws Exception {
        seedThree();
        PlayActivity play = launch(PlayActivity.class);
        waitForText(play, "Tea or coffee?");
        // The menu shows the energy as text, 30 before any answer.
        assertEquals("30", menu(play, R.id.menu_answer_energy));

        tapOn(play, R.id.button_1); // too early: refused
        // Settling lets the refusal toast be posted before it is read; the unchanged energy of 30
        // shows the refused tap reached no server.
        settle();
        assertEquals("Read the question and the answers more carefully.", ShadowToast.getTextOfLatestToast());
        assertEquals(30, energy());

        readDelayPasses();
        // After the delay, the same tap counts: the score becomes 1 and the energy goes from 30 to
        // 29.
        tapOn(play, R.id.button_1);
        waitForText(play, "Cats or dogs?");
        assertEquals("1", menu(play, R.id.menu_score));
        assertEquals("29", menu(play, R.id.menu_answer_energy));
        // The answered page stays in the pager, one before the current page, and now shows country
        // stats with one vote for choice 1, this device's.
        View previous = page(play, 1);
        assertTrue(previous.findViewById(R.id.layout_country_stats).isShown());
        assertEquals("1", ((TextView) previous.findViewById(R.id.text_stats_choice1)).getText().toString());

        readDelayPasses();
        // Liking the second question sets its like button text to 1, after which the server
        // reports myVote 0 for question 2.
        tapOn(play, R.id.question_like_button);
        waitFor("like", () -> "1".equals(((TextView) page(play, 0).findViewById(R.id.question_like_button)).getText().toString()));
        assertEquals(0, mine(2).getInt("myVote"));
        // Skipping records myChoice 2 for question 2, and the energy stays 29 at the end, so a
        // skip costs no energy.
        tapOn(play, R.id.button_skip);
        waitForText(play, "Sea or hills?");
        assertEquals(2, mine(2).getInt("myChoice"));

        readDelayPasses();
        // Flagging the last question records myVote 2 and the same myChoice 2 as a skip, and
        // empties the queue. The activity then starts NewQuestionActivity and shows a toast.
        tapOn(play, R.id.question_flag_button);
        waitForText(play, "No more questions for now.");
        assertEquals(2, mine(3).getInt("myVote"));
        assertEquals(2, mine(3).getInt("myChoice"));
        assertEquals(NewQuestionActivity.class.getName(), nextStarted(play).getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have answered all the questions"));
        // Only the one real answer cost energy: 30 - 1 = 29. The skip and the flag took none.
        assertEquals(29, energy());
    }

    @Test
    public void readDelayGrowsWithTheTextLength() throws Exception {
        // 110 + 55 + 55 = 220 characters: 8 s
        ask(ASKER, "q".repeat(110), "a".repeat(55), "b".repeat(55));
        PlayActivity play = launch(PlayActivity.class);
        waitFor("question", () -> texts(play).contains("q".repeat(110)));
        // Seven seconds of idling is one second short of the 8 s delay, so the next tap is refused
        // and the energy stays 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        tapOn(play, R.id.button_2); // 1 s early: refused
        settle();
        assertEquals(30, energy());
        // Another 1.5 s brings the total to 8.5 s, past the delay, so the tap on the second choice
        // is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        tapOn(play, R.id.button_2);
        waitFor("answer", () -> "29".equals(menu(play, R.id.menu_answer_energy)));
        // button_2 is stored as myChoice 1, so choices count from 0.
        assertEquals(1, mine(1).getInt("myChoice"));
    }

    @Test
    public void noAnswerEnergyShowsTheLimitScreen() throws Exception {
        // i / 5 assigns questions 0 to 4 to asker-0, through questions 25 to 29 to asker-5. That
        // gives 30 questions, "Question 0?" to "Question 29?", with ids 1 to 30.
        for (int i = 0; i < 6; i++)
            user("asker-" + i, 35.68, 139.69);
        for (int i = 0; i < 30; i++)
            ask("asker-" + i / 5, "Question " + i + "?", "Yes", "No");
        seedThree();
        // Answering ids 1 to 29 uses 29 of the 30 energy. "Question 29?" (id 30) is left ahead of
        // the three seeded questions, ids 31 to 33.
        for (int i = 1; i <= 29; i++)
            answer(DEVICE, i, 0);

        PlayActivity play = launch(PlayActivity.class);
        waitForText(play, "Question 29?");
        assertEquals("1", menu(play, R.id.menu_answer_energy));
        readDelayPasses();
        // The last unit of energy goes on this answer: the energy drops to 0, the score rises to
        // 30 (one per answer), and the limit screen replaces the next question.
        tapOn(play, R.id.button_2);
        waitForText(play, LIMIT);
        assertEquals("0", menu(play, R.id.menu_answer_energy));
        assertEquals("30", menu(play, R.id.menu_score));
        // The limit screen's new question button starts NewQuestionActivity.
        tapOn(play, R.id.button_answer_limit_newquestion);
        assertEquals(NewQuestionActivity.class.getName(), nextStarted(play).getComponent().getClassName());

        // a later visit with a question still open goes straight to the limit screen
        PlayActivity again = launch(PlayActivity.class);
        waitForText(again, LIMIT);
        // "Tea or coffee?" is still unanswered but is not shown at all.
        assertFalse(texts(again).contains("Tea or coffee?"));
    }

    @Test
    public void stoppedServerShowsErrorAndRetryRecovers() throws Exception {
        // With the server down, the first load ends in the error view.
        stopServer();
        PlayActivity play = launch(PlayActivity.class);
        waitForText(play, "Cannot load questions.");

        startServerAgain();
        // The restarted server holds no users or questions, so the before step and the seeding run
        // again before the retry.
        users();
        seedThree();
        // Retry loads the questions anew, and the first seeded one appears.
        tapOn(play, R.id.button_error_retry);
        waitForText(play, "Tea or coffee?");
    }

    @Test
    public void unansweredQuestionsSurviveStopAndStart() throws Exception {
        seedThree();
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class).setup();
        waitForText(controller.get(), "Tea or coffee?");
        readDelayPasses();
        tapOn(controller.get(), R.id.button_1);
        waitForText(controller.get(), "Cats or dogs?");
        PlayActivity play = controller.recreate().get();   // a rotation
        waitForText(play, "Cats or dogs?");

        // Stopping writes the unanswered questions to the play_questions string set. After one
        // answer, two of the three remain, and the answered one is left out.
        controller.pause().stop();
        Set<String> saved = prefs().getStringSet("play_questions", null);
        assertEquals(2, saved.size());
        assertFalse(saved.toString().contains("Tea or coffee?"));

        stopServer();
        startServerAgain(); // empty: what shows now comes from prefs
        // On restart the activity shows "Cats or dogs?" from the saved set even though the server
        // has no questions, and it removes the key afterwards.
        controller.restart().start().resume();
        settle();
        assertTrue(texts(play).contains("Cats or dogs?"));
        assertNull(prefs().getStringSet("play_questions", null));
    }

    @Test
    public void profileThatArrivesAfterResumeShowsTheQuestions() throws Exception {
        seedThree();
        // Taking the profile out of prefs makes PlayActivity request one from ProfileActivity on
        // launch.
        String saved = prefs().getString("profilejson", null);
        prefs().edit().remove("profilejson").commit();
        PlayActivity play = launch(PlayActivity.class);
        ShadowActivity.IntentForResult profile = shadowOf(play).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
        // The profile is put back before RESULT_OK arrives, as ProfileActivity leaves it once
        // done; the result alone then makes the activity load and show questions.
        prefs().edit().putString("profilejson", saved).commit();
        shadowOf(play).receiveResult(profile.intent, Activity.RESULT_OK, null);
        waitForText(play, "Tea or coffee?");
    }

    @Test
    public void questionsThatArriveAfterLeavingAreDropped() throws Exception {
        // The activity is created and torn down while its load request is held; counting the latch
        // down lets the response arrive after destroy.
        CountDownLatch release = holdRequests();
        Robolectric.buildActivity(PlayActivity.class).setup().pause().stop().destroy();
        release.countDown();
        // There is no assertion: the test passes as long as handling the late response throws
        // nothing.
        settle();   // the answer reaches a page without a view
    }

    @Test
    public void ratePromptAfterFivePassedQuestionsAndNeverIsKept() throws Exception {
        seedThree();
        // Three runs, with a first run six days ago (6 * 86400 seconds, in seconds since the
        // epoch), are the run history for which the prompt is expected here.
        prefs().edit().putInt("app_runs", 3)
                .putLong("first_run_timestamp", System.currentTimeMillis() / 1000 - 6 * 86400).commit();
        // With four questions already passed, the next pass is the fifth.
        setStatic(PlayActivity.class, "questionsPassed", 4);
        PlayActivity play = launch(PlayActivity.class);
        waitForText(play, "Tea or coffee?");
        readDelayPasses();
        // A skip counts as a passed question, so this fifth pass brings the rating prompt instead
        // of the next question.
        tapOn(play, R.id.button_skip);
        waitForText(play, "Would you like to rate and review Dipute It?");
        assertTrue(texts(play).containsAll(List.of("Yes!", "Later", "Never")));
        // Showing the prompt stores a nonzero rate_last_shown.
        assertTrue(prefs().getLong("rate_last_shown", 0) > 0);

        // The read delay applies to the prompt too; button_2 on it sets rate_never and moves on to
        // the next question.
        readDelayPasses();
        tapOn(play, R.id.button_2);
        waitForText(play, "Cats or dogs?");
        assertTrue(prefs().getBoolean("rate_never", false));
    }
}
