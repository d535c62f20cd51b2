/*
 * Holds one two-choice question with its comment tree, the current user's choice and vote,
 * like/flag totals and per-country answer counts, and converts all of it from and to JSON.
 * parseJSON and parseJSONAsSingleQuestion build questions: the constructor sets defaults, then
 * addJSONComments, handleVotesResponse and handleAnswerResponse overwrite them from the response.
 * Comments are inner-class instances bound to their question and kept in SortedCommentSet trees
 * ordered by creation time, then id: newest first at the top level, oldest first among replies.
 * Data fetched again is folded in with mergeWithQuestion and addComment, which update the stored
 * entry in place instead of adding a duplicate.
 */
package com.prirator.app.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality, hash code and natural order all use id alone, so two instances with the same id count
 * as the same question in sets and maps whatever their other fields hold.
 */
public class Question implements Comparable<Question>, Serializable {

    public enum WhichDate {Asked, Answered, Liked}

    private static final String TAG = "question";
    private int id;
    private User asker;
    private long createdDateTime;
    private String text;
    private String choice1;
    private String choice2;
    private int commentCount;
    /**
     * commentCount is taken from the JSON count, not from the number of comments held, so the two
     * can differ.
     */
    private SortedCommentSet comments;

    private Vote userVote;
    /**
     * userVoteTime and userChoiceTime stay 0 until a response carrying myVote or myChoice sets
     * them.
     */
    private long userVoteTime;
    private Choice userChoice;
    private long userChoiceTime;
    /**
     * Stays null until addJSONAnswers runs; keys are the country names exactly as they appear in
     * the JSON.
     */
    private Map<String, AnswerStat> answers;
    private VoteStat votes;

    /**
     * As a non-static inner class, each Comment is bound to an enclosing Question, which is why
     * parsing goes through Question.parseJSONAsComment.
     */
    public class Comment implements Serializable {

        private int id;
        private User commenter;
        private long createdDateTime;
        private String text;
        private int replyCount;
        private SortedCommentSet replies;
        private Vote userVote;
        private VoteStat votes;

        public Comment(int id, User commenter, long createdDateTime, String text) {
            this.id = id;
            this.commenter = commenter;
            this.createdDateTime = createdDateTime;
            this.text = text;
            replyCount = 0;
            // Replies are kept oldest first, the reverse of top-level comments.
            replies = new SortedCommentSet(true);
            userVote = Vote.None;
            votes = new VoteStat(0, 0);
        }

        /**
         * Copies every field except id and createdDateTime, so the comment keeps its place in any
         * sorted set. Replies are merged one by one through addComment rather than replaced, so
         * replies held only here remain. An id mismatch is only logged and the merge still goes
         * ahead.
         */
        public void mergeWithComment(Comment newComment) {
            if (newComment.getId() != id)
                Log.e(TAG, "merging comments with different ids!");
            commenter = newComment.getCommenter();
            text = newComment.getText();
            replyCount = newComment.getReplyCount();
            userVote = newComment.getUserVote();
            votes = newComment.getVotes();
            for (Comment comment : newComment.getReplies())
                replies.addComment(comment);
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject jObject = new JSONObject();
            jObject.put("commentId", getId())
                    .put("commenter", commenter.toJSON())
                    .put("createdDateTime", createdDateTime)
                    .put("comment", text);
            if (votes != null)
                jObject.put("votes", votes.toJSON());
            // value equals the constant's ordinal, which is how handleVotesResponse reads it back
            // through Vote.values().
            jObject.put("myVote", userVote.value);
            JSONObject jReplies = new JSONObject();
            jReplies.put("count", replyCount);
            // Replies are written under keys "0", "1", ... in set order, the layout addJSONReplies
            // reads back.
            int index = 0;
            for (Comment r : replies)
                jReplies.put("" + (index++), r.toJSON());
            jObject.put("replies", jReplies);
            return jObject;
        }

