/*
 * Holds a profile: a device id, a User built from id, name, score, avatar and country, an email, a
 * location, two timestamps, and ask and answer quotas kept in a nested EnergyState.
 * parseJSONAsProfile takes the device id as an argument, while fromJson reads deviceId from the
 * JSON itself; toJson writes the string that fromJson reads back. Neither parser reads quotas, so
 * they start at 0 from the constructor and change through the setters.
 */
package com.prirator.app.model;

import android.location.Location;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
    String deviceId;
    EnergyState energyState;
    User user;
    String email;
    Location location;
    long createdDateTime;
    long locationChangeDateTime;

    /**
     * Two counters, both 0 until parsed or set.
     */
    public static class EnergyState {
        int askQuota, answerQuota;

        public static EnergyState parseJSONAsEnergyState(JSONObject jObject) throws JSONException {
            EnergyState energyState = new EnergyState();
            // A missing key leaves that quota at 0; answerLimit fills answerQuota and
            // questionLimit fills askQuota.
            if (jObject.has("answerLimit")) {
                energyState.answerQuota = jObject.getInt("answerLimit");
            }
            if (jObject.has("questionLimit")) {
                energyState.askQuota = jObject.getInt("questionLimit");
            }
            return energyState;
        }
    }

    public Profile(String deviceId, int userId, String name, String email, int score, long createdDateTime, long locationChangeDateTime, double longitude, double latitude, String avatar, String country) {
        this.deviceId = deviceId;
        this.energyState = new EnergyState();
        this.user = new User(userId, name, score, avatar, country);
        this.email = email;
        this.createdDateTime = createdDateTime;
        this.locationChangeDateTime = locationChangeDateTime;
        this.location = new Location("");
        this.location.setLongitude(longitude);
        this.location.setLatitude(latitude);
    }

    /**
     * Every listed key is required; a missing key or a value of the wrong type makes the getter
     * throw JSONException.
     */
    public static Profile parseJSONAsProfile(String deviceId, JSONObject jObject) throws JSONException {
        Profile profile = new Profile(
                deviceId,
                jObject.getInt("userId"),
                jObject.getString("name"),
                jObject.getString("email"),
                jObject.getInt("score"),
                jObject.getLong("createdDateTime"),
                jObject.getLong("locationChangeDateTime"),
                jObject.getDouble("longitude"),
                jObject.getDouble("latitude"),
                jObject.getString("avatar"),
                jObject.getString("country")
        );
        return profile;
    }

    /**
     * Parses the string form written by toJson, including deviceId.
     */
    public static Profile fromJson(String jsonData) throws JSONException {
        JSONObject jObject = new JSONObject(jsonData);
        Profile profile = new Profile(
                jObject.getString("deviceId"),
                jObject.getInt("userId"),
                jObject.getString("name"),
                jObject.getString("email"),
                jObject.getInt("score"),
                jObject.getLong("createdDateTime"),
                jObject.getLong("locationChangeDateTime"),
                jObject.getDouble("longitude"),
                jObject.getDouble("latitude"),
                jObject.getString("avatar"),
                jObject.getString("country")
        );
        return profile;
    }

    // Escapes a value for use inside a JSON string literal; null stays null.
    private static String escape(String value) {
        if (value == null) {
            return null;
        }
        // JSONObject.quote escapes the value and wraps it in double quotes, and the substring
        // removes those outer quotes. For example, a"b is quoted as "a\"b" and becomes a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    public String toJson() {
        // Locale.US keeps '.' as the decimal separator so fromJson can parse the coordinates; %f
        // writes six decimals, so 47.5 becomes 47.500000. Numbers are written inside quotes, and
        // org.json's getInt, getLong and getDouble accept such numeric strings. String.format
        // prints a null string field as the text null inside the quotes.
        String jsonData = String.format(Locale.US, "{\"deviceId\":\"%s\",\"userId\":\"%d\",\"name\":\"%s\",\"email\":\"%s\",\"score\":\"%d\",\"createdDateTime\":\"%d\",\"locationChangeDateTime\":\"%d\",\"latitude\":\"%f\",\"longitude\":\"%f\",\"avatar\":\"%s\",\"country\":\"%s\"}", escape(deviceId), user.getId(), escape(user.getName()), escape(email), user.getScore(), createdDateTime, locationChangeDateTime, this.location.getLatitude(), this.location.getLongitude(), escape(user.getAvatar()), escape(user.getCountry()));
        Log.i("profile", jsonData);
        return jsonData;
    }

    public User getUser() {
        return user;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Location getLocation(){
        return location;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getLocationChangeDateTime(){
        return locationChangeDateTime;
    }

    public void setLocationChangeDateTime(long value){
        locationChangeDateTime = value;
    }

    /**
     * The only constructor always creates energyState, so these quota accessors never see it null.
     */
    public int getAskQuota() {
        return energyState.askQuota;
    }

    public void setAskQuota(int askQuota) {
        this.energyState.askQuota = askQuota;
    }

    public int getAnswerQuota() {
        return energyState.answerQuota;
    }

    public void setAnswerQuota(int answerQuota) {
        this.energyState.answerQuota = answerQuota;
    }
}
