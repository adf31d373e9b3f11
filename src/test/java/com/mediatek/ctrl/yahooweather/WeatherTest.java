package com.mediatek.ctrl.yahooweather;

import android.os.Looper;

import com.mediatek.stubs.WatchStandIn;
import com.mediatek.stubs.WeatherServiceStandIn;
import com.mediatek.wearable.WearableManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    WatchStandIn watch;
    WeatherServiceStandIn service;

    @Before
    public void start() throws Exception {
        // The service takes its answers from this CSV. Atlantis below is expected to fail as a
        // city it does not hold.
        service = new WeatherServiceStandIn(new File("stubs/weather-cities.csv"));
        YahooWeatherController.getInstance(RuntimeEnvironment.getApplication());
        // The controller instance must exist for the app before its service URL, city and unit are
        // set.
        YahooWeatherController.setServiceUrl(service.url());
        watch = WatchStandIn.connect("", "W");
    }

    @After
    public void stop() {
        service.stop();
        WearableManager.getInstance().disconnect();
    }

    /** Asks for the weather as the watch does and returns the answer it gets. */
    private String ask(String city, int type) throws Exception {
        YahooWeatherController.setCity(city);
        YahooWeatherController.setTemperatureType(type);
        // The request goes out as command type 10, the same type the reply is checked for.
        watch.send(10, "weather ");
        // Up to 500 rounds. Each round runs pending main-looper work so the controller can fetch
        // and answer; null means no reply came at all.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WatchStandIn.Frame frame = watch.next(10);
            if (frame != null) {
                assertEquals(10, frame.type);
                return frame.text();
            }
        }
        return null;
    }

    @Test
    public void celsiusWeatherReachesTheWatch() throws Exception {
        assertEquals("2 Paris;Cloudy;18;C",
                ask("Paris", YahooWeatherController.YAHOO_WEATHER_TEMPERATURE_TYPE_CEL));
    }

    @Test
    public void fahrenheitIsConverted() throws Exception {
        // The temperature is the same 18 degrees as in the Celsius case: 18 × 9 / 5 + 32 = 64.4,
        // sent as 64.
        assertEquals("2 Paris;Cloudy;64;F",
                ask("Paris", YahooWeatherController.YAHOO_WEATHER_TEMPERATURE_TYPE_FAH));
    }

    @Test
    public void unknownCityOrServiceDownIsAFailure() throws Exception {
        assertEquals("-1 ", ask("Atlantis", YahooWeatherController.YAHOO_WEATHER_TEMPERATURE_TYPE_CEL));
        // Stopping the service mid-test means even a known city now ends as the failure reply.
        service.stop();
        assertEquals("-1 ", ask("Paris", YahooWeatherController.YAHOO_WEATHER_TEMPERATURE_TYPE_CEL));
    }
}
