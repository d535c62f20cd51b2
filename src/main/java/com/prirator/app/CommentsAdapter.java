/*
 * Shows a question's comments as list rows. Each row carries the commenter's avatar, name, score,
 * date and text, like and flag controls, a reply box and one nested view per loaded reply. A like
 * or flag tap takes the toggled vote value from the comment, sends it through the activity's API
 * client and redraws the control from the comment's current vote only when the call reports no
 * exception. "See more" asks for up to five further replies. A posted reply is added to the local
 * comment, and notifyDataSetChanged then rebuilds the rows from the updated question.
 */
package com.prirator.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirator.app.activity.MainActivity;
import com.prirator.app.activity.ProfileEnabledActivity;
import com.prirator.app.activity.UserInfoActivity;
import com.prirator.app.common.Springs;
import com.prirator.app.common.Utilities;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Profile;
import com.prirator.app.model.Question;
import com.prirator.app.model.Question.Comment;
import com.prirator.app.model.Question.Vote;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommentsAdapter extends BaseAdapter {

    /**
     * Must also be a ProfileEnabledActivity, because postReply casts it to read the profile, and
     * that cast throws ClassCastException otherwise.
     */
    final MainActivity context;
    final Question question;
    final SimpleDateFormat dateFormat;
    /**
     * When false, the reply label is hidden, so the reply input row can never be opened. Existing
     * replies and "see more" still show.
     */
    final boolean enableReplies;

    public CommentsAdapter(MainActivity context, Question question, boolean enableReplies) {
        this.context = context;
        this.question = question;
        this.enableReplies = enableReplies;
        this.dateFormat = new SimpleDateFormat("");
    }

    /**
     * The icon is filled only when the user's vote is Like and is the outline otherwise. The label
     * is the comment's like count. It is called at bind time and after each successful like or
     * flag vote, so the button follows the comment's state at that moment.
     */
    private void adjustLikeButton(Button likeButton, Comment comment) {
        likeButton.setCompoundDrawablesWithIntrinsicBounds(
                comment.getUserVote() == Vote.Like ?
                        context.getResources().getDrawable(R.drawable.like) :
                        context.getResources().getDrawable(R.drawable.likeborder),
                null, null, null);
        likeButton.setText("" + comment.getVotes().getLikes());
    }

    @Override
    public int getCount() {
        // The count comes from getComments() while rows are read from getCommentsAsList() and
        // getComments().asList(), so both lists must hold the same comments in the same order.
        return question.getComments().size();
    }

    @Override
    public Object getItem(int position) {
        return question.getCommentsAsList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The comment's own id is used, not the row position.
        return ((Comment) getItem(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Comment comment = question.getComments().asList().get(position);

        // A new row is inflated on every call and convertView is ignored, so no listener or
        // visibility change from another comment carries over.
        View view = context.getLayoutInflater().inflate(R.layout.view_comment, null);

        ImageView imageCommenter = (ImageView) view.findViewById(R.id.image_profile);
        Utilities.fillAvatarBitmap(imageCommenter, comment.getCommenter().getId());

        TextView commenter = (TextView)view.findViewById(R.id.comment_user);
        commenter.setText(comment.getCommenter().getName());

        TextView score = (TextView)view.findViewById(R.id.user_score);
        score.setText(comment.getCommenter().getFormattedScore());

        TextView dateTextView = (TextView)view.findViewById(R.id.comment_date);
        dateTextView.setText(Utilities.time2str(comment.getCreatedDateTime()));

        TextView text = (TextView)view.findViewById(R.id.comment_text);
        text.setText(comment.getText());

        // The same ImageView as imageCommenter, looked up again into a final variable so the click
        // action can use it.
        final ImageView imageCommenterProfile = (ImageView)view.findViewById(R.id.image_profile);
        Springs.addSpring(imageCommenterProfile);
        imageCommenterProfile.setOnTouchListener(new Springs.SpringsOnTouchListener(new Springs.ClickAction()
        {
            @Override
            public void run(View v) {
                Intent intent = new Intent(context, UserInfoActivity.class);
                intent.putExtra("userId", comment.getCommenter().getId());
                context.startActivity(intent);
            }
        }));

        final Button likeButton = (Button)view.findViewById(R.id.comment_like_button);
        adjustLikeButton(likeButton, comment);
        Springs.addSpring(likeButton, -0.5f);
        likeButton.setOnTouchListener(new Springs.SpringsOnTouchListener(new Springs.ClickAction()
        {
            @Override
            public void run(View v) {
                // The value is taken before the request, so the server gets the toggled vote. On
                // error nothing is redrawn, and the button keeps its old look.
                int likeValue = comment.getToggledUserLike().value;
                context.getApiClient().voteComment(new WhatUThinkApiClient.OnApiTaskComplete<Boolean>() {
                    @Override
                    public void run(Boolean voteSuccess, Exception e) {
                        if (e == null) {
                            adjustLikeButton(likeButton, comment);
                        }
                    }
                }, context.getAndroidDeviceId(), comment, likeValue);

            }
        }));

        // Read once at bind time to pick the flag icon and to hide the like button further down.
        final boolean flagged = comment.getUserVote() == Vote.Report;

        final ImageButton flagButton = (ImageButton)view.findViewById(R.id.comment_flag_button);
        Springs.addSpring(flagButton, -0.5f);
        flagButton.setImageResource(flagged ? R.drawable.flag_red : R.drawable.flag_black);
        flagButton.setOnTouchListener(new Springs.SpringsOnTouchListener(new Springs.ClickAction()
        {
            @Override
            public void run(View v) {
                int flagValue = comment.getToggledUserFlag().value;
                context.getApiClient().voteComment(new WhatUThinkApiClient.OnApiTaskComplete<Boolean>() {
                    @Override
                    public void run(Boolean voteSuccess, Exception e) {
                        if (e == null) {
                            flagButton.setImageResource(comment.getUserVote() == Vote.Report ? R.drawable.flag_red : R.drawable.flag_black);
                            // After a flag change the like button is visible only when the vote is
                            // None, so it is never shown next to a Report vote.
                            if (comment.getUserVote() == Vote.None) {
                                adjustLikeButton(likeButton, comment);
                                likeButton.setVisibility(View.VISIBLE);
                            } else {
                                likeButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }, context.getAndroidDeviceId(), comment, flagValue);
            }
        }));

        if (flagged) {
            likeButton.setVisibility(View.GONE);
        }

        LinearLayout layoutReplies = (LinearLayout)view.findViewById(R.id.layout_replies);
        // One nested view for each reply loaded so far. Reply controls use plain click listeners
        // without the spring effect but follow the same voting rules as the parent comment.
        for (final Comment reply : comment.getRepliesAsList()) {

            View viewReply = context.getLayoutInflater().inflate(R.layout.view_commentreply, null);

            final ImageView replyImage = (ImageView) viewReply.findViewById(R.id.image_profile);
            Utilities.fillAvatarBitmap(replyImage, reply.getCommenter().getId());

            TextView replyCommenter = (TextView)viewReply.findViewById(R.id.comment_user);
            replyCommenter.setText(reply.getCommenter().getName());

            TextView replyScore = (TextView)viewReply.findViewById(R.id.user_score);
            replyScore.setText(reply.getCommenter().getFormattedScore());

            TextView replyDateTextView = (TextView)viewReply.findViewById(R.id.comment_date);
            replyDateTextView.setText(Utilities.time2str(reply.getCreatedDateTime()));

            TextView replyText = (TextView)viewReply.findViewById(R.id.comment_text);
            replyText.setText(reply.getText());

            final ImageView imageReplyProfile = (ImageView)viewReply.findViewById(R.id.image_profile);
            Springs.addSpring(imageReplyProfile);
            imageReplyProfile.setOnTouchListener(new Springs.SpringsOnTouchListener(new Springs.ClickAction()
            {
                @Override
                public void run(View viewImageProfile) {
                    Intent intent = new Intent(context, UserInfoActivity.class);
                    intent.putExtra("userId", reply.getCommenter().getId());
                    context.startActivity(intent);
                }
            }));

            final Button replyLikeButton = (Button)viewReply.findViewById(R.id.comment_like_button);
            // Reply rows reuse adjustLikeButton, so like icons and counts look the same as for
            // top-level comments.
            adjustLikeButton(replyLikeButton, reply);

            replyLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int likeValue = reply.getToggledUserLike().value;
                    context.getApiClient().voteComment(new WhatUThinkApiClient.OnApiTaskComplete<Boolean>() {
                        @Override
                        public void run(Boolean voteSuccess, Exception e) {
                            if (e == null) {
                                adjustLikeButton(replyLikeButton, reply);
                            }
                        }
                    }, context.getAndroidDeviceId(), reply, likeValue);
                }
            });

            final boolean replyFlagged = reply.getUserVote() == Vote.Report;
            final ImageButton replyFlagButton = (ImageButton)viewReply.findViewById(R.id.comment_flag_button);
            replyFlagButton.setImageResource(replyFlagged ? R.drawable.flag_red : R.drawable.flag_black);
            replyFlagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int flagValue = reply.getToggledUserFlag().value;
                    context.getApiClient().voteComment(new WhatUThinkApiClient.OnApiTaskComplete<Boolean>() {
                        @Override
                        public void run(Boolean voteSuccess, Exception e) {
                            if (e == null) {
                                replyFlagButton.setImageResource(reply.getUserVote() == Vote.Report ? R.drawable.flag_red : R.drawable.flag_black);
                                if (reply.getUserVote() == Vote.None) {
                                    adjustLikeButton(replyLikeButton, reply);
                                    replyLikeButton.setVisibility(View.VISIBLE);
                                } else {
                                    replyLikeButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    }, context.getAndroidDeviceId(), reply, flagValue);
                }
            });

            // A reply already reported at bind time starts with its like button hidden, matching
            // the rule used after a flag change.
            if (replyFlagged) {
                replyLikeButton.setVisibility(View.GONE);
            }

            layoutReplies.addView(viewReply);
        }

        final TextView textSeeMore = (TextView)view.findViewById(R.id.text_seemore);
        final TextView textReply = (TextView)view.findViewById(R.id.text_reply_label);

        // The reply input row stays hidden until the reply label is tapped.
        final View replyLineLayout = view.findViewById(R.id.reply_line_layout);

        final EditText editReply = (EditText)view.findViewById(R.id.edit_reply);
        editReply.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Done action posts. Returning false leaves the event unconsumed, so
                // the editor still carries out its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    postReply(v, comment, editReply.getText().toString());
                }
                return false;
            }
        });

        final ImageButton replyButton = (ImageButton)view.findViewById(R.id.post_reply_button);
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postReply(v, comment, editReply.getText().toString());
                // The button path hides the keyboard itself because no IME action has run.
                context.hideKeyboard();
            }
        });

        // Wired only while fewer replies are loaded than getReplyCount reports. For example, with
        // 2 of 9 loaded the request passes 2 and 7 as its bounds.
        if (comment.getReplies().size() < comment.getReplyCount()) {
            textSeeMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Disabled while the request runs so repeated taps cannot start overlapping
                    // fetches. It is enabled again in the callback whatever the outcome.
                    v.setEnabled(false);

                    context.getApiClient().getCommentsReplies(
                            new WhatUThinkApiClient.OnApiTaskComplete<Boolean>() {
                                @Override
                                public void run(Boolean success, Exception e) {
                                    if (success) {
                                        // Rebuilds every row, and getView reads the comment's
                                        // replies again.
                                        notifyDataSetChanged();
                                    } else {
                                        Log.e("adapter_comments", "error getting replies: " + e);
                                    }
                                    v.setEnabled(true);

                                    // The link is hidden once the loaded replies equal the
                                    // reported count.
                                    if (comment.getReplyCount() == comment.getReplies().size())  {
                                        v.setVisibility(View.GONE);
                                    }
                                }
                            },
                            comment, context.getAndroidDeviceId(), question.getId(), comment.getReplies().size(), comment.getReplies().size() + 5);
                }
            });
        } else {
            textSeeMore.setVisibility(View.GONE);
        }

        if (enableReplies) {
            textReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One-way: the label disappears for good and the input row is shown.
                    v.setEnabled(false);
                    v.setVisibility(View.GONE);
                    replyLineLayout.setVisibility(View.VISIBLE);
                }
            });
        } else {
            textReply.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * On failure only an alert is shown, and nothing is added locally. On success a local reply is
     * built from the returned id, the current profile's user, the creation time in whole seconds
     * (for example 5250 ms gives 5), and the posted text.
     */
    private void postReply(final View v, final Comment comment, final String replyText) {
        context.getApiClient().postCommentReply(
                new WhatUThinkApiClient.OnApiTaskComplete<Integer>() {
                    @Override
                    public void run(Integer replyId, Exception e) {
                        if (e != null) {
                            new AlertDialog.Builder(context)
                                    .setTitle("Error posting reply :(")
                                    .setMessage("Please try again later, your reply is not saved anywhere :/")
                                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {
                            Profile profile = ((ProfileEnabledActivity) context).getProfile();
                            comment.addReply(
                                    question.new Comment(replyId, profile.getUser(), new Date().getTime() / 1000, replyText));
                            // The count rises together with the reply list, so the "see more"
                            // check (loaded < count) gives the same result as before the post.
                            comment.setReplyCount(comment.getReplyCount() + 1);
                            // v is the editor or the post button, depending on which path called
                            // postReply.
                            if (v != null) {
                                v.clearFocus();
                            }
                            notifyDataSetChanged();
                        }
                    }
                },
                context.getAndroidDeviceId(), question, comment, replyText);
    }
}
