/*
 * Tests ProfileActivity in two roles: the screen PlayActivity starts for a result when it finds no
 * usable profile, and a screen launched directly to edit a saved profile. Tests set up server
 * users and the device's place, either a country picked in the spinner or a GPS fix on the shadow
 * LocationManager. They then wait for the screen to finish or for its texts to change. The profile
 * is checked both on the server through getprofile and in shared prefs through saved(). Tests that
 * stop the server start it again in finally, so later tests find it running.
 */
package com.prirator.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prirator.app.AppTestBase;
import com.prirator.app.common.Utilities;
import com.prirator.app.model.Profile;
import com.prirator.app.prirator.R;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileActivityTest extends AppTestBase {

    /**
     * These three fields are set by profileScreenFromPlay and hold the Play side, so a test can
     * hand the profile screen's result back to that same Play instance.
     */
    private ActivityController<PlayActivity> playController;
    private PlayActivity play;
    private ShadowActivity.IntentForResult request;

    /** Play finds no usable profile in prefs and asks ProfileActivity for one. */
    private ProfileActivity profileScreenFromPlay() {
        // setup takes Play through create, start and resume; with no usable profile it starts
        // ProfileActivity for a result.
        playController = Robolectric.buildActivity(PlayActivity.class).setup();
        play = playController.get();
        // Robolectric only records the started intent, so the test launches ProfileActivity itself
        // with that same intent.
        request = shadowOf(play).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), request.intent.getComponent().getClassName());
        return launch(ProfileActivity.class, request.intent);
    }

    private static void pick(Activity screen, String name) throws Exception {
        Spinner spinner = screen.findViewById(R.id.spinner_countries);
        // Selects every item whose text equals name, so the last match wins; an unknown name
        // selects nothing. Settling then lets selection listeners run.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(name))
                spinner.setSelection(i);
        settle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Profile saved() {
        // The profile as stored in shared prefs for DEVICE, reloaded on each call so a wait sees
        // new saves.
        return Utilities.loadProfileFromSharedPrefs(prefs(), DEVICE);
    }

    @Test
    public void newDeviceCreatesItsProfileFromAPickedCountry() throws Exception {
        // The asker and its question give Play something to show once the profile exists.
        user("device-b", 35.68, 139.69);
        ask("device-b", "Tea or coffee?", "Tea", "Coffee");
        ProfileActivity screen = profileScreenFromPlay();
        Button init = screen.findViewById(R.id.button_profile_init);
        waitFor("the init screen", init::isShown);
        Spinner spinner = screen.findViewById(R.id.spinner_countries);
        // The 21 entries are the "Select Country..." placeholder at position 0 followed by 20
        // countries, Argentina first.
        assertEquals(21, spinner.getCount());
        assertEquals("Select Country...", spinner.getSelectedItem().toString());
        assertEquals("Argentina", spinner.getItemAtPosition(1).toString());

        tap(init);                       // nothing picked yet: disabled, no user made
        settle();
        assertFalse(init.isEnabled());
        // No profile was made: getprofile for DEVICE answers with an error field.
        assertTrue(call("getprofile", "deviceId", DEVICE).has("error"));

        pick(screen, "Germany");
        // Picking a real country enables the init button.
        assertTrue(init.isEnabled());
        tap(init);
        waitFor("the profile screen to finish", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Init created the server user with country DE, saved it in prefs, and finished with
        // RESULT_OK.
        assertEquals("DE", call("getprofile", "deviceId", DEVICE).getString("country"));
        assertEquals("DE", saved().getUser().getCountry());

        playController.pause().stop().restart();   // back to Play as on a phone
        shadowOf(play).receiveResult(request.intent, Activity.RESULT_OK, null);
        // After resume, Play loads questions with the new profile.
        playController.resume();
        waitFor("play to show a question",
                () -> visibleTexts(play.getWindow().getDecorView()).contains("Tea or coffee?"));
    }

    private static void deviceFix(double latitude, double longitude) {
        // Turns the GPS provider on and sets its last known location on the shadow
        // LocationManager, so the screen can read a fix without the picker.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void deviceFixCreatesTheProfileWithoutThePicker() throws Exception {
        // A fix that ends as country JP: the profile is made with no tap, and the fix's longitude
        // is stored as given.
        deviceFix(35.7, 139.7);

        ProfileActivity screen = profileScreenFromPlay();
        waitFor("the profile screen to finish", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("JP", saved().getUser().getCountry());
        assertEquals(139.7, saved().getLocation().getLongitude(), 1e-6);
    }

    @Test
    public void deviceFixMovesTheProfileToTheServersCountry() throws Exception {
        // The device starts with a saved German profile. device-t is a second user that the
        // national list later shows alongside this device.
        saveProfile(52.52, 13.40);
        user("device-t", 39.93, 32.86);
        deviceFix(41.01, 28.98);   // Istanbul; the geocoder here knows no country
        // A hidden spinner's setSelection calls no listener on a phone, so the fix stays.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            ProfileActivity screen = launch(ProfileActivity.class);
            waitFor("the profile", () -> text(screen, R.id.text_profile_location).equals("Germany"));
            // With no country from the geocoder, the device update takes the country from the
            // server's answer.
            tap(screen.findViewById(R.id.button_location_device_update));
            waitFor("the new country", () -> text(screen, R.id.text_profile_location).equals("Turkey"));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // Both the server's country TR and the fix's own longitude are saved.
        assertEquals("TR", saved().getUser().getCountry());
        assertEquals(28.98, saved().getLocation().getLongitude(), 1e-6);

        TopUsersActivity top = launch(TopUsersActivity.class);
        ListView national = top.findViewById(R.id.top_national_list);
        // After the move, the national top list shows device-t and this device, and the TR flag is
        // cached under flags in the cache dir.
        waitFor("Turkey's two users", () -> national.getCount() == 2);
        waitFor("Turkey's flag", () -> new File(top.getCacheDir(), "flags/TR.png").exists());
    }

    @Test
    public void persianDigitsAndDecimalSignStayOffTheCoordinates() throws Exception {
        Locale before = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally. The test passes only if
        // coordinates formatted under fa-IR still reach the server readably, first as IR from the
        // fix and then as EG from a manual pick.
        Locale.setDefault(new Locale("fa", "IR"));
        try {
            deviceFix(35.69, 51.39);
            ProfileActivity screen = profileScreenFromPlay();
            waitFor("the profile screen to finish", screen::isFinishing);
            assertEquals("IR", saved().getUser().getCountry());

            ProfileActivity edit = launch(ProfileActivity.class);
            pick(edit, "Egypt");
            tap(edit.findViewById(R.id.button_location_manual_update));
            waitFor("the new country", () -> "EG".equals(saved().getUser().getCountry()));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void anotherDevicesProfileIsDroppedAndTheServerOneSaved() throws Exception {
        // The server knows DEVICE in Paris, while prefs hold a profile parsed for device-z, so the
        // stored device id does not match.
        JSONObject paris = user(DEVICE, 48.86, 2.35);
        prefs().edit().putString("profilejson",
                Profile.parseJSONAsProfile("device-z", user("device-z", 52.52, 13.40)).toJson()).commit();

        ProfileActivity screen = profileScreenFromPlay();
        waitFor("the profile screen to finish", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The screen drops device-z's profile and saves the server's profile for DEVICE, with the
        // same userId and country FR.
        assertEquals(DEVICE, saved().getDeviceId());
        assertEquals(paris.getInt("userId"), saved().getUser().getId());
        assertEquals("FR", saved().getUser().getCountry());
    }

    @Test
    public void failedInitShowsAWarningAndStaysOnInit() throws Exception {
        // With the server down, init must fail rather than finish the screen.
        stopServer();
        try {
            ProfileActivity screen = profileScreenFromPlay();
            Button init = screen.findViewById(R.id.button_profile_init);
            waitFor("the init screen", init::isShown);
            pick(screen, "France");
            tap(init);
            waitFor("a warning", () -> text(screen, R.id.text_profile_location_warning)
                    .startsWith("Error creating profile"));
            // After the failure the init button is still shown, the screen does not finish, and
            // the warning starts with "Error creating profile".
            assertTrue(init.isShown());
            assertFalse(screen.isFinishing());
        } finally {
            startServerAgain();
        }
    }

    @Test
    public void profileScreenShowsAndUpdatesInfoAndLocation() throws Exception {
        saveProfile(52.52, 13.40);
        ProfileActivity screen = launch(ProfileActivity.class);
        // The saved coordinates show as Germany, and a new user's default name is "User 1".
        waitFor("the profile", () -> text(screen, R.id.text_profile_location).equals("Germany"));
        assertEquals("User 1", text(screen, R.id.edit_name));

        ((EditText) screen.findViewById(R.id.edit_name)).setText("Ann");
        ((EditText) screen.findViewById(R.id.edit_email)).setText("ann@example.org");
        // The info update is saved in prefs and on the server, and an alert dialog confirms it.
        tap(screen.findViewById(R.id.button_update_user_info));
        waitFor("the name saved", () -> "Ann".equals(saved().getUser().getName()));
        JSONObject server = call("getprofile", "deviceId", DEVICE);
        assertEquals("Ann", server.getString("name"));
        assertEquals("ann@example.org", server.getString("email"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("User info updated"));

        Button update = screen.findViewById(R.id.button_location_manual_update);
        pick(screen, "Select Country...");   // the placeholder is no location
        // Selecting the placeholder disables the manual update button.
        assertFalse(update.isEnabled());
        pick(screen, "Japan");
        tap(update);
        // The wait ends once the saved longitude equals 139.69, the value this picker stores for
        // Japan.
        waitFor("the new location", () -> saved().getLocation().getLongitude() == 139.69);
        assertEquals("JP", call("getprofile", "deviceId", DEVICE).getString("country"));
        assertEquals("JP", saved().getUser().getCountry());
        assertEquals("Japan", text(screen, R.id.text_profile_location));
        // Either "last updated: now" or "last updated: just now" is accepted.
        assertTrue(text(screen, R.id.text_profile_location_last_update)
                .matches("last updated: (just )?now"));
    }

    @Test
    public void updateErrorsShowWarnings() throws Exception {
        saveProfile(52.52, 13.40);
        ProfileActivity screen = launch(ProfileActivity.class);
        waitFor("the profile", () -> text(screen, R.id.text_profile_location).equals("Germany"));
        // The server stops only after the profile has loaded, so both updates fail on the network.
        stopServer();
        try {
            tap(screen.findViewById(R.id.button_update_user_info));
            waitFor("an info warning", () -> !text(screen, R.id.text_profile_info_warning).isEmpty());
            pick(screen, "Spain");
            tap(screen.findViewById(R.id.button_location_manual_update));
            waitFor("a location warning",
                    () -> !text(screen, R.id.text_profile_location_warning).isEmpty());
            // After the failed location update the button is disabled, and prefs still hold DE, so
            // a failure changes nothing locally.
            assertFalse(screen.findViewById(R.id.button_location_manual_update).isEnabled());
            assertEquals("DE", saved().getUser().getCountry());
        } finally {
            startServerAgain();
        }
    }
}
