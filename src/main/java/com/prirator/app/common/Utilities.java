/*
 * Gathers stateless helpers used across screens. It loads avatar and flag images through
 * asynchronous caches, and turns country names and coordinates into each other with the platform
 * Geocoder. It stores and removes the user profile as JSON in shared preferences, and reads the
 * device's last known location. It also formats timestamps as relative phrases and large counts as
 * short text. All methods are static; the shared state is the weekday name table and the date
 * format, both set once in the static initialiser.
 */
package com.prirator.app.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.widget.ImageView;

import com.prirator.app.ApiLRUCache;
import com.prirator.app.AvatarCache;
import com.prirator.app.FlagCache;
import com.prirator.app.UserCache;
import com.prirator.app.prirator.R;
import com.prirator.app.model.Profile;
import com.prirator.app.model.User;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class Utilities {
    private static final String TAG = "utilities";

    /**
     * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday). Slot 0
     * is filler so no offset is needed.
     */
    private static String[] dayOfWeekNames = new String[8];

    /**
     * The pattern gives the unpadded day, the abbreviated month name and the four-digit year, in
     * the default locale. time2str falls back to it for dates too far away to describe relatively.
     */
    private static SimpleDateFormat dateFormat;
    static  {
        dayOfWeekNames[0] = "Zero";
        dayOfWeekNames[1] = "Sunday";
        dayOfWeekNames[2] = "Monday";
        dayOfWeekNames[3] = "Tuesday";
        dayOfWeekNames[4] = "Wednesday";
        dayOfWeekNames[5] = "Thursday";
        dayOfWeekNames[6] = "Friday";
        dayOfWeekNames[7] = "Saturday";
        dateFormat = new SimpleDateFormat("d MMM yyyy");
    }

    /**
     * This is a two-stage asynchronous lookup: first the user by id, then the avatar bitmap by
     * that user's avatar key. The image is set only if both stages succeed. A failure at either
     * stage is just logged, so the view keeps whatever image it already showed.
     */
    public static void fillAvatarBitmap(final ImageView bmImage, long userId) {
        UserCache.getInstance().getObject(userId, new ApiLRUCache.ObjectLoadedCallback<User>() {
            @Override
            public void succeeded(User user) {
                AvatarCache.getInstance().getObject(user.getAvatar(), new ApiLRUCache.ObjectLoadedCallback<Bitmap>() {
                    @Override
                    public void succeeded(Bitmap avatarBitmap) {
                        bmImage.setImageBitmap(avatarBitmap);
                    }

                    @Override
                    public void failed(Exception e) {
                        Log.e(TAG, "failed to load avatar: ", e);
                    }
                });
            }

            @Override
            public void failed(Exception e) {
                Log.e(TAG, "failed to load user: ", e);
            }
        });

    }

    public static void fillFlagBitmap(final ImageView bmImage, final String country)  {
        // An empty country shows the bundled default icon without touching the cache. The country
        // must not be null, since isEmpty is called on it.
        if (country.isEmpty())  {
            bmImage.setImageResource(R.drawable.default_country_icon);
        } else {
             FlagCache.getInstance().getObject(country, new ApiLRUCache.ObjectLoadedCallback<Bitmap>() {
                 @Override
                 public void succeeded(Bitmap flagBitmap) {
                     bmImage.setImageBitmap(flagBitmap);
                 }

                 @Override
                 public void failed(Exception e) {
                     Log.e(TAG, "flag fill failed!", e);
                 }
             });
        }
    }

    static SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Forward-geocodes the name, asking for at most one match, and builds a Location that carries
     * only latitude and longitude. It returns null when nothing matches or the geocoder throws
     * IOException.
     */
    public static Location CountryNameToLocation(Activity activity, String name) {
        Geocoder gcd = new Geocoder(activity);
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocationName(name, 1);
            if (addresses.size() == 1) {
                Address address = addresses.get(0);
                // The provider string is only a label on the built Location.
                Location loc = new Location("fromAddress");
                loc.setLongitude(address.getLongitude());
                loc.setLatitude(address.getLatitude());
                return loc;
            } else {
                Log.e(TAG, "location from country failed for " + name);
            }

        } catch (IOException e) {
            Log.e(TAG, "location from country failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reverse-geocodes one address and picks the most specific area name present: sub-locality,
     * then sub-admin area, then admin area, then country. It can still return null when all four
     * are missing, and an IOException also yields null, with nothing logged.
     */
    public static String locationToFriendlyName(Activity activity, Location location)  {
        Geocoder gcd = new Geocoder(activity);
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() == 1) {
                Address address = addresses.get(0);
                String friendlyName = address.getSubLocality();
                if (friendlyName == null)
                    friendlyName = address.getSubAdminArea();
                if (friendlyName == null)
                    friendlyName = address.getAdminArea();
                if (friendlyName == null)
                    friendlyName = address.getCountryName();
                return friendlyName;
            }
        } catch (IOException e) {

        }
        return null;

    }

    /**
     * Same single-result reverse lookup as above, returning the country name, or null on no match
     * or an IOException.
     */
    public static String locationToCountryName(Activity activity, Location location)  {
        Geocoder gcd = new Geocoder(activity);
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() == 1) {
                Address address = addresses.get(0);
                return address.getCountryName();
            }
        } catch (IOException e) {
            Log.w(TAG, "error getting country name from location: " + e.getMessage());

        }
        return null;

    }


    /**
     * Like the country-name lookup, but returns the address's country code. It gives null when
     * there is no match or an IOException occurs.
     */
    public static String locationToCountryCode(Activity activity, Location location)  {
        Geocoder gcd = new Geocoder(activity);
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() == 1) {
                Address address = addresses.get(0);
                return address.getCountryCode();
            }
        } catch (IOException e) {
            Log.w(TAG, "error getting country code from location: " + e.getMessage());

        }
        return null;

    }

    /**
     * Wraps the private loader and rejects a stored profile whose device id differs from the given
     * one. The mismatched profile is deleted from prefs as well as dropped from the result, so
     * later calls do not load it again.
     */
    public static Profile loadProfileFromSharedPrefs(SharedPreferences sharedPrefs, String myDeviceUUID) {
        Profile profile = loadProfileFromSharedPrefs(sharedPrefs);
        if (profile != null) {
            String profileUserDeviceID = profile.getDeviceId();
            if (!profileUserDeviceID.equals(myDeviceUUID)) {
                // saved profile is from a different device,
                // in this case we just skip the stored profile
                removeProfileFromSharedPrefs(sharedPrefs);
                profile = null;
            }
        }
        return profile;
    }

    /**
     * Reads the profile JSON under the key profilejson and returns null when the key is absent. On
     * a parse error the entry is removed with a synchronous commit, so the next launch does not
     * fail on the same data.
     */
    private static Profile loadProfileFromSharedPrefs(SharedPreferences sharedPrefs) {
        // get our prior registered data
        Log.i(TAG, "getting profile from shared prefs");
        Profile profile = null;
        try {
            String json = sharedPrefs.getString("profilejson", null);
            if (json != null) {
                profile = Profile.fromJson(json);
                Log.i(TAG, "profile found in prefs:" + json);

            }
            else {
                Log.i(TAG, "profile not found in prefs");
            }
        } catch (JSONException e) {
            sharedPrefs.edit().remove("profilejson").commit();
            Log.i(TAG, "profile removed from prefs because of parsing error: " + e.getMessage());
            profile = null;
        }
        return profile;
    }

    /**
     * Removes the entry only if it exists, but logs the removal either way.
     */
    public static void removeProfileFromSharedPrefs(SharedPreferences sharedPrefs) {
        String currentProfileJson = sharedPrefs.getString("profilejson", null);
        if (currentProfileJson != null) {
            sharedPrefs.edit().remove("profilejson").commit();
        }
        Log.i(TAG, "profile removed from shared prefs");
    }

    /**
     * Removes every key in the given preferences in one synchronous commit. Any first-run or
     * tutorial flags stored there are gone after this.
     */
    public static void clearSharedPrefs(SharedPreferences sharedPrefs) {
        sharedPrefs.edit().clear().commit();
        Log.i(TAG, "shared prefs cleared! next run will be as if app newly installed.");
    }

    /**
     * Asks only the enabled providers for their last known fix, walking the list from its end
     * backwards and stopping at the first non-null one. No new fix is requested, so with no cached
     * location on any provider the method throws.
     */
    public static Location getDeviceLocation(Activity activity) throws Exception {
        Log.i(TAG, "getting location...");
        LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);

        Location l = null;

        for (int i=providers.size()-1; i>=0; i--) {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null) break;
        }
        Log.i(TAG, "location: " + l);

        if (l == null) {
            throw new Exception("cannot get location, make sure location service is turned on");
        }

        return l;
    }

    public static String time2str(long ts) {
        final int SECOND = 1;
        final int MINUTE = 60 * SECOND;
        final int HOUR = 60 * MINUTE;
        final int DAY = 24 * HOUR;

        // ts is in seconds since the epoch and becomes milliseconds for Date. diff is back
        // in seconds and is positive for past times.
        ts = ts * 1000;
        Date date = new Date(ts);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long diff = (System.currentTimeMillis() - ts) / 1000L;
        int day_diff;
        // Integer division truncates toward zero, so any gap under one second either way, from
        // -999 to 999 ms, reads as now.
        if (diff == 0)
            return "now";
        if(diff >0) {
            day_diff = (int) (diff / DAY);
            if (day_diff == 0) {
                if (diff < MINUTE) {
                    return "just now";
                } else if (diff < 2 * MINUTE) {
                    return "1 minute ago";
                } else if (diff < HOUR) {
                    // Example: a timestamp 150 s in the past gives a day_diff of 0. It is not
                    // under 120 s but is under 3600 s, so 150 / 60 = 2 gives "2 minutes ago".
                    return diff / MINUTE + " minutes ago";
                } else if (diff < 2 * HOUR) {
                    return "1 hour ago";
                } else if (diff < DAY) {
                    return diff / HOUR + " hours ago";
                }
            }
            // A day_diff of 1 covers 24 hours up to just under 48 hours.
            if (day_diff == 1) {
                return "Yesterday";
            } else if (day_diff < 7) {
                return day_diff + " days ago";
            } else if (day_diff < 31) {
                // Weeks round up: 8 days gives (8 + 6) / 7 = 2 weeks, and 7 days gives 1.
                return (day_diff + 6) / 7 + " weeks ago";
            } else if (day_diff < 60) {
                return "last month";
            }
            return getDateFormat().format(date);
        }
        else {
            // we have a future date
            diff = -diff;
            day_diff =(int) (diff / DAY);
            if (day_diff == 0)
            {
                // Because the zero case returned earlier, this covers 1 to 119 seconds ahead.
                if (diff < 2 * MINUTE) {
                    return "in a minute";
                }else if (diff < HOUR) {
                    return "in " + diff / MINUTE + " minutes";
                } else if (diff < 2 * HOUR) {
                    return "in an hour";
                } else if (diff < DAY) {
                    return "in " + diff / HOUR + " hours";
                }
            }
             if (day_diff == 1)
                return "Tomorrow";
            else if (day_diff < 4) // less than 4 days
            {
                // The weekday comes from the target date, not from today. For example, a target on
                // Friday gives index 6, which is the name Friday.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                return dayOfWeekNames[dayOfWeek];
            }
            else if (day_diff < 7 - calendar.get(Calendar.DAY_OF_WEEK) + 7)  // this week or next week starting with Sunday
                return "next week";
            else if ((day_diff+6) / 7 < 4) {
                return "in " + (day_diff+6) / 7 + " weeks";

            }
            else {
                Calendar now = Calendar.getInstance();
                now.setTime(new Date());
                // wrap December to January
                if (calendar.get(Calendar.MONTH) == (now.get(Calendar.MONTH) + 1) % 12)
                    return "next month";
                else
                    return getDateFormat().format(date);
            }
        }
    }

    public static String getHumanFriendlyString(int count) {
        // Counts from 1000 to 9999 show thousands with one decimal, so 2345 becomes 2.3k. The
        // decimal separator follows the default locale.
        if (count < 1000) {
            // Negative counts also land here and are printed as they are.
            return String.valueOf(count);
        } else if (count < 10000) {
            return String.format("%1.1fk", (float)count / 1000);
        } else {
            // Any count of 10000 or more gives this fixed text, with no number.
            return "too many!";
        }
    }

}
