/*
 * Tests the list screens (top questions, top users, my questions and one user's page) against a
 * test server seeded through the base class helpers user, ask, answer and call. Most tests seed
 * devices and questions, launch a screen, wait for a first page of 20 rows, check row texts and
 * the screen a tap starts, then scroll until every row is loaded. Others stop and restart the
 * server to check error views, retry buttons and the fallback to cached users. Two helpers reach
 * into the server: newDay refills a user's ask energy by reflection, and holdRequests delays
 * replies until a latch is released.
 */
package com.prirator.app.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirator.app.AppTestBase;
import com.prirator.app.QuestionsAdapter;
import com.prirator.app.UsersAdapter;
import com.prirator.app.WhatUThinkApiClient.MyQuestionsType;
import com.prirator.app.WhatUThinkApiClient.TopQuestionsType;
import com.prirator.app.model.Question;
import com.prirator.app.model.User;
import com.prirator.app.prirator.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Top questions, top users, my questions and another user's page, paged from the stand-in. */
public class ListsTest extends AppTestBase {
    /**
     * Latitude and longitude of two points; users seeded at DE share the saved profile's place and
     * so appear in national lists, while FR users appear only globally.
     */
    private static final double[] DE = {52.52, 13.40}, FR = {48.86, 2.35};

    /** Devices prefix0, prefix1, ... get users at the point and ask n questions each; returns the ids. */
    private static List<Integer> askers(String prefix, int devices, double[] at, int n) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // E.g. askers("de", 2, DE, 1) makes users for de0 and de1 and asks "de0 asks 0?" then "de1
        // asks 0?"; ids come back in asking order.
        for (int d = 0; d < devices; d++) {
            user(prefix + d, at[0], at[1]);
            for (int i = 0; i < n; i++)
                ids.add(ask(prefix + d, prefix + d + " asks " + i + "?", "yes", "no"));
        }
        return ids;
    }

    /** The stand-in has no clock: this gives the device's user a new day's ask energy. */
    private static void newDay(String device) throws Exception {
        // Reflection depends on the server's field names usersByDevice and energyDay; renaming
        // either makes getDeclaredField throw NoSuchFieldException.
        Field byDevice = server.getClass().getDeclaredField("usersByDevice");
        byDevice.setAccessible(true);
        // The device must already have a user: a missing key gives null, and user.getClass() then
        // throws NullPointerException.
        Object user = ((Map<?, ?>) byDevice.get(server)).get(device);
        Field day = user.getClass().getDeclaredField("energyDay");
        day.setAccessible(true);
        day.setLong(user, -1);
    }

    /** Scrolls to the last row, which asks for the next page, and waits until n rows are in. */
    private static void scrollTo(ListView list, int n) throws InterruptedException {
        // Selecting the last index reaches the row that triggers the next page load; the wait
        // needs exactly n rows, so extra or duplicate rows also fail it.
        list.setSelection(list.getCount() - 1);
        waitFor(n + " rows", () -> list.getCount() == n);
    }

    private static List<String> row(ListView list, int i) {
        // getChildAt counts visible row views from the first one on screen, not adapter positions.
        return visibleTexts(list.getChildAt(i));
    }

    private static void waitForImage(View view, int id) throws InterruptedException {
        // Images load in the background, so the check waits until the ImageView has a drawable.
        waitFor("image", () -> ((ImageView) view.findViewById(id)).getDrawable() != null);
    }

    /** The next screen started, with the id it reads from its intent. */
    private static String started(android.app.Activity screen) {
        Intent intent = nextStarted(screen);
        String name = intent.getComponent().getClassName();
        // A userId extra, read as a long, wins over questionId, read as an int; e.g. a user screen
        // for user 7 gives "UserInfoActivity 7".
        return name.substring(name.lastIndexOf('.') + 1) + " " + (intent.hasExtra("userId")
                ? intent.getLongExtra("userId", 0) : intent.getIntExtra("questionId", 0));
    }

    @Test
    public void topQuestionsPageSwitchAndOpen() throws Exception {
        saveProfile(DE[0], DE[1]);
        // 25 DE questions plus 10 FR ones; the FR first question gets two answers and so leads
        // both the global and the trending lists.
        askers("de", 5, DE, 5);
        int top = askers("fr", 2, FR, 5).get(0);
        answer("de0", top, 0);
        answer("de1", top, 1);
        TopQuestionsActivity screen = launch(TopQuestionsActivity.class);
        View tab = screen.findViewById(TopQuestionsType.overall.getValue());
        ListView global = tab.findViewById(R.id.global_list), national = tab.findViewById(R.id.national_list);
        waitFor("first pages", () -> global.getCount() == 20 && national.getCount() == 20);

        assertTrue(visibleTexts(screen.findViewById(R.id.my_questions))
                .containsAll(asList("Top Questions", "Trending Questions")));
        // fr0 shows as User 7, the same id the profile tap passes below.
        assertEquals(asList("1.", "fr0 asks 0?", "User 7", "10"), row(global, 0).subList(0, 4));
        assertTrue(row(global, 0).get(4).endsWith("now"));
        assertEquals(asList("2.", "fr1 asks 4?"), row(global, 1).subList(0, 2));
        waitForImage(global.getChildAt(0), R.id.image_profile);
        waitForImage(tab, R.id.country_flag);
        tap(global.getChildAt(0));
        assertEquals("ShowQuestionActivity " + top, started(screen));
        tap(global.getChildAt(0).findViewById(R.id.image_profile));
        assertEquals("UserInfoActivity 7", started(screen));
        // 35 rows are all 25 DE plus 10 FR questions.
        scrollTo(global, 35);

        assertFalse(national.isShown());
        tap(tab.findViewById(R.id.country_switch));
        assertTrue(national.isShown() && !global.isShown());
        assertEquals(asList("1.", "de4 asks 4?", "User 6"), row(national, 0).subList(0, 3));
        // The national list holds only the 25 questions asked at DE.
        scrollTo(national, 25);
        tap(tab.findViewById(R.id.country_switch));
        assertTrue(global.isShown() && !national.isShown());

        ListView trending = screen.findViewById(TopQuestionsType.daily.getValue()).findViewById(R.id.global_list);
        assertEquals(asList("1.", "fr0 asks 0?"), row(trending, 0).subList(0, 2));
    }

    @Test
    public void topUsersRanksSwitchAndOpen() throws Exception {
        user(DEVICE, DE[0], DE[1]);
        // The profile user, 22 de users and 8 fr users make 31 users. The next two calls reuse fr0
        // and de0, who show below as User 24 and User 2, so no new users are added.
        askers("de", 22, DE, 0);
        askers("fr", 8, FR, 0);
        askers("fr", 1, FR, 3);
        askers("de", 1, DE, 2);
        ask(DEVICE, "Mine?", "a", "b");
        saveProfile(DE[0], DE[1]);
        TopUsersActivity screen = launch(TopUsersActivity.class);
        ListView global = screen.findViewById(R.id.top_global_list);
        ListView national = screen.findViewById(R.id.top_national_list);
        View globalRank = screen.findViewById(R.id.user_global_rank);
        View nationalRank = screen.findViewById(R.id.user_national_rank);
        waitFor("first pages", () -> global.getCount() == 20 && national.getCount() == 20);

        // fr0 leads with 3 questions and de0 follows with 2, and the profile user with 1 question
        // ranks third.
        assertEquals(asList("1.", "User 24", "6"), row(global, 0));
        assertEquals(asList("2.", "User 2", "4"), row(global, 1));
        waitForImage(global.getChildAt(0), R.id.flag);
        waitForImage(global.getChildAt(0), R.id.image_profile);
        // The user's own rank row is shown only for the active list; the national one stays hidden
        // until the switch.
        assertEquals(asList("3.", "User 1", "2"), visibleTexts(globalRank));
        assertFalse(nationalRank.isShown());
        scrollTo(global, 31);

        tap(screen.findViewById(R.id.country_switch));
        assertFalse(global.isShown() || globalRank.isShown());
        // User 24 is at FR, so nationally only User 2 outranks the profile user.
        assertEquals(asList("2.", "User 1", "2"), visibleTexts(nationalRank));
        assertEquals(asList("1.", "User 2", "4"), row(national, 0));
        tap(national.getChildAt(0));
        assertEquals("UserInfoActivity 2", started(screen));
        // 23 national users: the profile user and the 22 de users.
        scrollTo(national, 23);

        tap(screen.findViewById(R.id.country_switch));
        assertTrue(global.isShown() && globalRank.isShown());
        assertFalse(national.isShown() || nationalRank.isShown());
    }

    @Test
    public void myQuestionsTabsWithTheirDates() throws Exception {
        saveProfile(DE[0], DE[1]);
        List<Integer> ids = askers("de", 3, DE, 5);
        ids.addAll(askers("fr", 3, FR, 5));
        // The device answers the first 25 of the 30 seeded questions; the answer with option 2 to
        // the 26th never shows, since the list stops at 25 rows.
        for (int i = 0; i < 25; i++)
            answer(DEVICE, ids.get(i), i % 2);
        answer(DEVICE, ids.get(25), 2);
        for (int i = 0; i < 4; i++)
            call("votequestion", "deviceId", DEVICE, "questionId", "" + ids.get(i), "vote", i < 3 ? "0" : "2");
        ask(DEVICE, "Mine?", "a", "b");
        MyQuestionsActivity screen = launch(MyQuestionsActivity.class);
        ListView answered = screen.findViewById(MyQuestionsType.answered.getValue()).findViewById(R.id.list);
        ListView asked = screen.findViewById(MyQuestionsType.asked.getValue()).findViewById(R.id.list);
        waitFor("first pages", () -> answered.getCount() == 20 && asked.getCount() == 1);

        assertTrue(visibleTexts(screen.findViewById(R.id.my_questions)).containsAll(asList("Answered", "Asked")));
        // The newest answer comes first: row 0 is the 25th answered question.
        assertEquals(asList("fr1 asks 4?", "User 6", "10"), row(answered, 0).subList(0, 3));
        assertTrue(row(answered, 0).get(3).endsWith("now"));
        assertEquals(asList("Mine?", "User 1", "27"), row(asked, 0).subList(0, 3));
        scrollTo(answered, 25);

        ((ViewPager) screen.findViewById(R.id.my_questions)).setCurrentItem(2);
        waitFor("liked", () -> screen.findViewById(MyQuestionsType.liked.getValue()) != null);
        ListView liked = screen.findViewById(MyQuestionsType.liked.getValue()).findViewById(R.id.list);
        waitFor("liked rows", () -> liked.getChildCount() == 3);
        assertEquals(asList("de0 asks 2?", "User 2", "10"), row(liked, 0).subList(0, 3));
        assertTrue(row(liked, 0).get(3).endsWith("now"));
    }

    @Test
    public void userInfoShowsTheUserAndPagesTheirQuestions() throws Exception {
        saveProfile(DE[0], DE[1]);
        askers("fr", 1, FR, 0);
        // newDay before each day refills fr0's ask energy, so all 25 questions are stored; fr0 is
        // User 2.
        for (int day = 0; day < 5; day++) {
            newDay("fr0");
            for (int i = 0; i < 5; i++)
                ask("fr0", "Day " + day + " question " + i + "?", "yes", "no");
        }
        // none0 becomes User 3 with no questions, for the empty state below.
        askers("none", 1, FR, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class);
        // The same intent is reused; each putExtra replaces the userId before the next launch.
        UserInfoActivity screen = launch(UserInfoActivity.class, intent.putExtra("userId", 2L));
        ListView list = screen.findViewById(R.id.list);
        waitFor("first page", () -> list.getCount() == 20);
        assertEquals("User 2", ((TextView) screen.findViewById(R.id.username)).getText().toString());
        assertEquals("50", ((TextView) screen.findViewById(R.id.score)).getText().toString());
        waitForImage(screen.findViewById(R.id.layout_user_info), R.id.image_profile);
        waitForImage(screen.findViewById(R.id.layout_user_info), R.id.flag);
        assertEquals(asList("Day 4 question 4?", "User 2", "50"), row(list, 0).subList(0, 3));
        scrollTo(list, 25);

        UserInfoActivity empty = launch(UserInfoActivity.class, intent.putExtra("userId", 3L));
        waitFor("empty state", () -> empty.findViewById(R.id.layout_no_questions).isShown());
        assertEquals(0, ((ListView) empty.findViewById(R.id.list)).getCount());

        stopServer();   // user 2 comes from the cache, their questions fail
        UserInfoActivity cached = launch(UserInfoActivity.class, intent.putExtra("userId", 2L));
        waitFor("no progress", () -> !cached.findViewById(R.id.questions_frame)
                .findViewById(R.id.layout_progress).isShown());
        assertEquals("Cannot load questions.", ShadowToast.getTextOfLatestToast());
        // User 9 was never seeded or cached, so the screen shows a toast and closes itself.
        UserInfoActivity unknown = launch(UserInfoActivity.class, intent.putExtra("userId", 9L));
        waitFor("the screen to close", unknown::isFinishing);
        assertEquals("Cannot load the user.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myQuestionsTabMadeAgainWhileLoadingShowsTheAnswer() throws Exception {
        saveProfile(DE[0], DE[1]);
        // With the server down, the answered tab shows its retry button first.
        stopServer();
        MyQuestionsActivity screen = launch(MyQuestionsActivity.class);
        int answered = MyQuestionsType.answered.getValue();
        waitFor("error", () -> screen.findViewById(answered) != null
                && screen.findViewById(answered).findViewById(R.id.button_error_retry).isShown());
        startServerAgain();
        // The profile is saved again on the restarted server before the question is seeded and
        // answered.
        saveProfile(DE[0], DE[1]);
        answer(DEVICE, askers("fr", 1, FR, 1).get(0), 0);
        // Requests wait on this latch, so the retry's reply cannot arrive until the tab view has
        // been rebuilt.
        CountDownLatch release = holdRequests();
        tap(screen.findViewById(answered).findViewById(R.id.button_error_retry));
        ViewPager pager = screen.findViewById(R.id.my_questions);
        pager.setCurrentItem(2, false);   // the answered tab's view goes
        pager.setCurrentItem(0, false);   // and is made again
        release.countDown();
        // The reply must reach the rebuilt view; finding the question text there proves it.
        waitFor("the answered question", () -> visibleTexts(screen.findViewById(answered)).contains("fr0 asks 0?"));
    }

    /**
     * A seeding step for lambdas that may throw checked exceptions, which Runnable cannot.
     */
    private interface Seed {
        void run() throws Exception;
    }

    /** Two scroll events near the end ask once; at the server's count a newer item is not fetched. */
    private static void assertPaging(ListView list, int all, Seed addOne) throws Exception {
        waitFor("first page", () -> list.getCount() == 20);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // Both events reach the end (14 + 6 = 20, then 15 + 6 = 21), yet exactly all rows must
        // follow, so two near-end scrolls may not fetch twice.
        scroll.onScroll(list, 14, 6, 20);
        scroll.onScroll(list, 15, 6, 20);
        waitFor(all + " rows", () -> list.getCount() == all);
        // One more item is added on the server after the list has loaded the count the server
        // reported.
        addOne.run();
        // A scroll at the end of the full list must start no fetch; settle lets any started work
        // finish before the count is checked.
        scroll.onScroll(list, all - 6, 6, all);
        settle();
        assertEquals(all, list.getCount());
    }

    @Test
    public void pagingAsksOncePerListAndStopsAtTheServersCount() throws Exception {
        saveProfile(DE[0], DE[1]);
        askers("de", 1, DE, 0);
        List<Integer> ids = new ArrayList<>();
        for (int day = 0; day < 5; day++) {
            newDay("de0");
            ids.addAll(askers("de", 1, DE, 5));
        }
        for (int i = 0; i < 21; i++)
            answer(DEVICE, ids.get(i), 0);
        // 25 questions by de0 (User 2), 21 of them answered, and 21 users at FR; this gives the
        // counts below: 25 questions, 23 users (profile, de0 and u0 to u20), 21 answered, 25 for
        // User 2.
        askers("u", 21, FR, 0);

        View tab = launch(TopQuestionsActivity.class).findViewById(TopQuestionsType.overall.getValue());
        assertPaging(tab.findViewById(R.id.global_list), 25, () -> ask("u0", "Later?", "a", "b"));
        ListView users = launch(TopUsersActivity.class).findViewById(R.id.top_global_list);
        assertPaging(users, 23, () -> user("late", DE[0], DE[1]));
        View answered = launch(MyQuestionsActivity.class).findViewById(MyQuestionsType.answered.getValue());
        assertPaging(answered.findViewById(R.id.list), 21, () -> answer(DEVICE, ids.get(21), 1));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class);
        // de0 has used up its energy, so this refill lets the added "Later?" question really be
        // stored.
        newDay("de0");
        assertPaging(launch(UserInfoActivity.class, intent.putExtra("userId", 2L)).findViewById(R.id.list),
                25, () -> ask("de0", "Later?", "a", "b"));
    }

    @Test
    public void stoppedServerShowsErrorAndRetryLoads() throws Exception {
        saveProfile(DE[0], DE[1]);
        stopServer();
        View questions = launch(TopQuestionsActivity.class).findViewById(TopQuestionsType.overall.getValue());
        TopUsersActivity users = launch(TopUsersActivity.class);
        View answered = launch(MyQuestionsActivity.class).findViewById(MyQuestionsType.answered.getValue());
        for (View screen : asList(questions, users.findViewById(R.id.layout_error), answered))
            waitFor("error", () -> screen.findViewById(R.id.button_error_retry).isShown());
        // The error text is checked exactly; the wording comes from the app's strings.
        assertEquals(asList("Cannot load users. Mother of God! How hard can it be.", "Retry"),
                visibleTexts(users.findViewById(R.id.layout_error)));

        startServerAgain();
        saveProfile(DE[0], DE[1]);
        // After the restart one FR user asks one question, so the lists should show 1 question and
        // 2 users (profile and fr0), and the device has answered nothing.
        askers("fr", 1, FR, 1);
        tap(questions.findViewById(R.id.button_error_retry));
        tap(users.findViewById(R.id.button_error_retry));
        tap(answered.findViewById(R.id.button_error_retry));
        waitFor("lists", () -> questions.findViewById(R.id.global_list).isShown()
                && users.findViewById(R.id.top_global_list).isShown()
                && answered.findViewById(R.id.layout_no_questions).isShown());
        assertEquals(1, ((ListView) questions.findViewById(R.id.global_list)).getCount());
        assertEquals(2, ((ListView) users.findViewById(R.id.top_global_list)).getCount());
        assertFalse(answered.findViewById(R.id.button_error_retry).isShown());
    }

    private static float rankSize(View row) {
        return ((TextView) row.findViewById(R.id.index)).getTextSize();
    }

    @Test
    public void rankTextShrinksFromThreeDigits() throws Exception {
        User me = saveProfile(DE[0], DE[1]).getUser();
        Question question = Question.parseJSONAsSingleQuestion(call("showquestion", "deviceId", DEVICE,
                "questionId", "" + askers("de", 1, DE, 1).get(0)));
        TopUsersActivity screen = launch(TopUsersActivity.class);
        ListView list = screen.findViewById(R.id.top_global_list);
        waitFor("users", () -> list.getCount() == 2);
        View rank = screen.findViewById(R.id.user_global_rank);
        // 10000 copies make positions up to 9999 exist, so getView can be asked for rank 10000 at
        // position 9999.
        UsersAdapter users = new UsersAdapter(screen, Collections.nCopies(10000, me));
        QuestionsAdapter questions = new QuestionsAdapter(screen, Collections.nCopies(10000, question),
                R.layout.view_top_question_item);
        int[] ranks = {99, 100, 999, 1000, 10000};
        // Text sizes by rank: 99 gives 21, 100 and 999 give 17, 1000 gives 13 and 10000 gives 9.
        // The own-rank row and both adapters' rows must follow the same steps.
        float[] sizes = {21, 17, 17, 13, 9};
        for (int i = 0; i < ranks.length; i++) {
            screen.updateUserRank(ranks[i], true);
            assertEquals(ranks[i] + ".", ((TextView) rank.findViewById(R.id.index)).getText().toString());
            assertEquals(sizes[i], rankSize(rank), 0);
            assertEquals(sizes[i], rankSize(users.getView(ranks[i] - 1, null, list)), 0);
            assertEquals(sizes[i], rankSize(questions.getView(ranks[i] - 1, null, list)), 0);
        }
        // Rank 0 hides the own-rank row.
        screen.updateUserRank(0, true);
        assertFalse(rank.isShown());
    }
}
