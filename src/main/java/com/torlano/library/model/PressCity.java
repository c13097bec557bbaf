/*
 * Holds a city record that is built only from JSON inside the model package: fromJSONObject fills
 * the country, code and coordinates, and the getters expose them.
 */
package com.torlano.library.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Représente un objet ville
 */
public final class PressCity {

    /** identifiant pays (ISO 3166-1 Alpha-2 code) */
    private String country;
    /** Code ville */
    private String code;
    /** Latitude */
    private double latitude;
    /** Longitude */
    private double longitude;

    /**
     * Returns null for null input, or when "code", "lat" or "long" is missing or not convertible,
     * because those getters throw JSONException. "country" is optional and stays null when absent.
     */
    static PressCity fromJSONObject(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        PressCity city = null;
        try {
            city = new PressCity();

            city.country = obj.optString("country", null);
            city.code = obj.getString("code");
            city.latitude = obj.getDouble("lat");
            city.longitude = obj.getDouble("long");



        } catch (JSONException e) {
            return null;
        }

        return city;
    }


    public String getCountry() {
        return country;
    }

    public String getCode() {
        return code;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
