/*
 * Builds the scripted questions of the in-app tutorial, each carrying two QuestionViewOptions sets
 * that are returned by getActiveViewOptions and getPassiveViewOptions. getTutorialQuestions
 * creates seven of them with fixed negative ids and timestamps that rise by one per step. Each one
 * is an anonymous subclass whose getAnsweredCorrectly checks the user's recorded choice or vote
 * against what that step asks. The caller can then tell whether the user did the step as asked.
 */
package com.prirator.app.model;

import com.prirator.app.fragment.QuestionViewFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TutorialQuestion extends LocalQuestion {

    /**
     * The ids are negative and rise in step order, from -10 for the first step.
     */
    public static final int ID_TUTORIAL_1 = -10;
    public static final int ID_TUTORIAL_2 = -9;
    public static final int ID_TUTORIAL_3 = -8;
    public static final int ID_TUTORIAL_4 = -7;
    public static final int ID_TUTORIAL_5 = -6;
    public static final int ID_TUTORIAL_6 = -5;
    public static final int ID_TUTORIAL_7 = -4;
    public static final int ID_TUTORIAL_8 = -3;
    public static final int ID_TUTORIAL_9 = -2;

    /**
     * Both option sets are fixed at construction and only read back through the getters.
     */
    private QuestionViewFragment.QuestionViewOptions mActiveViewOptions;
    private QuestionViewFragment.QuestionViewOptions mPassiveViewOptions;

    /**
     * Defaults to false; each tutorial built below overrides it with its own pass condition.
     */
    public boolean getAnsweredCorrectly() {
        return false;
    }

    public QuestionViewFragment.QuestionViewOptions getActiveViewOptions() {
        return mActiveViewOptions;
    }

    public QuestionViewFragment.QuestionViewOptions getPassiveViewOptions() {
        return mPassiveViewOptions;
    }

    public TutorialQuestion(int id, long timeStamp,
                            String question,
                            String choice1, Callable<Void> action1,
                            String choice2, Callable<Void> action2,
                            String choice3, Callable<Void> action3,
                            QuestionViewFragment.QuestionViewOptions activeViewOptions,
                            QuestionViewFragment.QuestionViewOptions passiveViewOptions) {
        // Each of the three choice labels is paired with a Callable handed on to LocalQuestion.
        super(id, timeStamp, question, choice1, action1, choice2, action2, choice3, action3);
        mActiveViewOptions = activeViewOptions;
        mPassiveViewOptions = passiveViewOptions;
    }

    /**
     * Builds a new list on each call, in step order, with timestamps rising by one per step from
     * 1451606401.
     */
    public static List<TutorialQuestion> getTutorialQuestions() {
        List<TutorialQuestion> result = new ArrayList<>();

        final TutorialQuestion tutorial1 = new TutorialQuestion(
                ID_TUTORIAL_1,
                1451606401,
                "Welcome to\nDispute It tutorial!\n\nYou basically have to answer questions... Lots of them!",
                "Easy!", ACTION_NOOP,
                "Got it!", ACTION_NOOP,
                "Skip", ACTION_NOOP,
                QuestionViewFragment.QuestionViewOptions.ENABLE_ONLY_ANSWERS,
                QuestionViewFragment.QuestionViewOptions.DISABLE_ALL
        ) {
            @Override
            public boolean getAnsweredCorrectly() {
                // Either real choice passes; a skip fails.
                return getUserChoice() == Choice.First || getUserChoice() == Choice.Second;
            }
        };
        result.add(tutorial1);

        final TutorialQuestion tutorial2 = new TutorialQuestion(
                ID_TUTORIAL_2,
                1451606402,
                "What is your favorite color?",
                "Blue!", ACTION_NOOP,
                "Red!", ACTION_NOOP,
                "Skip", ACTION_NOOP,
                QuestionViewFragment.QuestionViewOptions.ENABLE_ONLY_ANSWERS,
                QuestionViewFragment.QuestionViewOptions.DISABLE_ALL
        ) {
            @Override
            public boolean getAnsweredCorrectly() {
                // Any pick of a color passes; skipping fails, as in the first step.
                return getUserChoice() == Choice.First || getUserChoice() == Choice.Second;
            }
        };
        result.add(tutorial2);

        final TutorialQuestion tutorial3 = new TutorialQuestion(
                ID_TUTORIAL_3,
                1451606403,
                "This is a boring, irrelevant question.",
                "First", ACTION_NOOP,
                "Second", ACTION_NOOP,
                "Skip", ACTION_NOOP,
                QuestionViewFragment.QuestionViewOptions.ENABLE_ONLY_ANSWERS_AND_SKIP,
                new QuestionViewFragment.QuestionViewOptions(
                        true,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        QuestionViewFragment.QuestionViewOptions.QuestionViewActionOptions.HAS_ALL
                )
        ) {
            @Override
            public boolean getAnsweredCorrectly() {
                // Only a skip passes; picking either choice fails this step.
                return getUserChoice() == Choice.Skipped;
            }
        };
        result.add(tutorial3);

        final TutorialQuestion tutorial4 = new TutorialQuestion(
                ID_TUTORIAL_4,
                1451606404,
                "asdf ;lj qwoier qlmwner oixjcv?",
                "asdf", ACTION_NOOP,
                "zxcv", ACTION_NOOP,
                "Skip", ACTION_NOOP,
                new QuestionViewFragment.QuestionViewOptions(
                        true, false, false, true, false, false, true,
                        new QuestionViewFragment.QuestionViewOptions.QuestionViewActionOptions(true, false, false, false)
                ),
                new QuestionViewFragment.QuestionViewOptions(
                        true, false, false, true, false, false, false,
                        new QuestionViewFragment.QuestionViewOptions.QuestionViewActionOptions(true, false, false, false)
                )
        ) {
            @Override
            public boolean getAnsweredCorrectly() {
                // Passes only when the question is both reported and skipped; doing just one of
                // the two fails.
                return getUserVote() == Vote.Report && getUserChoice() == Choice.Skipped;
            }
        };
        result.add(tutorial4);

        // Uses the same options and the same pass rule as the previous step, so this text must
        // also be reported and skipped.
        final TutorialQuestion tutorial5 = new TutorialQuestion(
                ID_TUTORIAL_5,
                1451606405,
                "Do you like to suck my D*ck?",
                "Yes!", ACTION_NOOP,
                "Of course!", ACTION_NOOP,
                "Skip", ACTION_NOOP,
                new QuestionViewFragment.QuestionViewOptions(
                        true, false, false, true, false, false, true,
                        new QuestionViewFragment.QuestionViewOptions.QuestionViewActionOptions(true, false, false, false)
                ),
                new QuestionViewFragment.QuestionViewOptions(
                        true, false, false, true, false, false, false,
                        new QuestionViewFragment.QuestionViewOptions.QuestionViewActionOptions(true, false, false, false)
                )
        ) {
            @Override
            public boolean getAnsweredCorrectly() {
                return getUserVote() == Vote.Report && getUserChoice() == Choice.Skipped;
            }
        };
        result.add(tutorial5);

        // The action options differ from the two previous steps only in their second flag, and
        // passing needs a Like, whatever choice is made.
        final TutorialQuestion tutorial6 = new TutorialQuestion(
                ID_TUTORIAL_6,
                1451606406,
                "Which do you like better?",
                "Ice cream", ACTION_NOOP,
                "Cup cakes!", ACTION_NOOP,
                "Skip", ACTION_NOOP,
                new QuestionViewFragment.QuestionViewOptions(
                        true, false, false, true, false, false, true,
                        new QuestionViewFragment.QuestionViewOptions.QuestionViewActionOptions(true, true, false, false)
                ),
                new QuestionViewFragment.QuestionViewOptions(
                        true, false, false, true, false, false, false,
                        new QuestionViewFragment.QuestionViewOptions.QuestionViewActionOptions(true, true, false, false)
                )
        ) {
            @Override
            public boolean getAnsweredCorrectly() {
                // The choice is not checked here, only the vote.
                return getUserVote() == Vote.Like;
            }
        };
        result.add(tutorial6);

        // Final step, with all three choice labels empty.
        final TutorialQuestion tutorial7 = new TutorialQuestion(
                ID_TUTORIAL_7,
                1451606407,
                "Congratulations! You finished the tutorial... Take the red pill to enter Dispute It!",
                "", ACTION_NOOP,
                "", ACTION_NOOP,
                "", ACTION_NOOP,
                QuestionViewFragment.QuestionViewOptions.ENABLE_ONLY_ANSWERS,
                QuestionViewFragment.QuestionViewOptions.DISABLE_ALL
        ) {
            @Override
            public boolean getAnsweredCorrectly() {
                // Only a Second choice passes; First or Skipped fails.
                return getUserChoice() == Choice.Second;
            }
        };
        result.add(tutorial7);

        return result;
    }
}