        public void addJSONReplies(JSONObject jReplies) throws JSONException {
            // replyCount is taken as sent, independently of how many replies are parsed below.
            replyCount = jReplies.getInt("count");
            int replyKey = 0;
            // Reads consecutive keys starting at "0" and stops at the first one missing: with keys
            // 0, 1 and 3, only the first two are parsed.
            while (jReplies.has(String.valueOf(replyKey))) {
                JSONObject jReply = jReplies.getJSONObject(String.valueOf(replyKey));
                // parseJSONAsComment belongs to the enclosing Question, so each reply is created
                // under the same question.
                Comment reply = parseJSONAsComment(jReply);
                replies.addComment(reply);
                replyKey++;
            }
        }

        public void addJSONVotes(JSONObject jVotes) throws JSONException {
            // The JSON dislikes field feeds VoteStat's flags count.
            votes = new VoteStat(jVotes.getInt("likes"), jVotes.getInt("dislikes"));
        }

        public void addReply(Comment comment) {
            replies.addComment(comment);
        }

        public SortedCommentSet getReplies() {
            return replies;
        }

        public List<Comment> getRepliesAsList() {
            return replies.asList();
        }

        public void setReplyCount(int count) {
            replyCount = count;
        }

        public int getReplyCount() {
            return replyCount;
        }


        public int getId() {
            return id;
        }

        public User getCommenter() {
            return commenter;
        }

        public long getCreatedDateTime() {
            return createdDateTime;
        }

        public String getText() {
            return text;
        }

        public Vote getUserVote() {
            return userVote;
        }

        public VoteStat getVotes() {
            return votes;
        }

        public void setUserVote(Vote vote) {
            userVote = vote;
        }

        /**
         * Gives the vote to send when the user taps like: Like becomes None, and any other vote,
         * Report included, becomes Like.
         */
        public Vote getToggledUserLike() {
            return userVote == Vote.Like ? Vote.None : Vote.Like;
        }

        /**
         * Same toggle as the like case, between Report and None.
         */
        public Vote getToggledUserFlag() {
            return userVote == Vote.Report ? Vote.None : Vote.Report;
        }

        public void handleVotesResponse(JSONObject jObject) throws JSONException {
            if (jObject.has("votes"))
                addJSONVotes(jObject.getJSONObject("votes"));
            // myVote is an index into Vote.values(), 0 to 3 matching each value field, and a
            // number outside that range throws ArrayIndexOutOfBoundsException. Without the key the
            // vote resets to None, and without votes the totals keep their old values.
            if (jObject.has("myVote"))
                setUserVote(Vote.values()[jObject.getInt("myVote")]);
            else
                setUserVote(Vote.None);
        }

    }

    /**
     * TreeSet decides membership with the comparator, not equals, so two comments with the same
     * creation time and id are one entry.
     */
    public class SortedCommentSet extends TreeSet<Comment> implements Serializable {
        public SortedCommentSet(boolean ascending) {
            // Descending order reverses the comparator, putting the newest comment first.
            super(ascending ? commentComparator : Collections.reverseOrder(commentComparator));
        }

        public void addComment(Comment comment) {
            if (this.contains(comment)) {
                // A one-element subSet fetches the instance already stored that compares equal to
                // comment, so that instance is updated in place and keeps its replies.
                Comment oldComment = subSet(comment, true, comment, true).first();
                oldComment.mergeWithComment(comment);
            } else
                add(comment);
        }

        public List<Comment> asList() {
            // Arrays.asList over a fresh array gives a fixed-size snapshot in set order: add or
            // remove on it throws UnsupportedOperationException, and later changes to the set do
            // not appear in it.
            return Arrays.asList(toArray(new Comment[]{}));
        }
    }

    public class AnswerStat implements Serializable {
        private Country country;
        private int choice1, choice2;

        public Country getCountry() {
            return country;
        }

        public int getChoice1() {
            return choice1;
        }

        public int getChoice2() {
            return choice2;
        }

        AnswerStat(Country country, int choice1, int choice2) {
            this.country = country;
            this.choice1 = choice1;
            this.choice2 = choice2;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject jObject = new JSONObject();
            jObject.put("choice1", choice1);
            jObject.put("choice2", choice2);
            return jObject;
        }
    }

