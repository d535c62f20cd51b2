/*
 * Lists per-country answer statistics for one question. Each row shows two proportional bars for
 * choice 1 (blue) and choice 2 (red), the vote count for each choice and the country's flag. The
 * constructor copies the question's answer list, sorts it by total votes in descending order with
 * "global" placed first among ties, keeps it in answerStats and adds it to the ArrayAdapter.
 * getView reads rows from answerStats and inflates a new view for every position.
 */
package com.prirator.app;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirator.app.activity.MainActivity;
import com.prirator.app.common.Utilities;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Question;
import com.prirator.app.model.Question.AnswerStat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DemographicAdapter extends ArrayAdapter<AnswerStat> {

    private static final int CHOICE_1_COLOR = Color.rgb(0, 0, 255);
    private static final int CHOICE_2_COLOR = Color.rgb(255, 0, 0);
    /**
     * Alpha out of 255 that is applied to both bar colours, giving partly transparent bars.
     */
    private static final int SELECTED_ALPHA = 200;

    final MainActivity context;
    final Question question;
    final List<AnswerStat> answerStats;

    public DemographicAdapter(MainActivity context, Question question) {
        super(context, R.layout.view_country_stat);
        this.context = context;
        this.question = question;
        // A new ArrayList, so sorting does not reorder the question's own list.
        List<AnswerStat> answerStats = new ArrayList<AnswerStat>(question.getAnswersAsList());
        Collections.sort(answerStats, new Comparator<AnswerStat>() {
            @Override
            public int compare(AnswerStat answerStat1, AnswerStat answerStat2) {
                // The total is the sum of the two choices. For example, 30+10=40 sorts after
                // 25+25=50 because larger totals come first.
                int totalVotes1 = answerStat1.getChoice1() + answerStat1.getChoice2();
                int totalVotes2 = answerStat2.getChoice1() + answerStat2.getChoice2();
                if (totalVotes1 > totalVotes2) {
                    return -1;
                } else if (totalVotes1 < totalVotes2) {
                    return 1;
                } else {
                    // On equal totals, whichever stat is named "global" comes first. Other ties
                    // return 0, and Collections.sort is stable, so those keep their original
                    // order.
                    if (answerStat1.getCountry().getName().equals("global")) {
                        return -1;
                    } else if (answerStat2.getCountry().getName().equals("global")) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
        this.answerStats = answerStats;
        // This fills ArrayAdapter's own list, so its getCount matches answerStats, which getView
        // indexes.
        addAll(answerStats);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AnswerStat answerStat = answerStats.get(position);

        View view = context.getLayoutInflater().inflate(R.layout.view_country_stat, null);
        fixStats(answerStat, view);
        return view;
    }

    private void fixStats(final AnswerStat answerStat, View topView) {
        float weight;

        RelativeLayout layout_stats_1 = (RelativeLayout) topView.findViewById(R.id.bar_stat_1);
        // 0.01 is added so a zero count still gets a non-zero weight. For counts 3 and 1 the
        // weights are 3.01 and 1.01, so bar 1 takes about 75% of the width, and two zero counts
        // give equal halves.
        weight = answerStat.getChoice1();
        weight += 0.01f;
        // A width of 0 with a weight lets the parent LinearLayout share its width by weight. The
        // height is 5 pixels.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, 5, weight);
        params1.gravity = Gravity.CENTER;
        layout_stats_1.setLayoutParams(params1);
        // SRC mode replaces the background's own colour with the semi-transparent tint.
        layout_stats_1.getBackground().setColorFilter(new PorterDuffColorFilter(
                Color.argb(SELECTED_ALPHA, Color.red(CHOICE_1_COLOR), Color.green(CHOICE_1_COLOR), Color.blue(CHOICE_1_COLOR)),
                PorterDuff.Mode.SRC));

        final RelativeLayout layout_stats_2 = (RelativeLayout) topView.findViewById(R.id.bar_stat_2);
        weight = answerStat.getChoice2();
        weight += 0.01f;
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, 5, weight);
        params2.gravity = Gravity.CENTER;
        layout_stats_2.setLayoutParams(params2);
        layout_stats_2.getBackground().setColorFilter(new PorterDuffColorFilter(
                Color.argb(SELECTED_ALPHA, Color.red(CHOICE_2_COLOR), Color.green(CHOICE_2_COLOR), Color.blue(CHOICE_2_COLOR)),
                PorterDuff.Mode.SRC));

        TextView text_stat_1 = (TextView) topView.findViewById(R.id.text_stats_choice1);
        text_stat_1.setText(Utilities.getHumanFriendlyString(answerStat.getChoice1()));

        TextView text_stat_2 = (TextView) topView.findViewById(R.id.text_stats_choice2);
        text_stat_2.setText(Utilities.getHumanFriendlyString(answerStat.getChoice2()));

        ImageView imageFlag = (ImageView)topView.findViewById(R.id.image_flag);
        Utilities.fillFlagBitmap(imageFlag, answerStat.getCountry().getName());
    }

}
