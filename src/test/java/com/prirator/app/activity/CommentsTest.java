/*
 * Seeds a question with comments and replies through server calls, opens it in
 * ShowQuestionActivity and checks paging, posting, replies, likes, flags and post errors. In the
 * list, place 0 is not a comment, so comment n sits at position n + 1. The last test feeds
 * Question.addJSONComments hand-made pages to check how repeated pages merge.
 */
package com.prirator.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prirator.app.model.Question;
import com.prirator.app.model.Question.Comment;
import com.prirator.app.prirator.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Comments and replies in the question view. */
public class CommentsTest extends QuestionJobsBase {

    /**
     * The returned commentId lets the seeding step attach replies to that comment.
     */
    private static int comment(String device, int q, String text) throws Exception {
        return call("postcomment", "deviceId", device, "questionId", "" + q, "comment", text).getInt("commentId");
    }

    private static void reply(String device, int q, int c, String text) throws Exception {
        call("postcommentreply", "deviceId", device, "questionId", "" + q, "commentId", "" + c, "comment", text);
    }

    private static List<String> texts(List<Comment> comments) {
        List<String> texts = new ArrayList<>();
        for (Comment c : comments)
            texts.add(c.getText());
        return texts;
    }

    /** The shown comments, in list order. */
    private static List<String> comments(ListView list) {
        List<String> texts = new ArrayList<>();
        // Starts at 1 because position 0 is not a comment: eight seeded comments give a count of
        // 9.
        for (int i = 1; i < list.getCount(); i++)
            texts.add(((Comment) list.getItemAtPosition(i)).getText());
        return texts;
    }

    /** The row of the comment at that place, scrolled to the top of the list. */
    private static View row(ListView list, int comment) {
        // The +1 skips the first list position; idling lays the rows out, so the selected row
        // becomes child 0. Rows are views that get reused, so callers fetch the row again after
        // each change.
        list.setSelection(comment + 1);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(0);
    }

    /** The seeded question: eight comments from two devices, the newest with four replies. */
    private static ShowQuestionActivity seeded() throws Exception {
        saveProfile(52.52, 13.40);
        user("device-b", 48.86, 2.35);
        user("device-c", 35.68, 139.69);
        int q = ask("device-b", "Sea or mountains?", "Sea", "Mountains");
        // Odd-numbered comments come from device-c and even ones from device-b; c keeps the id of
        // the last one posted, Comment 8, which gets the four replies.
        int c = 0;
        for (int k = 1; k <= 8; k++)
            c = comment(k % 2 == 0 ? "device-b" : "device-c", q, "Comment " + k);
        for (int r = 1; r <= 4; r++)
            reply(r % 2 == 0 ? "device-b" : "device-c", q, c, "Reply " + r);
        return show(showIntent(q));
    }

