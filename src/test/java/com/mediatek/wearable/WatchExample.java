package com.mediatek.wearable;

import com.mediatek.stubs.WatchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library's example, with Robolectric as its host: connect to the stand-in watch, print its
 * device info, rename it and print the name it answers. Run: mvn -q test -Dtest=WatchExample
 */
@RunWith(RobolectricTestRunner.class)
public class WatchExample {
    @Test
    public void run() throws Exception {
        WatchStandIn.connect("240;240;1024;yes;no;no;yes;no;no;2.1;Acme;W1;1.0.3;1;0;", "W1-0042");
        WearableManager manager = WearableManager.getInstance();
        System.out.println("connected to " + manager.getRemoteDevice().getAddress());

        BlockingQueue<DeviceInfo> info = new ArrayBlockingQueue<DeviceInfo>(1);
        DeviceInfoManager.getInstance().requestDeviceInfo(manager.getRemoteDevice().getAddress(), info::add);
        DeviceInfo deviceInfo = info.poll(5, TimeUnit.SECONDS);
        for (String column : DeviceInfo.COLUMNS) {
            System.out.println(column + " = " + deviceInfo.get(column));
        }

        BlockingQueue<String> name = new ArrayBlockingQueue<String>(1);
        DeviceInfoManager.getInstance().modifyDeviceName("My Watch", name::add);
        System.out.println("renamed to " + name.poll(5, TimeUnit.SECONDS));
        manager.disconnect();
    }
}
