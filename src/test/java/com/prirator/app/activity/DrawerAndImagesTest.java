/*
 * Covers the navigation drawer and the action-bar quota buttons, up-arrow versus drawer toolbars,
 * and avatar and flag loading. Flags are saved as files under the cache directory's flags folder
 * and load again from there with no server and nothing in memory, and repeated saves must not
 * leave files open.
 */
package com.prirator.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.prirator.app.AppTestBase;
import com.prirator.app.FlagCache;
import com.prirator.app.model.Profile;
import com.prirator.app.prirator.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DrawerAndImagesTest extends AppTestBase {

    /**
     * Null until the view holds a BitmapDrawable, so waitFor can poll until the downloaded image
     * arrives.
     */
    private static Bitmap bitmap(View parent, int id) {
        ImageView image = parent.findViewById(id);
        return image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    @Test
    public void drawerEntriesAndActionBarButtons() throws Exception {
        user(DEVICE, 52.52, 13.40);
        user("device-b", 35.68, 139.69);
        for (int i = 0; i < 5; i++)
            ask(DEVICE, "Question " + i + "?", "Yes", "No");
        // The profile is saved after the five asks, so it is read back from the server with them
        // already counted.
        saveProfile(52.52, 13.40);
        MyQuestionsActivity screen = launch(MyQuestionsActivity.class);
        // After five asks the screen shows answer energy 30, score 10 and ask energy 0.
        waitFor("the quotas", () -> menu(screen, R.id.menu_answer_energy).equals("30"));
        assertEquals("10", menu(screen, R.id.menu_score));
        assertEquals("0", menu(screen, R.id.menu_ask_energy));

        // This answer is made after the screen has loaded, so only the refetch brings the answer
        // energy from 30 to 29.
        answer(DEVICE, ask("device-b", "Tea?", "Yes", "No"), 0);    // quotas that come after the menu
        screen.loadUserUpdatesFromServer();
        waitFor("the new quota", () -> menu(screen, R.id.menu_answer_energy).equals("29"));

        // With no ask energy left, the ask button starts nothing, while the answer button opens
        // PlayActivity.
        screen.findViewById(R.id.menu_ask_energy).performClick();    // no ask energy left
        assertNull(nextStarted(screen));
        screen.findViewById(R.id.menu_answer_energy).performClick();
        assertEquals(PlayActivity.class.getName(), nextStarted(screen).getComponent().getClassName());

        ListView drawer = screen.findViewById(R.id.left_drawer);
        Class<?>[] screens = {PlayActivity.class, NewQuestionActivity.class,
                TopQuestionsActivity.class, TopUsersActivity.class, MyQuestionsActivity.class,
                ProfileActivity.class, SettingsActivity.class};
        assertEquals(screens.length, drawer.getAdapter().getCount());
        // nextStarted removes the intent it returns, so each drawer click is checked against its
        // own start only.
        for (int i = 0; i < screens.length; i++) {
            drawer.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), nextStarted(screen).getComponent().getClassName());
        }
    }

    @Test
    public void backArrowScreensGoBack() throws Exception {
        saveProfile(52.52, 13.40);
        user("device-b", 35.68, 139.69);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionDemographicActivity.class);
        intent.putExtra("questionId", ask("device-b", "Tea?", "Yes", "No"));
        Activity withBack = launch(QuestionDemographicActivity.class, intent);
        Activity withDrawer = launch(MyQuestionsActivity.class);
        Toolbar back = withBack.findViewById(R.id.toolbar);
        Toolbar drawer = withDrawer.findViewById(R.id.toolbar);
        // The description tells the two kinds of toolbar apart; the up arrow finishes its screen,
        // while the drawer button leaves its screen open.
        assertEquals("Navigate up", back.getNavigationContentDescription());
        assertEquals("Open menu", drawer.getNavigationContentDescription());
        navigationButton(back).performClick();
        navigationButton(drawer).performClick();
        assertTrue(withBack.isFinishing());
        assertFalse(withDrawer.isFinishing());
    }

    /**
     * The toolbar's navigation button is taken to be its first ImageButton child.
     */
    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                return toolbar.getChildAt(i);
        return null;
    }

    @Test
    public void avatarsAndFlagsFillRowsAndHeaders() throws Exception {
        saveProfile(52.52, 13.40);
        user("device-b", 35.68, 139.69);
        answer(DEVICE, ask("device-b", "Tea or coffee?", "Tea", "Coffee"), 0);
        TopUsersActivity screen = launch(TopUsersActivity.class);
        ListView rows = screen.findViewById(R.id.top_global_list);
        View rank = screen.findViewById(R.id.user_global_rank);
        View top = screen.getWindow().getDecorView();
        // Both rows, the rank header and the two header flags must all hold bitmaps before any
        // pixels are compared.
        waitFor("avatars and flags", () -> rows.getChildCount() == 2
                && bitmap(rows.getChildAt(0), R.id.image_profile) != null
                && bitmap(rows.getChildAt(1), R.id.image_profile) != null
                && bitmap(rows.getChildAt(0), R.id.flag) != null
                && bitmap(rows.getChildAt(1), R.id.flag) != null
                && bitmap(rank, R.id.image_profile) != null && bitmap(rank, R.id.flag) != null
                && bitmap(top, R.id.global_flag) != null && bitmap(top, R.id.country_flag) != null);
        // Row 0 is device-b, created at Tokyo coordinates, and row 1 is this device, at Berlin
        // coordinates.
        Bitmap japan = bitmap(rows.getChildAt(0), R.id.flag), germany = bitmap(rows.getChildAt(1), R.id.flag);
        // One pixel is enough to tell the two flags apart; the header and the rank flag must match
        // this device's flag.
        assertNotEquals(japan.getPixel(1, 1), germany.getPixel(1, 1));
        assertEquals(germany.getPixel(1, 1), bitmap(top, R.id.country_flag).getPixel(1, 1));
        assertEquals(germany.getPixel(1, 1), bitmap(rank, R.id.flag).getPixel(1, 1));
        assertNotEquals(bitmap(rows.getChildAt(0), R.id.image_profile).getPixel(32, 32),
                bitmap(rows.getChildAt(1), R.id.image_profile).getPixel(32, 32));
        File flags = new File(screen.getCacheDir(), "flags");
        // Two country flags plus the global flag give three files.
        assertEquals(3, flags.list().length);                // DE, JP, global
    }

    @Test
    public void flagsComeBackFromCacheDirAndEmptyCountryShowsDefault() throws Exception {
        Profile profile = saveProfile(52.52, 13.40);
        Activity online = launch(TopUsersActivity.class);
        View header = online.getWindow().getDecorView();
        waitFor("the flag", () -> bitmap(header, R.id.country_flag) != null);
        int colour = bitmap(header, R.id.country_flag).getPixel(1, 1);
        assertTrue(new File(online.getCacheDir(), "flags/DE.png").exists());
        // Clearing the instance and stopping the server leave flags/DE.png on disk as the only
        // place the flag can come from.
        setStatic(FlagCache.class, "instance", null);       // a new process: nothing in memory
        stopServer();
        try {
            Activity offline = launch(TopUsersActivity.class);
            assertEquals(colour, bitmap(offline.getWindow().getDecorView(), R.id.country_flag).getPixel(1, 1));

            // With an empty country, the header falls back to the default icon resource.
            profile.getUser().setCountry("");
            prefs().edit().putString("profilejson", profile.toJson()).commit();
            Activity noCountry = launch(TopUsersActivity.class);
            ImageView flag = noCountry.findViewById(R.id.country_flag);
            assertEquals(R.drawable.default_country_icon,
                    shadowOf(flag.getDrawable()).getCreatedFromResId());
        } finally {
            startServerAgain();
        }
    }

    @Test
    public void savedFlagFilesAreClosed() throws Exception {
        FlagCache.initFlagsCache(RuntimeEnvironment.getApplication().getCacheDir());
        Bitmap flag = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        // Counts the process's open file descriptors, a Linux /proc view, before 50 saves; fewer
        // than 10 new ones means the saves do not keep their files open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++)
            FlagCache.getInstance().trySaveFlagToFile(flag, "F" + i);
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
