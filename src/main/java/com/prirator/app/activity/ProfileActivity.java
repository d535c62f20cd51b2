/*
 * Runs the profile screen: it loads the user's profile from saved preferences or the server, can
 * create one from a chosen location, and lets the user change name, email and location. onCreate
 * reads two intent flags, fills the country list from a CSV asset, wires the buttons and the
 * country spinner, tries the device location and falls back to manual choice, then shows a
 * progress view while a load chain runs. That chain always ends in profileCallback, which picks
 * the screen mode or returns a result to a calling activity. The fields profile, newLocation and
 * newCountry are shared by the spinner, init and update paths. Successful server replies are
 * written back as JSON under "profilejson" so the next start can load locally.
 */
package com.prirator.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.common.Utilities;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Country;
import com.prirator.app.model.Profile;
import com.prirator.app.model.Question;
import com.prirator.app.notifications.NotificationUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When started with the callbyactivity flag, the screen returns RESULT_OK and closes as soon as a
 * profile exists, instead of showing it.
 */
public class ProfileActivity extends MainActivity {

    private static final String TAG = "profile_activity";

    public static final int REQUEST_CODE_ENSURE_PROFILE = 1;

    /**
     * Runs once the load or init chain ends, whether or not a profile was obtained; the callback
     * reads the profile field itself to decide what to show.
     */
    protected interface onProfileLoadedCallback {
        void run();
    }

    /**
     * The three screen states that switchUI applies: editing a loaded profile, creating a missing
     * one, or waiting on a request.
     */
    enum UIMode {
        PROFILE_SHOW,
        PROFILE_INIT,
        PROGRESS
    }

    /**
     * Filled in CSV file order in onCreate; a line that fails to parse is skipped, and an I/O
     * error keeps whatever lines were read before it, possibly none.
     */
    List<Country> allCountries;
    protected Profile profile;

    boolean locationFromDeviceFailed = false;
    /**
     * The pending location and country, set from the device or the spinner; null means none chosen
     * yet, and profileFromUI prefers these over the profile's own values.
     */
    Location newLocation = null;
    String newCountry = "";
    /**
     * Set by loadUIFromProfile and then used by the profile callback to preselect the matching
     * spinner entry.
     */
    String currentCountryName = "";
    private onProfileLoadedCallback profileCallback;
    /**
     * Placeholder held at spinner position 0; getManualLocation compares by identity, so only this
     * exact instance reads as "no country chosen".
     */
    private final static Country DummyCountry = new Country("Select Country...", "", 0, 0, "");
    /**
     * Defaults to true; only an extra explicitly set to false turns init off, so a missing extra
     * still allows a profile to be created.
     */
    private boolean tryInit = true;
    private boolean calledByAnotherActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // determine if profile should try to init when profile is not there or show no profile!
        Intent intent = getIntent();
        // The extra is read back as a Serializable and unboxed, so it must have been put as a
        // boolean.
        if (intent.hasExtra("tryinit") && !((boolean) intent.getSerializableExtra("tryinit"))) {
            tryInit = false;
        }
        // Only an explicit true makes the screen act as a profile check for another activity
        // rather than as an editor.
        if (intent.hasExtra("callbyactivity") && ((boolean) intent.getSerializableExtra("callbyactivity"))) {
            calledByAnotherActivity = true;
        }

        allCountries = new ArrayList<>();
        try {
            // Parsing per line inside its own try means one malformed row is logged and dropped
            // without losing the rest of the list.
            InputStream is = assetManager.open("country_database.csv", AssetManager.ACCESS_STREAMING);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while((line = reader.readLine() ) != null) {
                try {
                    allCountries.add(Country.parseCSVAsCountry(line));
                } catch (ParseException pex) {
                    Log.e(TAG, "error parsing csv country: " + line + "\n" + pex.getMessage());
                }
            }
            reader.close();

        } catch (IOException ioex) {
            Log.e(TAG, "error loading country database: " + ioex.getMessage());
        }

