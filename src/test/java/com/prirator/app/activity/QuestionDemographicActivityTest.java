/*
 * Tests QuestionDemographicActivity, which lists a question's answer counts per country with bars
 * and flags. The question arrives as the question extra. shownRows launches the screen and waits
 * until the list has the expected number of child rows, and rows reads each row's country name
 * plus its visible texts. One test passes a question without its answers block, so the rows come
 * from answers made on the server. The other passes counts directly to check order and number
 * formatting.
 */
package com.prirator.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.prirator.app.AppTestBase;
import com.prirator.app.model.Question;
import com.prirator.app.prirator.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class QuestionDemographicActivityTest extends AppTestBase {

    private static ListView shownRows(Question question, int rows) throws Exception {
        // The device profile is saved before launch; the question travels in the question extra.
        saveProfile(52.52, 13.40);
        QuestionDemographicActivity screen = launch(QuestionDemographicActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), QuestionDemographicActivity.class).putExtra("question", question));
        ListView list = screen.findViewById(R.id.listview_demographic);
        // Child views exist only for laid-out rows, so the wait ends once all expected rows are
        // drawn.
        waitFor("the rows", () -> list.getChildCount() == rows);
        return list;
    }

    /** Country and the two counts of each row, in order. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((Question.AnswerStat) list.getItemAtPosition(i)).getCountry().getName() + " "
                    + String.join(" ", visibleTexts(list.getChildAt(i))));
        return rows;
    }

    @Test
    public void aQuestionWithoutAnswersIsFetchedAndListedByCountry() throws Exception {
        user("us", 38.90, -77.04); user("fr", 48.86, 2.35); user("jp", 35.68, 139.69);
        user("de1", 52.52, 13.40); user("de2", 52.52, 13.40);
        int id = ask("us", "Tea or coffee?", "Tea", "Coffee");
        answer("de1", id, 0); answer("de2", id, 0); answer("fr", id, 1);
        answer("jp", id, 2); // a skip is no answer: no row for JP
        JSONObject json = call("showquestion", "deviceId", "us", "questionId", "" + id,
                "commentCount", "0", "commentReplyCount", "0");
        // Without the answers block, the screen must fetch the counts itself.
        json.remove("answers");

        ListView list = shownRows(Question.parseJSONAsSingleQuestion(json), 3);
        // Global is 2 choice-1 answers (de1, de2) and 1 choice-2 answer (fr); the JP skip counts
        // nowhere.
        assertEquals(Arrays.asList("global 2 1", "DE 2 0", "FR 0 1"), rows(list));
        View de = list.getChildAt(1);
        // DE has 2 against 0, so the second bar is less than a fiftieth of the first.
        assertTrue(de.findViewById(R.id.bar_stat_1).getWidth() > 50 * de.findViewById(R.id.bar_stat_2).getWidth());
        for (int i = 0; i < 3; i++) {
            ImageView flag = list.getChildAt(i).findViewById(R.id.image_flag);
            waitFor("a flag", () -> flag.getDrawable() != null);
        }
    }

    @Test
    public void rowsRunFromMostAnswersWithGlobalFirstOnATie() throws Exception {
        JSONObject json = questionJson()
                .put("answers", new JSONObject("{DE:{choice1:2,choice2:1},global:{choice1:1,choice2:2},"
                        + "FR:{choice1:999,choice2:1500},US:{choice1:12000,choice2:5}}"));
        // Rows go by total: US 12005, FR 2499, then global and DE both 3, with global first. 12000
        // shows as "too many!", 1500 as "1.5k", and 999 as is.
        assertEquals(Arrays.asList("US too many! 5", "FR 999 1.5k", "global 1 2", "DE 2 1"),
                rows(shownRows(Question.parseJSONAsSingleQuestion(json), 4)));
    }
}
