package com.rallafen.weather.forecast.weather.utils;

import com.google.gson.Gson;

/**
 * Turns the server's JSON into the app's models.
 */
public class JsonParser {

    public static <T> T fromJson(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}
