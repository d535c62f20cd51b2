/*
 * A Question written by the fixed LOCAL_USER. Besides its two choice texts, it carries a skip
 * label and three Callable actions, one each for choice 1, choice 2 and skip; the setters let
 * those actions be replaced after construction.
 */
package com.prirator.app.model;

import java.util.concurrent.Callable;

public class LocalQuestion extends Question {

    /**
     * Fixed negative ids mark the local questions: ID_RATE is -1, and the four tutorial ids run
     * from -2 to -5.
     */
    public static final int ID_RATE = -1;
    public static final int ID_TUTORIAL_1 = -2;
    public static final int ID_TUTORIAL_2 = -3;
    public static final int ID_TUTORIAL_3 = -4;
    public static final int ID_TUTORIAL_4 = -5;

    private final String skipString;

    public static final User LOCAL_USER = new User(0, "Dispute It!");

    /**
     * Marked transient, so Java serialization skips them, and a copy read back holds null actions
     * until they are set again.
     */
    private transient Callable<Void> action1;
    private transient Callable<Void> action2;
    private transient Callable<Void> actionSkip;

    /**
     * Action that has no effect and returns null, for a choice that needs no action.
     */
    public static final Callable<Void> ACTION_NOOP = new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            return null;
        }
    };

    public LocalQuestion(int id, long timestamp, String question, String choice1, Callable<Void> action1, String choice2, Callable<Void> action2, String skipString, Callable<Void> actionSkip) {
        // Every local question gets LOCAL_USER as its author, whatever the caller passes.
        super(id, LOCAL_USER, timestamp, question, choice1, choice2);
        this.action1 = action1;
        this.action2 = action2;
        this.actionSkip = actionSkip;
        this.skipString = skipString;
    }

        public String getSkipString () {
            return skipString;
        }

        public Callable<Void> getAction1 () {
            return action1;
        }

        public void setAction1 (Callable < Void > action1) {
            this.action1 = action1;
        }

        public Callable<Void> getAction2 () {
            return action2;
        }

        public void setAction2 (Callable < Void > action2) {
            this.action2 = action2;
        }

        public Callable<Void> getActionSkip () {
            return actionSkip;
        }

        public void setActionSkip (Callable < Void > actionSkip) {
            this.actionSkip = actionSkip;
        }
    }