        final Button buttonUpdateUserInfo = (Button)findViewById(R.id.button_update_user_info);
        buttonUpdateUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateUserInfo();
            }
        });

        final Button buttonLocationManualUpdate = (Button)findViewById(R.id.button_location_manual_update);
        buttonLocationManualUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateManualLocation();
            }
        });

        final Button buttonInitProfile = (Button)findViewById(R.id.button_profile_init);
        buttonInitProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initProfile();
            }
        });

        // The adapter holds the placeholder first and then every parsed country, so position 0
        // means no choice and position n is allCountries entry n-1.
        final Spinner spinner = (Spinner)findViewById(R.id.spinner_countries);
        ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, android.R.layout.simple_spinner_dropdown_item);
        adapter.add(DummyCountry);
        adapter.addAll(allCountries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.i(TAG, "ON ITEM SELECTED!");
                Country country = getManualLocation();
                if (country != null) {
                    newLocation = country.getLocation();
                    newCountry = country.getCountryCode();
                    buttonInitProfile.setEnabled(true);
                    buttonLocationManualUpdate.setEnabled(true);
                } else {
                    buttonInitProfile.setEnabled(false);
                    buttonLocationManualUpdate.setEnabled(false);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Clearing here means a later init or update has no pending location to send.
                newLocation = null;
                newCountry = "";
            }
        });


        // try using device location
        Log.i(TAG, "getting device location...");
        // Any exception from either call sends the screen to the manual spinner instead. If the
        // country lookup alone throws, newLocation keeps the device value even though the manual
        // view is shown.
        try {
            newLocation = Utilities.getDeviceLocation(this);
            // newCountry here holds whatever locationToCountryName returns, the same value shown
            // as text, whereas the spinner paths store getCountryCode.
            newCountry = Utilities.locationToCountryName(this, newLocation);
            TextView t = (TextView) findViewById(R.id.text_device_location);
            t.setText(newCountry);
            Log.i(TAG, "got device location successfully!");

            // show device location ui
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.layout_device_location);
            rl.setVisibility(View.VISIBLE);
            rl = (RelativeLayout) findViewById(R.id.layout_manual_location);
            rl.setVisibility(View.GONE);

            // set location fail to false
            locationFromDeviceFailed = false;
            final Button buttonUpdateDeviceLocation = (Button)findViewById(R.id.button_location_device_update);
            buttonUpdateDeviceLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the field at click time, so a country picked on the spinner afterwards
                    // changes what this button sends.
                    updateLocation(newLocation);
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "error getting device location: " + ex.getMessage());

            // show manual location ui
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.layout_device_location);
            rl.setVisibility(View.GONE);
            rl = (RelativeLayout) findViewById(R.id.layout_manual_location);
            rl.setVisibility(View.VISIBLE);

            // set location fail to true
            locationFromDeviceFailed = true;
        }

        // hide wipe profile btn and make it wipe all
        Button buttonWipeProfile = (Button)findViewById(R.id.button_wipe_profile);
        // Hidden by default; if shown, it clears both this screen's preferences and the store
        // named "showcase_internal".
        buttonWipeProfile.setVisibility(View.GONE);
        buttonWipeProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // effectively wiping shared prefs
                Utilities.clearSharedPrefs(sharedPrefs);
                Utilities.clearSharedPrefs(
                        getSharedPreferences("showcase_internal", MODE_PRIVATE));
            }
        });

        // debug: send notification button
        Button buttonSendNotification = (Button)findViewById(R.id.button_send_notification);
        // Hidden by default; it posts a notification for one saved question, or for a null
        // question when none is stored or the JSON fails to parse.
        buttonSendNotification.setVisibility(View.GONE);
        buttonSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "sending notification...");
                Question q = null;
                Set<String> questionJsonSet =
                       sharedPrefs.getStringSet("playquestionsjsons", null);
                if (questionJsonSet != null) {
                    Log.i(TAG, "questions found in shared prefs...");
                    // Takes whichever element the set's iterator yields first; Set itself defines
                    // no order.
                    String questionJson = questionJsonSet.iterator().next();

                    // we're looking at the top question in the list
                    try {
                        JSONObject jObject = new JSONObject(questionJson);
                        q = Question.parseJSONAsSingleQuestion(jObject);
                    } catch (JSONException jex) {
                        Log.w(TAG, "cannot parse string as questions json: " + jex.getMessage());
                    }
                }

                NotificationUtils.postNotification(ProfileActivity.this, q);
            }
        });


        // show progress ui
        switchUI(UIMode.PROGRESS);

        // set action to do once profile import is done!
        profileCallback = new onProfileLoadedCallback() {
            @Override
            public void run() {
                // A null profile here means local load, server fetch and any init attempt all came
                // back empty, so only creation is offered.
                if (profile == null) {
                    // show warning, and only allow init profile
                    switchUI(UIMode.PROFILE_INIT);

                } else {
                    if (!calledByAnotherActivity) {
                        // show loaded profile
                        RelativeLayout rl =
                                (RelativeLayout) findViewById(R.id.layout_current_profile_location);
                        rl.setVisibility(View.VISIBLE);
                        // Must run before the spinner lookup below, since it sets
                        // currentCountryName.
                        loadUIFromProfile();

                        // enable update location button
                        Button buttonLocationManualUpdate = (Button) findViewById(R.id.button_location_manual_update);
                        buttonLocationManualUpdate.setEnabled(true);
                        final Button buttonUpdateDeviceLocation = (Button) findViewById(R.id.button_location_device_update);
                        buttonUpdateDeviceLocation.setEnabled(true);

                        // seek country
                        ArrayAdapter<Country> countryAdapter = (ArrayAdapter<Country>)spinner.getAdapter();
                        // The probe Country is built from the name alone, so a match depends on
                        // how Country compares; -1 leaves the spinner unchanged. A changed
                        // selection fires the listener above, which copies that country's location
                        // into newLocation and newCountry.
                        int position = countryAdapter.getPosition(new Country(currentCountryName));
                        if (position != -1) {
                            spinner.setSelection(position);
                        }

                        switchUI(UIMode.PROFILE_SHOW);
                    } else {
                        Intent data = new Intent();
                        // getParent is non-null only for an embedded activity; the result is set
                        // on whichever activity the caller will receive it from.
                        if (getParent() == null) {
                            setResult(Activity.RESULT_OK, data);
                        }
                        else {
                            getParent().setResult(Activity.RESULT_OK, data);
                        }

                        finish();
                    }
                }
            }
        };

        if (tryInit) {
            loadOrInitProfile(profileCallback);
        } else {
            loadProfile(profileCallback);
        }

        createLeftMenu();
    }

    /**
     * Order is local preferences, then a server fetch, then a server init if a location is already
     * pending; each branch ends in exactly one callback.run(). newLocation is read when the server
     * answers, not when this is called, so a device location found meanwhile still counts.
     */
    protected void loadOrInitProfile(final onProfileLoadedCallback callback) {
        // try load from shared prefs
        profile = Utilities.loadProfileFromSharedPrefs(sharedPrefs, deviceId);

        if (profile != null) {
            callback.run();
        } else {
            // else: try getting profile then initing one
            WhatUThinkApiClient.OnApiTaskComplete<Profile> apiCallback = new
                    WhatUThinkApiClient.OnApiTaskComplete<Profile>() {
                @Override
                public void run(Profile nprofile, Exception ex) {
                    if (ex != null) {
                        Log.e(TAG, "api profile failed: " + ex.getMessage());

                        // try init if we already have location
                        if (newLocation != null) {
                            tryInitProfile(callback, newLocation);
                        } else {
                            callback.run();
                        }

                    } else {
                        // api profile loaded, save locally
                        profile = nprofile;
                        sharedPrefs.edit().putString("profilejson",
                                nprofile.toJson()).commit();
                        callback.run();
                    }
                }
            };

            apiClient.getProfile(apiCallback, deviceId);
        }
    }

    /**
     * Same as loadOrInitProfile but never creates a profile; a server error is shown as a location
     * warning and the callback then sees a null profile and shows the init mode.
     */
    protected void loadProfile(final onProfileLoadedCallback callback) {
        // try load from shared prefs
        profile = Utilities.loadProfileFromSharedPrefs(sharedPrefs, deviceId);

        if (profile != null) {
            callback.run();
        } else {
            // else: try getting profile without initing one
            WhatUThinkApiClient.OnApiTaskComplete<Profile> apiCallback = new
                    WhatUThinkApiClient.OnApiTaskComplete<Profile>() {
                @Override
                public void run(Profile nprofile, Exception ex) {
                    if (ex != null) {
                        // Tagged "main_activity" rather than TAG, so these errors appear under
                        // that tag in the log.
                        Log.e("main_activity", "api profile failed: " + ex.getMessage());
                        setLocationWarning("Error loading profile: " + ex.getMessage());
                        callback.run();
                    } else {
                        // api profile loaded, save locally
                        profile = nprofile;
                        sharedPrefs.edit().putString("profilejson",
                                nprofile.toJson()).commit();
                        callback.run();
                    }
                }
            };

            apiClient.getProfile(apiCallback, deviceId);
        }
    }

    /**
     * The callback runs on success and on failure; after a failure the profile field keeps its old
     * value, null on the load path, so the callback shows init mode again with the warning set.
     */
    private void tryInitProfile(final onProfileLoadedCallback callback, final Location location) {
        WhatUThinkApiClient.OnApiTaskComplete<Profile> apiCallback = new
                WhatUThinkApiClient.OnApiTaskComplete<Profile>() {
                @Override
                public void run(Profile nprofile, Exception ex) {
                    if (ex != null) {
                        Log.e(TAG, "api error while initing profile: " + ex.getMessage());
                        setLocationWarning("Error creating profile: " + ex.getMessage());
                    } else {
                        // use the received profile and save it locally
                        profile = nprofile;
                        sharedPrefs.edit().putString("profilejson",
                                nprofile.toJson()).commit();
                        Log.i("", "profile saved locally");
                    }

                    callback.run();
                }
            };
        // The API takes longitude before latitude.
        apiClient.initProfile(apiCallback, deviceId,
                location.getLongitude(), location.getLatitude());
    }

    /**
     * Everything is hidden first so no view stays visible from the previous mode; PROFILE_INIT
     * leaves the user info block GONE, so name and email can't be edited until a profile exists.
     */
    private void switchUI(UIMode uiMode) {
        LinearLayout l = (LinearLayout) findViewById(R.id.layout_progress);
        ScrollView sv = (ScrollView) findViewById(R.id.scroll_top);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.layout_user_info);
        Button buttonInitProfile = (Button) findViewById(R.id.button_profile_init);
        Button buttonLocationManualUpdate = (Button) findViewById(R.id.button_location_manual_update);

        // hide everything
        l.setVisibility(View.INVISIBLE);
        sv.setVisibility(View.INVISIBLE);
        rl.setVisibility(View.GONE);

        switch(uiMode) {
            case PROFILE_SHOW:
                sv.setVisibility(View.VISIBLE);
                rl.setVisibility(View.VISIBLE);
                buttonInitProfile.setVisibility(View.GONE);
                buttonLocationManualUpdate.setVisibility(View.VISIBLE);
                break;
            case PROFILE_INIT:
                sv.setVisibility(View.VISIBLE);
                buttonInitProfile.setVisibility(View.VISIBLE);
                buttonLocationManualUpdate.setVisibility(View.GONE);
                break;
            case PROGRESS:
                l.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Needs a non-null profile with a location and a user. The first country whose preset
     * coordinates equal the profile's exactly, or whose code equals the user's country, wins;
     * since the doubles must be identical, a location chosen from the spinner matches by
     * coordinates while a device location usually won't. Otherwise it asks locationToCountryName
     * and returns "<unknown>" if that yields null.
     */
    private String getCurrentCountryName() {

        // return name of country corresponding to profile location
        Log.i(TAG, "getting country from location: " +
                    profile.getLocation().getLongitude() + " / " +
                    profile.getLocation().getLatitude());
        for (Country country : allCountries) {
            if (
                    (profile.getLocation().getLatitude() == country.getLatitude() &&
                     profile.getLocation().getLongitude() == country.getLongitude()) ||
                     TextUtils.equals(profile.getUser().getCountry(), country.getCountryCode())
                    ) {
                return country.getName();
            }
        }

        // default: use loc2name to get name of country
        Log.i(TAG, "location not in preset, calling geo loc apis");
        String name = Utilities.locationToCountryName(this, profile.getLocation());
        if (name != null)
            return name;
        return "<unknown>";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Needs a non-null profile. Clearing both warnings at the end means a success after an earlier
     * failure no longer shows the old error.
     */
    private void loadUIFromProfile() {
        // load all from profile into ui elements
        currentCountryName = getCurrentCountryName();

        ((EditText)findViewById(R.id.edit_name)).setText(profile.getUser().getName());
        ((EditText)findViewById(R.id.edit_email)).setText(profile.getEmail());
        ((TextView)findViewById(R.id.text_profile_location)).setText(currentCountryName);
        ((TextView)findViewById(R.id.text_profile_location_last_update))
                .setText("last updated: " + Utilities.time2str(profile.getLocationChangeDateTime()));
        Utilities.fillAvatarBitmap((ImageView)findViewById(R.id.image_profile), profile.getUser().getId());

        // reset warning msgs
        setLocationWarning("");
        setUserInfoWarning("");
    }

    /**
     * Uses the pending location and country when a location was chosen, otherwise the profile's
     * own; with neither it throws, since a profile can't be built without a location. Both
     * timestamps are the current time in milliseconds and the two numeric fields are zero.
     */
    private Profile profileFromUI() throws Exception {

        // use the newly chosen location if any, else the profile's current one
        Location location;
        String country = "";
        if (newLocation != null) {
            location = newLocation;
            country = newCountry;
        } else {
            if (profile == null) {
                throw new Exception("location not set");
            } else {
                location = profile.getLocation();
                if (profile.getUser() != null) {
                    country = profile.getUser().getCountry();
                }
            }
        }

        // parse profile from current ui
        return new Profile(
                deviceId,
                0,
                ((EditText)findViewById(R.id.edit_name)).getText().toString(),
                ((EditText)findViewById(R.id.edit_email)).getText().toString(),
                0,
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                location.getLongitude(),
                location.getLatitude(),
                profile != null ? profile.getUser().getAvatar() : null,
                country
        );
    }

    private void setLocationWarning(String msg) {
        TextView textWarning = (TextView)findViewById(R.id.text_profile_location_warning);
        // Passing an empty string clears the warning.
        textWarning.setText(msg);
    }

    private void setUserInfoWarning(String msg) {
        TextView textWarning = (TextView)findViewById(R.id.text_profile_info_warning);
        textWarning.setText(msg);
    }

    /**
     * The init button is enabled only while a real country is selected, so the null branch should
     * just log. Success goes through profileCallback, so the editor or the caller's result follows
     * as after a normal load.
     */
    private void initProfile() {
        Log.i(TAG, "initing profile...");
        Country country = getManualLocation();
        if (country != null) {
            newLocation = country.getLocation();
            newCountry = country.getCountryCode();
            tryInitProfile(profileCallback, newLocation);
        } else {
            Log.e(TAG, "init clicked with null country.");
        }
    }

    /**
     * Name and email are read before the request so the callback stores exactly what was sent,
     * even if the fields change meanwhile. On error only the warning is set and the local profile
     * stays as before; the button is reachable only in PROFILE_SHOW, where the profile is
     * non-null.
     */
    private void updateUserInfo() {
        Log.i(TAG, "updating user info...");
        final String username = ((EditText)findViewById(R.id.edit_name)).getText().toString();
        final String email = ((EditText)findViewById(R.id.edit_email)).getText().toString();

        WhatUThinkApiClient.OnApiTaskComplete<Boolean> apiCallback = new
                WhatUThinkApiClient.OnApiTaskComplete<Boolean>() {
                    @Override
                    public void run(Boolean res, Exception ex) {
                        if (ex != null) {
                            setUserInfoWarning(ex.getMessage());
                        } else {
                            Log.i(TAG, "user info updated.");
                            profile.setEmail(email);
                            profile.getUser().setName(username);

                            sharedPrefs.edit().putString("profilejson",
                                    profile.toJson()).commit();
                            Log.i(TAG, "profile saved locally");
                            showAlertDialog("Profile Update", "User info updated successfully.");
                            loadUIFromProfile();
                        }
                    }
                };
        apiClient.setProfileInfo(apiCallback, deviceId, email, username);
    }

    private Country getManualLocation() {
        Spinner spinner = (Spinner)findViewById(R.id.spinner_countries);
        Country country = (Country)spinner.getSelectedItem();
        // Returns null for the placeholder; a null selection from an empty spinner would also fall
        // through as null.
        return (country == DummyCountry) ? null : country;
    }

    /**
     * Updates the pending location from the spinner before sending, so the profile's own location
     * is only changed after the server accepts the new one.
     */
    private void updateManualLocation() {
        Country country = getManualLocation();
        if (country != null) {
            newLocation = country.getLocation();
            newCountry = country.getCountryCode();
            updateLocation(newLocation);
        } else {
            Log.e(TAG, "tried to update location with null country.");
            setLocationWarning("Select a country from the location drop down, then try to update the location.");
        }
    }

    /**
     * Sends the location first; on failure both update buttons are disabled, and the manual one
     * comes back only when the spinner selects a real country again. On success a second request
     * fetches the server profile for its country code.
     */
    private void updateLocation(final Location location) {
        Log.i(TAG, "updating location");
        WhatUThinkApiClient.OnApiTaskComplete<Boolean> apiCallback = new
                WhatUThinkApiClient.OnApiTaskComplete<Boolean>() {
                    @Override
                    public void run(Boolean res, Exception ex) {
                        if (ex != null) {
                            setLocationWarning(ex.getMessage());

                            // make update location button disabled
                            Button buttonLocationManualUpdate =
                                    (Button)findViewById(R.id.button_location_manual_update);
                            buttonLocationManualUpdate.setEnabled(false);
                            final Button buttonUpdateDeviceLocation =
                                    (Button)findViewById(R.id.button_location_device_update);
                            buttonUpdateDeviceLocation.setEnabled(false);
                        } else {
                            Log.i(TAG, "location updated, going to play activity");
                            // The profile location is updated in place and stamped with the
                            // current time; the country is the code the server now holds for the
                            // user. Then it is saved and shown.
                            profile.getLocation().setLongitude(location.getLongitude());
                            profile.getLocation().setLatitude(location.getLatitude());
                            // Stored in seconds, matching what time2str receives in
                            // loadUIFromProfile.
                            profile.setLocationChangeDateTime(System.currentTimeMillis() / 1000);
                            apiClient.getProfile(new WhatUThinkApiClient.OnApiTaskComplete<Profile>() {
                                @Override
                                public void run(Profile serverProfile, Exception ex) {
                                    // If this fetch fails the country code stays as it was, but
                                    // the new location is still saved and shown below.
                                    if (ex == null)
                                        profile.getUser().setCountry(serverProfile.getUser().getCountry());
                                    sharedPrefs.edit().putString("profilejson",
                                            profile.toJson()).commit();
                                    Log.i(TAG, "profile saved locally");

                                    showAlertDialog("Profile Update", "Location updated successfully.");
                                    loadUIFromProfile();
                                }
                            }, deviceId);
                        }
                    }
                };
        apiClient.setProfileLocation(apiCallback,
                deviceId,
                location.getLongitude(),
                location.getLatitude());
    }
}