    @Test
    public void commentsLoadPostAndReply() throws Exception {
        ShowQuestionActivity s = seeded();
        assertEquals("8 comments", text(s, R.id.text_comment_summary));
        ListView list = s.findViewById(R.id.question_fragment);
        // Comments load in pages; selecting the last loaded item asks for the next page, and this
        // repeats until one position plus eight comments are loaded.
        while (list.getCount() < 9) {
            int loaded = list.getCount();
            list.setSelection(loaded - 1);
            waitFor("next page", () -> list.getCount() > loaded);
        }
        assertEquals(List.of("Comment 8", "Comment 7", "Comment 6", "Comment 5", "Comment 4", "Comment 3",
                "Comment 2", "Comment 1"), comments(list));

        EditText edit = s.findViewById(R.id.edit_comment);
        edit.setText("By button");
        // The button and the keyboard's Done action both post, and each clears the box once the
        // post is done; the newest comment comes first.
        s.findViewById(R.id.postCommentButton).performClick();
        waitFor("comment posted", () -> edit.length() == 0);
        edit.setText("By Done");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("comment posted", () -> edit.length() == 0);
        assertEquals(List.of("By Done", "By button", "Comment 8"), comments(list).subList(0, 3));
        assertEquals("10 comments", text(s, R.id.text_comment_summary));

        // Two new comments sit at places 0 and 1, so place 2 is Comment 8, which shows 2 of its 4
        // replies until "see more" is tapped.
        View row = row(list, 2);
        assertEquals(2, ((LinearLayout) row.findViewById(R.id.layout_replies)).getChildCount());
        tap(row.findViewById(R.id.text_seemore));
        tap(row.findViewById(R.id.text_seemore));
        waitFor("more replies", () -> ((LinearLayout) row(list, 2).findViewById(R.id.layout_replies)).getChildCount() == 4);
        // Once all four replies are shown, the "see more" link is hidden.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.text_seemore).getVisibility());

        View replyRow = row(list, 2);
        tap(replyRow.findViewById(R.id.text_reply_label));
        ((EditText) replyRow.findViewById(R.id.edit_reply)).setText("My reply");
        tap(replyRow.findViewById(R.id.post_reply_button));
        waitFor("reply shown", () -> ((LinearLayout) row(list, 2).findViewById(R.id.layout_replies)).getChildCount() == 5);
        // Place 2 plus the first list position gives position 3; replies are kept oldest first, so
        // the new reply comes last.
        Comment commented = (Comment) list.getItemAtPosition(3);
        assertEquals(List.of("Reply 1", "Reply 2", "Reply 3", "Reply 4", "My reply"), texts(commented.getRepliesAsList()));
        // The server's count, 4 seeded plus 1, shows that the reply was stored.
        assertEquals(5, call("getcommentsreplies", "deviceId", DEVICE, "questionId", "1", "commentId", "" + commented.getId(),
                "from", "0", "to", "9").getInt("count"));

        // With the server gone, the comment post fails and shows an alert dialog with this title.
        stopServer();
        edit.setText("Lost");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error posting comment :(", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Returns the resource the left icon was made from, which tells the test which like icon is
     * shown.
     */
    private static int drawn(Button like) {
        return shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /**
     * Same for the flag image, to tell the red flag from the black one.
     */
    private static int drawn(View flag) {
        return shadowOf(((ImageView) flag).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likeAndFlagToggleOnCommentsAndReplies() throws Exception {
        ShowQuestionActivity s = seeded();
        // Place 0 is Comment 8, the newest, with two replies already shown.
        View row = row(s.findViewById(R.id.question_fragment), 0);
        Button like = row.findViewById(R.id.comment_like_button);
        View flag = row.findViewById(R.id.comment_flag_button);
        tap(like);
        waitFor("liked", () -> like.getText().toString().equals("1"));
        assertEquals(R.drawable.like, drawn(like));
        tap(like);
        waitFor("like taken back", () -> like.getText().toString().equals("0"));
        assertEquals(R.drawable.likeborder, drawn(like));
        tap(flag);
        // Flagging hides the like button; unflagging shows it again.
        waitFor("flagged", () -> like.getVisibility() == View.GONE);
        assertEquals(R.drawable.flag_red, drawn(flag));
        // The server keeps the flag as this device's vote 2 and as one dislike on the newest
        // comment.
        JSONObject c8 = call("getcomments", "deviceId", DEVICE, "questionId", "1", "from", "0", "to", "1", "replyCount", "0")
                .getJSONObject("0");
        assertEquals(2, c8.getInt("myVote"));
        assertEquals("{\"likes\":0,\"dislikes\":1}", c8.getJSONObject("votes").toString());
        tap(flag);
        waitFor("unflagged", () -> like.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.flag_black, drawn(flag));

        LinearLayout replies = row.findViewById(R.id.layout_replies);
        // The first shown reply is liked and the second one flagged, and the server is then asked
        // for those two replies' votes.
        Button replyLike = replies.getChildAt(0).findViewById(R.id.comment_like_button);
        View replyFlag = replies.getChildAt(1).findViewById(R.id.comment_flag_button);
        Button replyFlagLike = replies.getChildAt(1).findViewById(R.id.comment_like_button);
        // Both taps are made before any wait, so the two requests are pending together.
        tap(replyLike);
        tap(replyFlag);
        waitFor("reply liked", () -> replyLike.getText().toString().equals("1"));
        waitFor("reply flagged", () -> replyFlagLike.getVisibility() == View.GONE);
        assertEquals(R.drawable.like, drawn(replyLike));
        assertEquals(R.drawable.flag_red, drawn(replyFlag));
        JSONObject replied = call("getcommentsreplies", "deviceId", DEVICE, "questionId", "1", "commentId", "8",
                "from", "0", "to", "2");
        assertEquals(0, replied.getJSONObject("0").getInt("myVote"));
        assertEquals(2, replied.getJSONObject("1").getInt("myVote"));

        // With the server gone, posting a reply fails and shows an alert with its own title.
        stopServer();
        tap(row.findViewById(R.id.text_reply_label));
        ((EditText) row.findViewById(R.id.edit_reply)).setText("Lost");
        tap(row.findViewById(R.id.post_reply_button));
        waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error posting reply :(", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Builds a page in the shape the server sends: a total count plus items keyed "0", "1" and so
     * on.
     */
    private static JSONObject page(int count, String... comments) throws Exception {
        JSONObject page = new JSONObject().put("count", count);
        for (int i = 0; i < comments.length; i++)
            page.put("" + i, new JSONObject(comments[i]));
        return page;
    }

    /**
     * Lenient JSON text with unquoted keys and single quotes, which org.json reads; the
     * commenter's userId reuses the comment id.
     */
    private static String comment(int id, long time, String text, int likes, String replies) {
        return "{commentId:" + id + ",createdDateTime:" + time + ",comment:'" + text + "',commenter:{userId:" + id
                + ",name:'U'},votes:{likes:" + likes + ",dislikes:0},replies:" + replies + "}";
    }

    @Test
    public void commentsNewestFirstRepliesOldestFirstAndRepeatedPagesMerge() throws Exception {
        String none = "{count:0}";
        // Both replies have time 150 and come in the order Late (id 6), Early (id 5); the
        // assertion below expects Early, Late.
        String twoReplies = "{count:2,'0':" + comment(6, 150, "Late", 0, none) + ",'1':" + comment(5, 150, "Early", 0, none) + "}";
        Question q = new Question(1, null, 0, "Q?", "A", "B");
        // Page one has D and C, both at time 200. Page two repeats C with 7 likes and a reply
        // count of 2, and adds B and A. Page three repeats B with 1 like and one reply, Early,
        // which now has 3 likes.
        q.addJSONComments(page(4, comment(4, 200, "D", 0, none), comment(3, 200, "C", 0, none)));
        q.addJSONComments(page(5, comment(3, 200, "C", 7, "{count:2}"), comment(2, 100, "B", 0, twoReplies),
                comment(1, 50, "A", 0, none)));
        q.addJSONComments(page(5, comment(2, 100, "B", 1, "{count:2,'0':" + comment(5, 150, "Early", 3, none) + "}")));

        // Each comment appears once, newest first. Values from later pages replace earlier ones:
        // the count is 5 from the last page, C has 7 likes, and B has 1 like with both replies
        // kept and Early's likes updated to 3.
        assertEquals(List.of("D", "C", "B", "A"), texts(q.getCommentsAsList()));
        assertEquals(5, q.getCommentCount());
        Comment c = q.getCommentsAsList().get(1);
        assertEquals(7, c.getVotes().getLikes());
        assertEquals(2, c.getReplyCount());
        Comment b = q.getCommentsAsList().get(2);
        assertEquals(1, b.getVotes().getLikes());
        assertEquals(List.of("Early", "Late"), texts(b.getRepliesAsList()));
        assertEquals(3, b.getRepliesAsList().get(0).getVotes().getLikes());
    }
}
