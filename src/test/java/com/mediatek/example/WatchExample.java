/*
 * Walks the public API in order: connect with an info string and a name, read the device info
 * through a callback, then rename the watch and read back the name it confirms. Each callback
 * feeds a one-slot queue that is polled for up to five seconds. A missing answer therefore
 * surfaces as null: the info loop would throw on it, and the rename line would print null.
 */
package com.mediatek.example;

import com.mediatek.stubs.WatchStandIn;
import com.mediatek.wearable.DeviceInfo;
import com.mediatek.wearable.DeviceInfoManager;
import com.mediatek.wearable.WearableManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library's example, as an app calls it from a package of its own, with Robolectric as its
 * host: connect to the stand-in watch, print its device info, rename it and print the name it
 * answers. Run: mvn -q test -Dtest=WatchExample
 */
@RunWith(RobolectricTestRunner.class)
public class WatchExample {
    /**
     * Keys in the same order as the 15 semicolon-separated values of the info string below, so
     * lcd_width reads 240 and model reads W1.
     */
    static final String[] FIELDS = {"lcd_width", "lcd_length", "max_memory", "gsensor",
        "magnetic_sensor", "gyro_sensor", "hr_sensor", "temperature_sensor", "humidity_sensor",
        "mre_version", "brand", "model", "version", "supprot_gps", "support_gsm"};

    @Test
    public void run() throws Exception {
        WatchStandIn.connect("240;240;1024;yes;no;no;yes;no;no;2.1;Acme;W1;1.0.3;1;0;", "W1-0042");
        WearableManager manager = WearableManager.getInstance();
        System.out.println("connected to " + manager.getRemoteDevice().getAddress());

        BlockingQueue<DeviceInfo> info = new ArrayBlockingQueue<DeviceInfo>(1);
        // The queue holds one item, so a second answer to this request would make add throw.
        DeviceInfoManager.getInstance().requestDeviceInfo(manager.getRemoteDevice().getAddress(), info::add);
        DeviceInfo deviceInfo = info.poll(5, TimeUnit.SECONDS);
        for (String field : FIELDS) {
            System.out.println(field + " = " + deviceInfo.get(field));
        }

        BlockingQueue<String> name = new ArrayBlockingQueue<String>(1);
        DeviceInfoManager.getInstance().modifyDeviceName("My Watch", name::add);
        System.out.println("renamed to " + name.poll(5, TimeUnit.SECONDS));
        // Drops the link so the next test starts without a connection.
        manager.disconnect();
    }
}
