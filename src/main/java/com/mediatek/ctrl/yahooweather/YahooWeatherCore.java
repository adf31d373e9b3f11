/*
 * Makes one blocking HTTP GET to the weather service and turns its JSON answer into the watch's
 * semicolon-separated line; being network I/O, it has to run off the main thread.
 */
package com.mediatek.ctrl.yahooweather;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Gets a city's current weather from the weather service: GET serviceUrl?city=NAME&unit=c (or f)
 * answers {"city": ..., "condition": ..., "temperature": ..., "unit": "C" or "F"}. The watch gets
 * it as "city;condition;temperature;unit", for example "Paris;Cloudy;18;C".
 */
class YahooWeatherCore {
    /**
     * The context is not used.
     */
    YahooWeatherCore(Context context) {
    }

    /**
     * @throws IOException when the service can't be reached or doesn't know the city.
     */
    String getWeather(String city, char unit) throws IOException, JSONException {
        // The city is URL-encoded, so "New York" goes as "New+York"; the unit is sent as the
        // single character given.
        URL url = new URL(YahooWeatherController.serviceUrl + "?city=" + URLEncoder.encode(city, "UTF-8")
                + "&unit=" + unit);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("weather service answered " + connection.getResponseCode());
            }
            // Missing keys or a non-numeric temperature throw JSONException to the caller.
            JSONObject weather = new JSONObject(readAll(connection.getInputStream()));
            return weather.getString("city") + ";" + weather.getString("condition") + ";"
                    + weather.getInt("temperature") + ";" + weather.getString("unit");
        } finally {
            // Runs on every path, including after the throw for a non-200 answer.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decodes all collected bytes as UTF-8 at once, so multi-byte characters split across
        // reads stay whole.
        return out.toString("UTF-8");
    }
}