    public class VoteStat implements Serializable {
        /**
         * flags is written and read under the JSON key dislikes.
         */
        private int likes, flags;

        public void addLikes(int delta) {
            likes += delta;
        }

        public void addFlags(int delta) {
            flags += delta;
        }

        public int getLikes() {
            return likes;
        }

        public int getFlags() {
            return flags;
        }

        VoteStat(int likes, int flags) {
            this.likes = likes;
            this.flags = flags;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject jObject = new JSONObject();
            jObject.put("likes", likes);
            jObject.put("dislikes", flags);
            return jObject;
        }
    }

    static class CommentComparator implements Comparator<Comment>, Serializable {
        @Override
        public int compare(Comment lhs, Comment rhs) {
            // Orders by createdDateTime, then id. result starts at 1 and is lowered only when lhs
            // sorts before or ties rhs: for two comments both at time 100, ids 3 and 5 give -1,
            // while ids 5 and 3 trigger neither branch and return 1.
            int result = 1;
            if (lhs.getCreatedDateTime() <= rhs.getCreatedDateTime()) {
                if (lhs.getCreatedDateTime() < rhs.getCreatedDateTime())
                    result = -1;
                else {
                    if (lhs.getId() <= rhs.getId())
                        result = lhs.getId() < rhs.getId() ? -1 : 0;
                }
            }
            return result;
        }
    }

    static final Comparator<Comment> commentComparator = new CommentComparator();

