/*
 * Holds the weather settings the app sets as static fields. On each watch request it starts a
 * fresh refresh thread that reads those settings and posts its result to handler, which sends it
 * from the main thread. Only the latest request's thread is kept: a new request cancels the one
 * before it.
 */
package com.mediatek.ctrl.yahooweather;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mediatek.wearable.Controller;

/**
 * Sends the weather to the watch on command type 10. Any message of that type from the watch asks
 * for it: a YahooWeatherRefreshThread fetches it for the city and unit the app set, replacing one
 * still running, and the watch gets "2 " and the weather string (laid out as YahooWeatherCore
 * says), or "-1 " when it could not be had.
 */
public class YahooWeatherController extends Controller {
    private static final String TAG = "AppManager/YW/Controller";
    public static final int YAHOO_WEATHER_TEMPERATURE_TYPE_CEL = 0;
    public static final int YAHOO_WEATHER_TEMPERATURE_TYPE_FAH = 1;
    /**
     * Replaced with the application context on every getInstance call, never the caller's own
     * context.
     */
    static Context mContext;
    /**
     * Volatile: the app's setters write it and the refresh thread reads it.
     */
    static volatile int temperatureType = YAHOO_WEATHER_TEMPERATURE_TYPE_CEL;
    static volatile String sCity;
    /** The weather service's address, such as "http://host:port/weather". */
    static volatile String serviceUrl = "";
    private static YahooWeatherController instance;
    private YahooWeatherRefreshThread refreshThread;

    /** Receives the refresh thread's result on the main thread and tells the watch. */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is the status and msg.obj the text: what 2 with "Paris;Cloudy;18;C" sends
            // "2 Paris;Cloudy;18;C".
            send(msg.what + " " + msg.obj, null, false, false, 0);
        }
    };

    private YahooWeatherController() {
        super(TAG, 10);
    }

    public static synchronized YahooWeatherController getInstance(Context context) {
        mContext = context.getApplicationContext();
        if (instance == null) {
            instance = new YahooWeatherController();
        }
        return instance;
    }

    public static void setCity(String city) {
        sCity = city;
    }

    /**
     * @param type YAHOO_WEATHER_TEMPERATURE_TYPE_CEL or YAHOO_WEATHER_TEMPERATURE_TYPE_FAH.
     */
    public static void setTemperatureType(int type) {
        temperatureType = type;
    }

    public static void setServiceUrl(String url) {
        serviceUrl = url;
    }

    @Override
    protected synchronized void onReceive(byte[] data) {
        super.onReceive(data);
        if (refreshThread != null) {
            refreshThread.cancel();
        }
        refreshThread = new YahooWeatherRefreshThread(this, handler);
        refreshThread.start();
    }
}
