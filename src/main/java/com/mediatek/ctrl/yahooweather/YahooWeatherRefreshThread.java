/*
 * Fetches weather text for the controller's shared city, in Celsius or Fahrenheit, on a background
 * thread and posts it to a Handler: code 2 carrying the text on success, or code -1 carrying an
 * empty string on any exception.
 */
package com.mediatek.ctrl.yahooweather;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class YahooWeatherRefreshThread extends Thread {
    final YahooWeatherController controller;
	Handler mHandler;
	volatile boolean cancelled = false;
	
	public YahooWeatherRefreshThread(YahooWeatherController controller , Handler handler) {
		this.controller = controller;
		this.mHandler = handler;
	}
	
	@Override
	public void run() {
		super.run();
		YahooWeatherCore core;
		char unit;
		try {
			core = new YahooWeatherCore(YahooWeatherController.mContext);
			if (YahooWeatherController.temperatureType == YahooWeatherController.YAHOO_WEATHER_TEMPERATURE_TYPE_CEL) {
				unit = 'c';
			} else {
				unit = 'f';
			}
			String weatherInfo = core.getWeather(YahooWeatherController.sCity, unit);
			// cancel() only suppresses the success message, because the flag is read after the
			// fetch returns and is not checked in the catch block.
			if (cancelled) {
				return;
			}
            Message msg = new Message();
            msg.what = 2;
            msg.obj = weatherInfo;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			Log.i("AppManager/YW/Controller", "Refresh weather fail: " + e.toString());
            Message msg = new Message();
            msg.what = -1;
            msg.obj = "";
			mHandler.sendMessage(msg);
		}

	}
	
	public void cancel() {
		cancelled = true;
	}

}
