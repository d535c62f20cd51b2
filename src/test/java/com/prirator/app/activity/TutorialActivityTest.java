/*
 * Walks TutorialActivity through its seven TutorialQuestion steps. Each step appears as a new
 * page. An answer counts only after the reading delay, and only if it is the step's correct
 * answer. A correct answer on the last step finishes the activity with RESULT_OK. page() reads the
 * newest page's question view, energy() reads the menu's answer-energy counter, and helpsShown
 * counts the ShowcaseView overlays showing in the window. These helpers need the activity stored
 * in the tutorial field first. Further cases cover recreation mid-tutorial, the delay itself, and
 * each step's correctness rule checked on the model alone.
 */
package com.prirator.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.prirator.app.AppTestBase;
import com.prirator.app.fragment.PlayQuestionFragment;
import com.prirator.app.model.Question.Choice;
import com.prirator.app.model.Question.Vote;
import com.prirator.app.model.TutorialQuestion;
import com.prirator.app.prirator.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TutorialActivityTest extends AppTestBase {

    /**
     * Set by each case before any helper runs; every helper reads its views from here.
     */
    private TutorialActivity tutorial;

    /** The active page's question view. */
    private View page() {
        // Pages are appended as steps advance, so the current step sits at the last adapter index.
        // Its PlayQuestionFragment holds an inner question view fragment whose view has the texts
        // and buttons.
        ViewPager pager = tutorial.findViewById(R.id.pager_question);
        int last = pager.getAdapter().getCount() - 1;
        return ((PlayQuestionFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(last))
                .getQuestionViewFragment().getView();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String question() {
        return text(page(), R.id.text_question);
    }

    /**
     * The counter's view is absent on the welcome step, which gives null; otherwise its inner text
     * view holds the number left.
     */
    private String energy() {
        View counter = tutorial.findViewById(R.id.menu_answer_energy);
        return counter == null ? null : text(counter, R.id.text);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Reads past the delay (which also brings up the step's help), then taps. */
    private void choose(int buttonId) {
        // Ten seconds of main-looper time pass before the tap; the checks after each choose rely
        // on this being past that step's delay.
        idle(10);
        tap(page().findViewById(buttonId));
    }

    /**
     * Counts each ShowcaseView in the whole view tree that reports isShowing, by recursing into
     * every ViewGroup; an overlay that is in the tree but hidden adds nothing.
     */
    private static int helpsShown(View view) {
        int n = view instanceof ShowcaseView && ((ShowcaseView) view).isShowing() ? 1 : 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                n += helpsShown(((ViewGroup) view).getChildAt(i));
        return n;
    }

    @Test
    public void sevenStepsAdvanceOnlyOnCorrectAnswersToResultOk() {
        // Enters through the launcher intent: the loading screen starts the tutorial for a result,
        // and the intent it used is relaunched here, so the tutorial runs as that route opens it.
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.setClassName(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class.getName());
        LoadingScreenActivity loading = launch(LoadingScreenActivity.class, main);
        tutorial = launch(TutorialActivity.class,
                shadowOf(loading).getNextStartedActivityForResult().intent);
        // The welcome step shows no energy counter.
        assertTrue(question().startsWith("Welcome to"));
        assertNull(energy());

        // Any answer passes the welcome step; the counter then appears with 4.
        choose(R.id.button_1);
        assertEquals("What is your favorite color?", question());
        assertEquals("4", energy());
        // Two more seconds on this step leave exactly one help overlay showing.
        idle(2);
        assertEquals(1, helpsShown(tutorial.getWindow().getDecorView()));
        choose(R.id.button_2);
        assertEquals("This is a boring, irrelevant question.", question());
        choose(R.id.button_1);                               // wrong: only skip passes
        assertEquals("This is a boring, irrelevant question.", question());
        // The counter reads 3 after the colour answer and the rejected first choice here.
        assertEquals("3", energy());
        choose(R.id.button_skip);
        assertEquals("asdf ;lj qwoier qlmwner oixjcv?", question());
        choose(R.id.button_skip);                            // wrong: report and skip
        assertEquals("asdf ;lj qwoier qlmwner oixjcv?", question());
        // Toast count before reporting: the report-and-skip must pass without raising any toast,
        // since the delay has already run out.
        int toasts = ShadowToast.shownToastCount();
        choose(R.id.question_flag_button);
        // The fifth step again needs report and skip.
        assertEquals("Do you like to suck my D*ck?", question());
        assertEquals("one skip, no early second one", toasts, ShadowToast.shownToastCount());
        choose(R.id.question_flag_button);
        assertEquals("Which do you like better?", question());
        // The sixth step wants a like along with any answer: the like button's label shows the
        // count 1, then the first answer passes.
        tap(page().findViewById(R.id.question_like_button));
        assertEquals("1", text(page(), R.id.question_like_button));
        choose(R.id.button_1);
        assertTrue(question().startsWith("Congratulations!"));
        // Energy reads 2 on the last step.
        assertEquals("2", energy());
        choose(R.id.button_1);                               // wrong: only the second passes
        assertFalse(tutorial.isFinishing());
        // No help overlay is left showing on the last step.
        assertEquals(0, helpsShown(tutorial.getWindow().getDecorView()));
        choose(R.id.button_2);
        // The second answer on the last step finishes the activity with RESULT_OK.
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
    }

    @Test
    public void recreatedTutorialGoesOnFromItsStep() {
        // setup runs the activity through create, start and resume; recreate destroys and rebuilds
        // it like a rotation, so the field must be pointed at the new instance.
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        tutorial = controller.get();
        choose(R.id.button_1);
        choose(R.id.button_2);
        tutorial = controller.recreate().get();   // a rotation
        // Two correct answers led to the third step; the rebuilt activity must show that step and
        // still accept its skip.
        assertEquals("This is a boring, irrelevant question.", question());
        choose(R.id.button_skip);
        assertEquals("asdf ;lj qwoier qlmwner oixjcv?", question());
    }

    @Test
    public void readDelayHoldsAnEarlyChoiceBack() {
        // The first tap comes at once and is held back with the warning toast.
        tutorial = launch(TutorialActivity.class);
        tap(page().findViewById(R.id.button_1));
        assertEquals("Read the question and the answers more carefully.",
                ShadowToast.getTextOfLatestToast());
        idle(2);                                             // about 3.9 s for this step's text
        // After two seconds the delay is still running: a second toast appears, the welcome step
        // stays, and there is no counter yet.
        tap(page().findViewById(R.id.button_2));
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(question().startsWith("Welcome to"));
        assertNull(energy());
        // Two more seconds, four in all, clear the delay: the tap moves on to the colour step
        // without another toast.
        idle(2);
        tap(page().findViewById(R.id.button_2));
        assertEquals("What is your favorite color?", question());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void eachStepPassesOnlyOnItsOwnAnswer() {
        // step -> {choice, vote, correct}: either answer, either answer, skip alone,
        // report and skip (twice), like with any answer, the second answer only
        Object[][] cases = {
                {0, Choice.First, Vote.None, true}, {0, Choice.Skipped, Vote.None, false},
                {1, Choice.Second, Vote.None, true}, {1, Choice.Skipped, Vote.None, false},
                {2, Choice.Skipped, Vote.None, true}, {2, Choice.First, Vote.None, false},
                {3, Choice.Skipped, Vote.Report, true}, {3, Choice.Skipped, Vote.None, false},
                {3, Choice.First, Vote.Report, false}, {4, Choice.Skipped, Vote.Report, true},
                {4, Choice.Second, Vote.Report, false}, {5, Choice.Skipped, Vote.Like, true},
                {5, Choice.First, Vote.None, false}, {6, Choice.Second, Vote.None, true},
                {6, Choice.First, Vote.None, false}, {6, Choice.Skipped, Vote.None, false}};
        // The step list is read for each case and must hold seven steps. c[3] is a Boolean, so
        // assertEquals compares it with the boxed result, and the printed case array serves as the
        // failure message.
        for (Object[] c : cases) {
            List<TutorialQuestion> steps = TutorialQuestion.getTutorialQuestions();
            assertEquals(7, steps.size());
            TutorialQuestion step = steps.get((Integer) c[0]);
            step.setUserChoice((Choice) c[1]);
            step.setUserVote((Vote) c[2]);
            assertEquals(java.util.Arrays.toString(c), c[3], step.getAnsweredCorrectly());
        }
    }
}