    @Override
    public int compareTo(Question another) {
        // Sorts questions by ascending id.
        return Integer.valueOf(this.id).compareTo(another.id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Question && ((Question) other).id == this.id;
    }

    @Override
    public int hashCode() {
        return getId();
    }

    public enum Choice {
        First(0),
        Second(1),
        Skipped(2),
        None(3);

        public final int value;

        private Choice(int value) {
            this.value = value;
        }
    }

    public enum Vote {
        Like(0),
        Dislike(1),
        Report(2),
        None(3);

        public final int value;

        private Vote(int value) {
            this.value = value;
        }
    }

    public Question(int id, User asker, long createdDateTime, String question, String choice1, String choice2) {
        this.id = id;
        this.asker = asker;
        this.createdDateTime = createdDateTime;
        this.text = question;
        this.choice1 = choice1;
        this.choice2 = choice2;
        this.commentCount = 0;
        // Top-level comments are kept newest first.
        this.comments = new SortedCommentSet(false);
        this.userVote = Vote.None;
        this.userChoice = Choice.None;
        this.votes = new VoteStat(0, 0);
    }

    public User getAsker() {
        return asker;
    }

    public String getText() {
        return text;
    }

    public String getChoice1() {
        return choice1;
    }

    public String getChoice2() {
        return choice2;
    }

    /**
     * Picks the timestamp for the requested kind: creation time for Asked, the user's choice time
     * for Answered, and the user's vote time for Liked. The last two are 0 until a response sets
     * them.
     */
    public long getDate(WhichDate wd) {
        switch (wd) {
            case Asked:
                return getCreatedDateTime();
            case Answered:
                return getUserChoiceTime();
            case Liked:
                return getUserVoteTime();
        }
        return 0;
    }

    public long getCreatedDateTime() {
        return createdDateTime;
    }

    public int getId() {
        return id;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public SortedCommentSet getComments() {
        return comments;
    }

    public List<Comment> getCommentsAsList() {
        return comments.asList();
    }

    public long getUserVoteTime() {
        return userVoteTime;
    }

    private void setUserVoteTime(long userVoteTime) {
        this.userVoteTime = userVoteTime;
    }

    public long getUserChoiceTime() {
        return userChoiceTime;
    }

    private void setUserChoiceTime(long userChoiceTime) {
        this.userChoiceTime = userChoiceTime;
    }

    public Map<String, AnswerStat> getAnswers() {
        return answers;
    }

    public List<AnswerStat> getAnswersAsList() {
        // Builds a new list on each call, in HashMap iteration order.
        return new ArrayList<>(answers.values());
    }

    public VoteStat getVotes() {
        return votes;
    }

    public Choice getUserChoice() {
        return userChoice;
    }

    public void setUserChoice(Choice choice) {
        this.userChoice = choice;
    }

    public Vote getUserVote() {
        return userVote;
    }

    public void setUserVote(Vote vote) {
        this.userVote = vote;
    }

    public Vote getToggledUserLike() {
        return userVote == Vote.Like ? Vote.None : Vote.Like;
    }

    public Vote getToggledUserFlag() {
        return userVote == Vote.Report ? Vote.None : Vote.Report;
    }

    /**
     * The comments object is required, and getJSONObject throws JSONException without it. myChoice
     * is optional, but when present myChoiceCreatedDateTime must be present too. Votes and answers
     * are filled last, from the same object.
     */
    public static Question parseJSONAsSingleQuestion(JSONObject jObject) throws JSONException {
        Question question = new Question(
                jObject.getInt("questionId"),
                User.parseJSONAsUser(jObject.getJSONObject("asker")),
                jObject.getLong("createdDateTime"),
                jObject.getString("question"),
                jObject.getString("choice1"),
                jObject.getString("choice2")
        );

        JSONObject jComments = jObject.getJSONObject("comments");
        question.addJSONComments(jComments);
        if (jObject.has("myChoice")) {
            // myChoice indexes Choice.values(), whose value fields match the ordinals 0 to 3.
            question.setUserChoice(Choice.values()[jObject.getInt("myChoice")]);
            question.setUserChoiceTime(jObject.getLong("myChoiceCreatedDateTime"));
        }

        question.handleVotesResponse(jObject);
        question.handleAnswerResponse(jObject);

        return question;
    }

    /**
     * Writes the keys parseJSONAsSingleQuestion reads and returns the serialized string rather
     * than a JSONObject. Comments go under keys "0", "1", ... in newest-first order, and answers
     * is left out while it is null.
     */
    public String toJSON() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("questionId", getId());
        jObj.put("asker", asker.toJSON());
        jObj.put("createdDateTime", getCreatedDateTime());
        jObj.put("question", text);
        jObj.put("choice1", choice1);
        jObj.put("choice2", choice2);

        JSONObject commentsJObj = new JSONObject();
        commentsJObj.put("count", commentCount);
        int index = 0;
        Iterator<Comment> iterator = comments.iterator();
        while (iterator.hasNext()) {
            Comment c = iterator.next();
            commentsJObj.put("" + (index++), c.toJSON());
        }
        jObj.put("comments", commentsJObj);

        if (userChoice != null) {
            jObj.put("myChoice", getUserChoice().value);
            jObj.put("myChoiceCreatedDateTime", getUserChoiceTime());
        }

        if (votes != null)
            jObj.put("votes", votes.toJSON());
        if (userVote != null) {
            jObj.put("myVote", getUserVote().value);
            jObj.put("myVoteCreatedDateTime", getUserVoteTime());
        }

        if (answers != null) {
            JSONObject jAnswers = new JSONObject();
            for (Iterator<Map.Entry<String, AnswerStat>> i = answers.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, AnswerStat> entry = i.next();
                jAnswers.put(entry.getKey(), entry.getValue().toJSON());
            }
            jObj.put("answers", jAnswers);
        }

        return jObj.toString();
    }

    /**
     * Overwrites asker, text, choices, comment count, user vote and user choice from newQuestion,
     * and votes only when newQuestion's votes are not null. createdDateTime, answers and the vote
     * and choice times keep their current values. Comments are merged through addComment, so
     * comments already loaded are kept.
     */
    public void mergeWithQuestion(Question newQuestion) {
        if (newQuestion.getId() != id)
            Log.e(TAG, "merging questions with different ids!");
        asker = newQuestion.getAsker();
        text = newQuestion.getText();
        choice1 = newQuestion.getChoice1();
        choice2 = newQuestion.getChoice2();
        commentCount = newQuestion.getCommentCount();
        if (newQuestion.getVotes() != null)
            votes = newQuestion.getVotes();
        userVote = newQuestion.getUserVote();
        userChoice = newQuestion.getUserChoice();

        for (Question.Comment comment : newQuestion.getComments())
            comments.addComment(comment);
    }

    public void handleAnswerResponse(JSONObject jObject) throws JSONException {
        if (jObject.has("answers")) {
            JSONObject jAnswers = jObject.getJSONObject("answers");
            addJSONAnswers(jAnswers);
        }
    }

    public void handleVotesResponse(JSONObject jObject) throws JSONException {
        if (jObject.has("votes"))
            addJSONVotes(jObject.getJSONObject("votes"));
        // When myVote is present, myVoteCreatedDateTime must be too, or getLong throws
        // JSONException. Without myVote the vote resets to None and the old vote time stays.
        if (jObject.has("myVote")) {
            setUserVote(Vote.values()[jObject.getInt("myVote")]);
            setUserVoteTime(jObject.getLong("myVoteCreatedDateTime"));
        } else
            setUserVote(Vote.None);
    }


    /**
     * Returns an empty list when count is 0. Otherwise questions sit under numeric string keys and
     * come back in ascending numeric order: keys "10", "2" and "0" yield 0, 2, 10, where a string
     * sort would put "10" before "2". The passed object is modified and loses count and code.
     */
    public static ArrayList<Question> parseJSON(JSONObject jResponse) throws JSONException {
        ArrayList<Question> questions = new ArrayList<>();
        if (jResponse.getInt("count") != 0) {
            // remove these keys in order just to cleanly retrieve the question objects inside
            jResponse.remove("count");
            jResponse.remove("code");

            Iterator<String> it = jResponse.keys();
            ArrayList<Integer> sortedKeys = new ArrayList<>();
            while (it.hasNext())
                try {
                    sortedKeys.add(Integer.parseInt(it.next()));
                } catch (NumberFormatException e) {
                }
            Collections.sort(sortedKeys);

            for (int key : sortedKeys) {
                JSONObject jQuestion = jResponse.getJSONObject(String.valueOf(key));
                Question question = parseJSONAsSingleQuestion(jQuestion);
                questions.add(question);
            }
        }
        return questions;
    }

    /**
     * Is an instance method because Comment is an inner class. commentId, commenter,
     * createdDateTime and comment are required, and replies are parsed recursively when present.
     */
    public Comment parseJSONAsComment(JSONObject jComment) throws JSONException {
        Comment comment = new Comment(
                jComment.getInt("commentId"),
                User.parseJSONAsUser(jComment.getJSONObject("commenter")),
                jComment.getLong("createdDateTime"),
                jComment.getString("comment")
        );
        comment.handleVotesResponse(jComment);
        if (jComment.has("replies")) {
            JSONObject jReplies = jComment.getJSONObject("replies");
            comment.addJSONReplies(jReplies);
        }
        return comment;
    }

    public void addJSONComments(JSONObject jComments) throws JSONException {
        // Entries are read from "0" upward until the first missing key and merged into the
        // existing set, so a second call with newer data adds to the comments rather than
        // replacing them.
        commentCount = jComments.getInt("count");
        int commentKey = 0;
        while (jComments.has(String.valueOf(commentKey))) {
            JSONObject jComment = jComments.getJSONObject(String.valueOf(commentKey));
            Comment comment = parseJSONAsComment(jComment);
            comments.addComment(comment);
            commentKey++;
        }
    }

    public void addJSONAnswers(JSONObject jAnswers) throws JSONException {
        // Each call replaces the whole map, so countries missing from jAnswers are dropped.
        answers = new HashMap<>();
        Iterator<String> keyIt = jAnswers.keys();
        while (keyIt.hasNext()) {
            String countryName = keyIt.next();
            JSONObject jAns = jAnswers.getJSONObject(countryName);
            answers.put(countryName,
                    new AnswerStat(
                            new Country(countryName),
                            jAns.getInt("choice1"),
                            jAns.getInt("choice2")
                    )
            );
        }
    }

    public void addJSONVotes(JSONObject jVotes) throws JSONException {
        votes = new VoteStat(
                jVotes.getInt("likes"),
                jVotes.getInt("dislikes")
        );
    }


}
