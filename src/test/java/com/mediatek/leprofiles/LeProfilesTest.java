package com.mediatek.leprofiles;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.mediatek.leprofiles.BlePxpFmpConstants.GattFeaturFlags;
import com.mediatek.leprofiles.pdms.PDMSClientProxy;
import com.mediatek.leprofiles.timeformat.TimeFormatProxy;
import com.mediatek.stubs.WatchGattStandIn;
import com.mediatek.stubs.WatchStandIn;
import com.mediatek.wearable.WearableManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WatchGattStandIn.Server.class)
public class LeProfilesTest {
    /**
     * The low nine bits set; used as the mask that starts every profile.
     */
    static final int ALL = 0x1FF;
    final Application app = RuntimeEnvironment.getApplication();
    LocalBluetoothLEManager manager;
    /**
     * Shared by several tests for whatever values their listener gets. It is a copy-on-write list
     * because callbacks may arrive on another thread.
     */
    final List<Integer> received = new CopyOnWriteArrayList<Integer>();
    WatchGattStandIn watch;

    /** The manager and the profiles are singletons: each run starts them anew for its app. */
    @Before
    public void connect() throws Exception {
        // Each named class keeps a static instance field. Nulling it makes the next getInstance
        // build a new one bound to this test's app, not an earlier test's.
        for (String name : new String[] {"LocalBluetoothLEManager", "PxpFmStatusRegister",
                "fmppxp.FmpGattServerProxy", "tip.CtsGattServerProxy", "anp.AnpGattServerProxy",
                "timeformat.TimeFormatProxy", "fmppxp.FmpGattClientProxy", "fmppxp.PxpGattClientProxy",
                "bas.BasGattClientProxy", "hr.HeartRateClientProxy", "pdms.PDMSClientProxy"}) {
            Field instance = Class.forName("com.mediatek.leprofiles." + name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The manager singleton outlives tests, so callbacks that earlier proxies registered on
        // its GATT linker would otherwise still receive this test's events.
        Field linker = WearableManager.class.getDeclaredField("gattLinker");
        linker.setAccessible(true);
        Object gattLinker = linker.get(WearableManager.getInstance());
        Field callbacks = gattLinker.getClass().getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        ((List<?>) callbacks.get(gattLinker)).clear();
        // Resets the flag init waits on, so the wait cannot pass on the previous test's state.
        GattServicesStatusChangeReceiver.setServiceStatus(false);
        manager = LocalBluetoothLEManager.getInstance();
        WatchStandIn.connect("", "W");
    }

    @After
    public void disconnect() {
        WearableManager.getInstance().disconnect();
    }

    /** Starts the profiles and the watch's GATT side, and waits for the phone's server. */
    private void init(int mask) throws Exception {
        manager.init(app, mask);
        // Polls for up to 500 × 10 ms = 5 s without failing on timeout; callers assert the outcome
        // themselves.
        for (int i = 0; i < 500 && !GattServicesStatusChangeReceiver.isAllServiceAdded(); i++) {
            Thread.sleep(10);
        }
        watch = new WatchGattStandIn(0, -50);
        // Runs the main-looper work queued by the connection, so the profiles have found the
        // watch's services before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<Integer> pxpStates() {
        List<Integer> states = new ArrayList<Integer>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (BlePxpFmpConstants.ACTION_PXP_UPDATE_STATE.equals(intent.getAction())) {
                assertEquals(WatchStandIn.ADDRESS, intent.getStringExtra(BlePxpFmpConstants.PXP_INTENT_ADDRESS));
                states.add(intent.getIntExtra(BlePxpFmpConstants.PXP_INTENT_STATE, -1));
            }
        }
        return states;
    }

    @Test
    public void serverHoldsEveryServiceAndFollowsBluetooth() throws Exception {
        final UUID custom = UUID.fromString("7a1c0201-2f6b-4c8e-9d3a-5b0e6f1d2c41");
        final List<Object> handed = new CopyOnWriteArrayList<Object>();
        // The custom server records each GATT server it is handed, which counts how often the
        // phone server was opened.
        manager.addCustomizedLeServers(new ArrayList<Object>(Arrays.asList(new ProfileServer(custom) {
            @Override
            public void setBluetoothGattServer(android.bluetooth.BluetoothGattServer server) {
                handed.add(server);
            }
        })));
        init(ALL);
        assertTrue(GattServicesStatusChangeReceiver.isAllServiceAdded());
        for (UUID service : new UUID[] {GattUuid.of(0x1802), GattUuid.of(0x1805), GattUuid.of(0x1811),
                TimeFormatProxy.TIME_FORMAT_SERVICE, custom}) {
            assertTrue(service.toString(), WatchGattStandIn.phoneOffers(service));
        }
        // One hand-over for the one server open done by init.
        assertEquals(1, handed.size());

        // Bluetooth off closes the phone server and clears the all-added flag. Turning it back on
        // reopens the server and adds every service again, the custom one included.
        manager.onBluetoothStatusChange(false);
        assertTrue(WatchGattStandIn.phoneServerClosed());
        assertFalse(GattServicesStatusChangeReceiver.isAllServiceAdded());
        manager.onBluetoothStatusChange(true);
        assertTrue(GattServicesStatusChangeReceiver.isAllServiceAdded());
        assertFalse(WatchGattStandIn.phoneServerClosed());
        assertTrue(WatchGattStandIn.phoneOffers(custom) && WatchGattStandIn.phoneOffers(GattUuid.of(0x1811)));
        // A second hand-over, from the reopened server.
        assertEquals(2, handed.size());
    }

    @Test
    public void watchAlertsThePhoneThroughTheAlerterOrByVibrating() throws Exception {
        init(GattFeaturFlags.FLAG_SUPPORT_FMP_SERVER);
        // With an alerter set, a level written to the watch's immediate-alert characteristic
        // reaches it instead of the vibrator.
        manager.setCustomizedAlerter(received::add);
        watch.writeToPhone(WatchGattStandIn.IMMEDIATE_ALERT, WatchGattStandIn.ALERT_LEVEL, new byte[] {2});
        assertEquals(Arrays.asList(2), received);

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Both the manager's and the find-me server proxy's alerters are cleared, so the proxy is
        // left with no alerter and vibrates on level 2; level 0 stops it.
        manager.setCustomizedAlerter(null);
        com.mediatek.leprofiles.fmppxp.FmpGattServerProxy.getInstance(app).setCustomizedAlerter(null);
        watch.writeToPhone(WatchGattStandIn.IMMEDIATE_ALERT, WatchGattStandIn.ALERT_LEVEL, new byte[] {2});
        assertTrue(shadowOf(vibrator).isVibrating());
        watch.writeToPhone(WatchGattStandIn.IMMEDIATE_ALERT, WatchGattStandIn.ALERT_LEVEL, new byte[] {0});
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void watchReadsTheTimeAndTheTimeFormat() throws Exception {
        init(ALL);
        // Taken before the read; the test assumes the hour and day do not roll over between the
        // two.
        Calendar now = Calendar.getInstance();
        byte[] time = watch.readFromPhone(GattUuid.of(0x1805), GattUuid.of(0x2A2B));
        assertEquals(10, time.length);
        // The year is two bytes, low byte first: for example 0xE8, 0x07 gives 0x07E8 = 2024.
        // Month, day and hour follow as one byte each, the month counted from 1, unlike Calendar.
        assertEquals(now.get(Calendar.YEAR), (time[0] & 0xFF) | (time[1] & 0xFF) << 8);
        assertEquals(now.get(Calendar.MONTH) + 1, time[2]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), time[3]);
        assertEquals(now.get(Calendar.HOUR_OF_DAY), time[4]);

        // The time-format characteristic returns the system 12/24 setting as a single byte, read
        // anew on each request.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertArrayEquals(new byte[] {24}, watch.readFromPhone(TimeFormatProxy.TIME_FORMAT_SERVICE, TimeFormatProxy.TIME_FORMAT));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertArrayEquals(new byte[] {12}, watch.readFromPhone(TimeFormatProxy.TIME_FORMAT_SERVICE, TimeFormatProxy.TIME_FORMAT));
    }

    @Test
    public void incomingCallReachesTheWatchAsANewAlert() throws Exception {
        init(ALL);
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100");
        app.sendBroadcast(ringing);
        shadowOf(Looper.getMainLooper()).idle();
        // No alert yet, because the watch has not enabled new-alert notifications.
        assertTrue(WatchGattStandIn.phoneNotifications.isEmpty());

        // A write of 0 and 3 to the control point enables new-alert notifications for category 3,
        // which the ringing broadcast produces.
        watch.writeToPhone(GattUuid.of(0x1811), GattUuid.of(0x2A44), new byte[] {0, 3});
        app.sendBroadcast(ringing);
        shadowOf(Looper.getMainLooper()).idle();
        Object[] alert = WatchGattStandIn.phoneNotifications.poll();
        assertEquals(GattUuid.of(0x2A46), alert[0]);
        // Category 3, a count of 1, then the caller's number as ASCII bytes.
        assertArrayEquals(new byte[] {3, 1, '5', '5', '5', '0', '1', '0', '0'}, (byte[]) alert[1]);
    }

    @Test
    public void findTargetSetsTheWatchsAlertAndFindMeStatus() throws Exception {
        init(GattFeaturFlags.FLAG_SUPPORT_FMP_CLIENT);
        // The find-me listener is called on every status change and records the status it reads at
        // that moment.
        PxpFmStatusRegister.getInstance().registerFmListener(() -> received.add(PxpFmStatusRegister.getInstance().getFindMeStatus()));
        manager.findTargetDevice(2);
        assertEquals(2, watch.level(WatchGattStandIn.IMMEDIATE_ALERT));
        manager.findTargetDevice(0);
        assertEquals(0, watch.level(WatchGattStandIn.IMMEDIATE_ALERT));
        // One change per call: level 2 gives the using status, level 0 the normal one.
        assertEquals(Arrays.asList(PxpFmStatusRegister.FIND_ME_STATUS_USING, PxpFmStatusRegister.FIND_ME_STATUS_NORMAL), received);
    }

    @Test
    public void proximityFollowsTheRssiAndTheLink() throws Exception {
        init(GattFeaturFlags.FLAG_SUPPORT_PXP_CLIENT);
        // Setting the proximity parameters writes link-loss alert level 2 to the watch at once.
        manager.updatePxpParams(true, false, 70, 2, false, 1, 3);
        assertEquals(2, watch.level(WatchGattStandIn.LINK_LOSS));
        // At the starting signal of the watch nothing is reported in two seconds.
        waitSeconds(2);
        assertTrue(pxpStates().isEmpty());

        // A weak signal gives state 3 within a second, sets the alert status to 3 and writes alert
        // level 2 to the watch.
        watch.setRssi(-90);
        waitSeconds(1);
        assertEquals(Arrays.asList(3), pxpStates());
        assertEquals(3, PxpFmStatusRegister.getInstance().getPxpAlertStatus());
        assertEquals(2, watch.level(WatchGattStandIn.IMMEDIATE_ALERT));

        // A stronger signal again reports state 0 and clears the watch's alert level.
        watch.setRssi(-60);
        waitSeconds(1);
        assertEquals(Arrays.asList(3, 0), pxpStates());
        assertEquals(0, watch.level(WatchGattStandIn.IMMEDIATE_ALERT));

        // After the link drops, no state comes within two seconds, and state 1 follows by the
        // third.
        watch.disconnect();
        waitSeconds(2);
        assertEquals(2, pxpStates().size());
        waitSeconds(1);
        assertEquals(Arrays.asList(3, 0, 1), pxpStates());
        assertEquals(1, PxpFmStatusRegister.getInstance().getPxpAlertStatus());
    }

    @Test
    public void proximityByHandAndThroughTheCustomerProcessor() throws Exception {
        init(GattFeaturFlags.FLAG_SUPPORT_PXP_CLIENT);
        manager.updatePxpParams(true, false, 70, 2, false, 1, 3);
        // An in-range alert raised by hand writes level 2 and broadcasts state 2; stopping it
        // writes level 0 and broadcasts 0.
        manager.notifyPxpAlertChanged(BlePxpFmpConstants.STATE_IN_RANGE_ALERT);
        assertEquals(2, watch.level(WatchGattStandIn.IMMEDIATE_ALERT));
        manager.stopRemotePxpAlert(watch.device);
        assertEquals(0, watch.level(WatchGattStandIn.IMMEDIATE_ALERT));
        assertEquals(Arrays.asList(2, 0), pxpStates());

        // With a customer processor set, the weak signal's state 3 goes only to it: no new
        // broadcast and no alert write on the watch.
        manager.setCustomerPxpEventProcessor(received::add);
        watch.setRssi(-90);
        waitSeconds(1);
        assertEquals(Arrays.asList(3), received);
        assertEquals(Arrays.asList(2, 0), pxpStates());
        assertEquals(0, watch.level(WatchGattStandIn.IMMEDIATE_ALERT));
    }

    @Test
    public void calibrationReportsThePathLossOfTheSamples() throws Exception {
        init(GattFeaturFlags.FLAG_SUPPORT_PXP_CLIENT);
        // The watch then reports -30 for the whole five seconds. The expected result is 40, not
        // 30, so these polisher parameters shape the samples before the path loss is reported.
        manager.setRssiPolisherParameters(-40, -100, 1f);
        watch.setRssi(-30);
        manager.calibrateAlertThreshold(received::add, 0);
        waitSeconds(5);
        assertEquals(Arrays.asList(40), received);
    }

    @Test
    public void batteryHeartRateAndPedometerReachTheirListeners() throws Exception {
        init(ALL);
        // Set before registering, so the value the listener gets first is this one, read at
        // registration.
        watch.setValue(WatchGattStandIn.BATTERY, WatchGattStandIn.BATTERY_LEVEL, new byte[] {77});
        manager.registerBatteryLevelListener(received::add);
        // notifyPhone tells whether the phone was subscribed: true while the listener is
        // registered, false once it is removed, and 33 never arrives.
        assertTrue(watch.notifyPhone(WatchGattStandIn.BATTERY, WatchGattStandIn.BATTERY_LEVEL, new byte[] {55}));
        manager.unregisterBatteryLevelListener();
        assertFalse(watch.notifyPhone(WatchGattStandIn.BATTERY, WatchGattStandIn.BATTERY_LEVEL, new byte[] {33}));
        assertEquals(Arrays.asList(77, 55), received);

        received.clear();
        manager.registerHRListener(received::add);
        // A flags byte of 0 means an 8-bit value: 72.
        watch.notifyPhone(WatchGattStandIn.HEART_RATE, WatchGattStandIn.HEART_RATE_MEASUREMENT, new byte[] {0, 72});
        // A flags byte of 1 means a 16-bit little-endian value: 0x012C = 300.
        watch.notifyPhone(WatchGattStandIn.HEART_RATE, WatchGattStandIn.HEART_RATE_MEASUREMENT, new byte[] {1, 0x2C, 0x01});
        assertEquals(Arrays.asList(72, 300), received);

        List<Integer> pedometer = new ArrayList<Integer>();
        manager.registerPDMSListener((steps, distance, calories) -> pedometer.addAll(Arrays.asList(steps, distance, calories)));
        // Three 32-bit little-endian fields: 0x2710 = 10000 steps, 0x1DA0 = 7584 distance, 0x012C
        // = 300 calories.
        watch.notifyPhone(PDMSClientProxy.PDMS_SERVICE, PDMSClientProxy.PDMS_DATA,
                new byte[] {0x10, 0x27, 0, 0, (byte) 0xA0, 0x1D, 0, 0, 0x2C, 0x01, 0, 0});
        assertEquals(Arrays.asList(10000, 7584, 300), pedometer);
    }

    @Test
    public void profilesWithoutTheirBitAndAnAlerterBeforeInitDoNothing() throws Exception {
        // An alerter set before init is not kept, so the alert below reaches nobody.
        manager.setCustomizedAlerter(received::add);
        init(GattFeaturFlags.FLAG_SUPPORT_FMP_SERVER);
        watch.writeToPhone(WatchGattStandIn.IMMEDIATE_ALERT, WatchGattStandIn.ALERT_LEVEL, new byte[] {2});
        assertTrue(received.isEmpty());

        manager.registerBatteryLevelListener(received::add);
        // Only the find-me server bit was given, so no battery client subscribed and the
        // notification is refused.
        assertFalse(watch.notifyPhone(WatchGattStandIn.BATTERY, WatchGattStandIn.BATTERY_LEVEL, new byte[] {55}));
        manager.findTargetDevice(2);
        // -1 from the watch means the level was never written: neither find-target nor the
        // proximity parameters act without their profile bits.
        assertEquals(-1, watch.level(WatchGattStandIn.IMMEDIATE_ALERT));
        manager.updatePxpParams(true, false, 70, 2, false, 1, 3);
        assertEquals(-1, watch.level(WatchGattStandIn.LINK_LOSS));
        assertTrue(received.isEmpty());
    }
}
