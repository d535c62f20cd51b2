/*
 * Tests how the launch screen routes on start. On a first MAIN launch it counts a run, stores a
 * first-run time, and starts the tutorial for a result with request code 2. A recreation does not
 * count again or reopen the tutorial. An OK result marks the tutorial done and opens Play flagged
 * as coming from the tutorial, and later launches go straight to Play. Any other action, or a
 * canceled tutorial, makes the screen finish.
 */
package com.prirator.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.prirator.app.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class LoadingScreenActivityTest extends AppTestBase {

    private static Intent mainIntent() {
        // ACTION_MAIN plus an explicit class name reaches the launch screen the way the launcher
        // does.
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.setClassName(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class.getName());
        return main;
    }

    private static LoadingScreenActivity launchMain() {
        return launch(LoadingScreenActivity.class, mainIntent());
    }

    @Test
    public void newInstallGoesThroughTheTutorialToPlay() throws Exception {
        // A controller is kept, not just the activity, so the same screen can be recreated below.
        ActivityController<LoadingScreenActivity> controller =
                Robolectric.buildActivity(LoadingScreenActivity.class, mainIntent()).setup();
        LoadingScreenActivity loading = controller.get();
        // A fresh install starts the run count at 1 from the default 0.
        assertEquals(1, prefs().getInt("app_runs", 0));
        assertTrue(prefs().getLong("first_run_timestamp", 0) > 0);

        ShadowActivity.IntentForResult tutorial = shadowOf(loading).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), tutorial.intent.getComponent().getClassName());
        assertEquals(2, tutorial.requestCode);

        // Recreating must not count a second run or start the tutorial again.
        loading = controller.recreate().get();   // a rotation while the tutorial is open
        assertEquals(1, prefs().getInt("app_runs", 0));
        assertNull(shadowOf(loading).getNextStartedActivityForResult());

        // Delivers the tutorial's OK result as if the tutorial had returned.
        shadowOf(loading).receiveResult(tutorial.intent, Activity.RESULT_OK, null);
        // The flag is waited for, not read at once, so the write is not assumed to be immediate.
        waitFor("tutorial_done", () -> prefs().getBoolean("tutorial_done", false));
        Intent play = nextStarted(loading);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra(PlayActivity.EXTRA_PARAM_FROM_TUTORIAL, false));
    }

    @Test
    public void laterLaunchGoesStraightToPlay() {
        // commit writes the preferences synchronously, before the launch reads them; the run count
        // 4 should become 5.
        prefs().edit().putBoolean("first_time_run", false).putBoolean("tutorial_done", true)
                .putInt("app_runs", 4).commit();
        LoadingScreenActivity loading = launchMain();
        assertEquals(5, prefs().getInt("app_runs", 0));
        Intent play = nextStarted(loading);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // The default of true makes the check fail if the extra is missing rather than false.
        assertFalse(play.getBooleanExtra(PlayActivity.EXTRA_PARAM_FROM_TUTORIAL, true));
    }

    @Test
    public void otherActionFinishesAndTutorialCancelFinishes() {
        // Any action other than MAIN makes the screen close without starting anything.
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setClassName(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class.getName());
        LoadingScreenActivity other = launch(LoadingScreenActivity.class, view);
        assertTrue(other.isFinishing());
        assertNull(nextStarted(other));

        LoadingScreenActivity loading = launchMain();
        ShadowActivity.IntentForResult tutorial = shadowOf(loading).getNextStartedActivityForResult();
        // A canceled tutorial closes the launch screen and leaves tutorial_done unset.
        shadowOf(loading).receiveResult(tutorial.intent, Activity.RESULT_CANCELED, null);
        assertTrue(loading.isFinishing());
        assertFalse(prefs().getBoolean("tutorial_done", false));
    }
}
