/*
 * Builds list rows for questions, showing the asker's avatar, name and formatted score, the
 * question text, and the date picked by dateToShow. Tapping the avatar opens the asker's profile,
 * and tapping elsewhere on the row opens the question. With the view_top_question_item layout the
 * row also shows a 1-based rank whose text shrinks for ranks of 100 and above.
 */
package com.prirator.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirator.app.activity.MainActivity;
import com.prirator.app.activity.ShowQuestionActivity;
import com.prirator.app.activity.UserInfoActivity;
import com.prirator.app.common.Utilities;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Question;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;

public class QuestionsAdapter extends ArrayAdapter<Question> implements Serializable {
    final MainActivity context;
    final List<Question> questions;
    final SimpleDateFormat dateFormat;
    /**
     * Selects which of the question's dates getDate returns; the three-argument constructor uses
     * Asked.
     */
    final Question.WhichDate dateToShow;
    private final int layoutId;

    public QuestionsAdapter(MainActivity context, List<Question> questions, Question.WhichDate dateToShow, int layoutId){
        super(context, layoutId, questions);
        this.context = context;
        this.questions= questions;
        this.dateToShow = dateToShow;
        this.layoutId = layoutId;
        dateFormat = new SimpleDateFormat("");
    }

    public QuestionsAdapter(MainActivity context, List<Question> questions, int layoutId){
        this(context, questions, Question.WhichDate.Asked, layoutId);
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent) {
        final Question question = questions.get(position);
        // A fresh row is inflated on every call and convertView is ignored, so a text size set for
        // a large rank never carries over to another row.
        View myView = context.getLayoutInflater().inflate(layoutId, null);

        // Positions are 0-based; the rank shown starts at 1.
        int visualIndex = position + 1;

        ImageView userImage = (ImageView) myView.findViewById(R.id.image_profile);
        Utilities.fillAvatarBitmap(userImage, question.getAsker().getId());

        TextView userQuestion = (TextView) myView.findViewById(R.id.question_text);
        userQuestion.setText(question.getText());

        TextView userName = (TextView) myView.findViewById(R.id.question_user);
        userName.setText(question.getAsker().getName());

        TextView userScore = (TextView) myView.findViewById(R.id.user_score);
        userScore.setText(question.getAsker().getFormattedScore());

        TextView dateTime = (TextView) myView.findViewById(R.id.question_date);
        dateTime.setText(Utilities.time2str(question.getDate(dateToShow)));

        // When press the profile's image, then the public profile activity is shown.
        ImageView image = (ImageView) myView.findViewById(R.id.image_profile);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startUserActivity = new Intent(context, UserInfoActivity.class);
                // The asker's id travels in the "userId" extra.
                startUserActivity.putExtra("userId", question.getAsker().getId());
                context.startActivity(startUserActivity);
            }
        });

        // Only the top-question layout gets a rank; other layouts skip this block.
        if (layoutId == R.layout.view_top_question_item) {
            if (visualIndex >= 100) {
                TextView index = (TextView) myView.findViewById(R.id.index);
                // This is one less than the digit count. Rank 100 gives 1 and size 17, 1000 gives
                // 2 and 13, 10000 gives 3 and 9, and Math.max holds every larger rank at 9.
                int digits = (int) Math.log10(visualIndex) - 1;
                int size = 21 - 4*digits;
                index.setTextSize(Math.max(9, size));
            }
            TextView index = (TextView) myView.findViewById(R.id.index);
            index.setText(visualIndex + ".");
        }

        myView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startQuestionActivity = new Intent(context, ShowQuestionActivity.class);
                startQuestionActivity.putExtra("questionId", question.getId());
                // The extras pass the question id and ask the question screen to show its back
                // button.
                startQuestionActivity.putExtra("showbackbutton", true);
                context.startActivity(startQuestionActivity);
            }
        });

        return myView;
    }
}
