/*
 * Launches each listed activity through AppTestBase.launch, with no extras and no server data, and
 * asserts that one view id its code looks up is present after inflation.
 */
package com.prirator.app.activity;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.prirator.app.AppTestBase;
import com.prirator.app.prirator.R;

import org.junit.Test;

/** Every screen of the app inflates its layout with the views its code looks up. */
public class ScreensTest extends AppTestBase {

    private static void assertInflates(Class<? extends Activity> type, int viewId) {
        Activity screen = launch(type);
        // The failure message is the activity's simple name, so a missing view names the screen it
        // belongs to.
        assertNotNull(type.getSimpleName(), screen.findViewById(viewId));
    }

    @Test
    public void everyScreenInflates() {
        assertInflates(TutorialActivity.class, R.id.pager_question);
        assertInflates(IntroActivity.class, R.id.intro_viewPager);
        assertInflates(PlayActivity.class, R.id.pager_question);
        assertInflates(ProfileActivity.class, R.id.spinner_countries);
        assertInflates(NewQuestionActivity.class, R.id.question_text);
        assertInflates(ShowQuestionActivity.class, R.id.text_question);
        assertInflates(QuestionWorldmapActivity.class, R.id.map);
        assertInflates(QuestionDemographicActivity.class, R.id.listview_demographic);
        assertInflates(TopQuestionsActivity.class, R.id.my_questions);
        assertInflates(TopUsersActivity.class, R.id.top_global_list);
        assertInflates(MyQuestionsActivity.class, R.id.my_questions);
        assertInflates(UserInfoActivity.class, R.id.questions_frame);
        assertInflates(SettingsActivity.class, R.id.check_play_mode);
        assertInflates(HelpActivity.class, R.id.help_viewPager);
    }
}
