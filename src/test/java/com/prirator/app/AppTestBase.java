package com.prirator.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirator.app.activity.PlayActivity;
import com.prirator.app.model.Profile;
import com.prirator.app.prirator.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/**
 * Runs the app under Robolectric against the server stand-in, which starts once per sandbox and is
 * emptied before each test. The app keeps process-wide state in statics, which a new process would
 * not have, so that is cleared too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected static final String DEVICE = "device-a";
    protected static StubServer server = startServer();

    private static StubServer startServer() {
        StubServer stub = StubServer.start(0);
        System.setProperty("whatuthink.server", "http://127.0.0.1:" + stub.port() + "/");
        return stub;
    }

    private static boolean stopped;

    /** The server goes away; the app's next requests fail until startServerAgain or the next test. */
    protected static void stopServer() {
        server.stop();
        stopped = true;
    }

    /** A new, empty stand-in on the port the app calls. */
    protected static void startServerAgain() {
        server = StubServer.start(server.port());
        stopped = false;
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.prirator.app.whatuthink.prefs", Context.MODE_PRIVATE);
    }

    /** Creates the user of this device in the stand-in and saves its profile as the app does. */
    protected static Profile saveProfile(double latitude, double longitude) throws Exception {
        Profile profile = Profile.parseJSONAsProfile(DEVICE, user(DEVICE, latitude, longitude));
        prefs().edit().putString("profilejson", profile.toJson()).commit();
        return profile;
    }

    @Before
    public void resetProcess() throws Exception {
        if (stopped)
            startServerAgain();
        server.reset();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE);
        setStatic(SettingsStore.class, "initialized", false);
        setStatic(FlagCache.class, "instance", null);
        setStatic(PlayActivity.class, "questionsPassed", 0);
        UserCache.getInstance().data.clear();
        AvatarCache.getInstance().data.clear();
    }

    /**
     * Lets the requests a test started come back before the next test, whose looper would
     * otherwise lose their answers and leave the caches waiting for them.
     */
    @After
    public void finishRequests() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** One call to the stand-in as another device or a seeding step would make it. */
    protected static JSONObject call(String name, String... params) throws Exception {
        StringBuilder url = new StringBuilder("http://127.0.0.1:" + server.port() + "/" + name + "?");
        for (int i = 0; i < params.length; i += 2) {
            url.append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Creates a user for the device at a country's capital and returns its profile. */
    protected static JSONObject user(String device, double latitude, double longitude) throws Exception {
        return call("initprofile", "deviceId", device, "longitude", "" + longitude,
                "latitude", "" + latitude, "os", "test");
    }

    protected static int ask(String device, String question, String choice1, String choice2) throws Exception {
        return call("postquestion", "deviceId", device, "question", question,
                "choice1", choice1, "choice2", choice2).getInt("id");
    }

    protected static void answer(String device, int questionId, int choice) throws Exception {
        call("answerquestion", "deviceId", device, "questionId", "" + questionId, "choice", "" + choice);
    }

    /** A question as the server shapes it, without answers, for tests of what is drawn from answers. */
    protected static JSONObject questionJson() throws Exception {
        return new JSONObject().put("questionId", 7).put("createdDateTime", 1)
                .put("asker", new JSONObject().put("userId", 1).put("name", "A").put("score", 0)
                        .put("avatar", "").put("country", "US"))
                .put("question", "Q?").put("choice1", "A").put("choice2", "B")
                .put("comments", new JSONObject().put("count", 0));
    }

    /**
     * Runs the main looper until the condition holds, while the app's requests run on their threads.
     * It waits in real time; the app's clock (CountDownTimer, postDelayed) only moves with idleFor.
     */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets pending requests and main-looper work finish, for checks that something did not happen. */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** A finger's tap: down and up, which reaches both click and touch listeners. */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of an action-bar button (score, ask energy, answer energy). */
    protected static String menu(Activity screen, int id) {
        return ((TextView) screen.findViewById(id).findViewById(R.id.text)).getText().toString();
    }

    /** Holds the app's requests, which run one at a time, until the latch is counted down. */
    protected static CountDownLatch holdRequests() {
        CountDownLatch release = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return release;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown())
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
