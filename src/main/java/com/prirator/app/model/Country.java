/*
 * Holds a country's name, capital, coordinates and code, built either from a five-field
 * comma-separated line or from a JSON object that supplies only the name. Two countries are equal
 * when their names are equal, whatever their other fields, and hashCode follows the same rule.
 */
package com.prirator.app.model;

import android.location.Location;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class Country implements Serializable {
    String name;
    String capitalName;
    double latitude, longitude;
    String countryCode;

    /**
     * Built with a name only, so its capital and code are null and its coordinates are 0.
     */
    public static final Country Unknown = new Country("");

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public Country(String name) {
        this.name = name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Returns a new Location on each call, with provider "fromCountry" and this country's
     * coordinates.
     */
    public Location getLocation() {
        Location loc = new Location("fromCountry");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Country) {
            Country other = (Country) o;
            return other.name.equals(name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public Country(String name, String capitalName, double latitude, double longitude, String countryCode) {
        this.name = name;
        this.capitalName = capitalName;

        this.latitude = latitude;
        this.longitude = longitude;
        this.countryCode = countryCode;
    }

    public static Country parseJSONAsCountry(JSONObject json) throws JSONException {
        // Only "name" is read; a missing key throws JSONException, and the other fields keep their
        // defaults.
        return new Country(json.getString("name"));
    }

    public static Country parseCSVAsCountry(String csvStr) throws ParseException {
        // The fields come in the order name, capital, latitude, longitude, code. For example,
        // "A,B,1.5,2.5,C" gives latitude 1.5 and longitude 2.5. Fewer than five fields throws
        // ArrayIndexOutOfBoundsException, and a coordinate that is not a number throws
        // NumberFormatException.
        String[] arr = csvStr.split(",");
        return new Country(arr[0], arr[1], Double.parseDouble(arr[2]), Double.parseDouble(arr[3]), arr[4]);
    }
}
