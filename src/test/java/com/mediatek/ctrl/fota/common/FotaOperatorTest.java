/*
 * Robolectric tests of FotaOperator against WatchStandIn over the link. The Recorder queues every
 * IFotaOperatorCallback call as text, in order, so a test can check both the order and the values.
 * Setup registers the recorder before the watch connects, and teardown disconnects before
 * unregistering. The tests cover the type query with its timeout on the Robolectric clock, the
 * version and customer info replies, the firmware transfer with progress and a CRC status, link
 * loss, and the busy rule that allows one request at a time.
 */
package com.mediatek.ctrl.fota.common;

import com.mediatek.stubs.WatchStandIn;
import com.mediatek.wearable.WearableManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FotaOperatorTest {
    /** Records every callback as "name value". */
    static class Recorder implements IFotaOperatorCallback {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        volatile FotaVersion version;

        public void onConnectionStateChange(int state) {
            events.add("state " + state);
        }

        public void onProgress(int progress) {
            events.add("progress " + progress);
        }

        public void onStatusReceived(int status) {
            events.add("status " + status);
        }

        public void onCustomerInfoReceived(String customerInfo) {
            events.add("customer " + customerInfo);
        }

        public void onFotaVersionReceived(FotaVersion fotaVersion) {
            version = fotaVersion;
            events.add("version");
        }

        public void onFotaTypeReceived(int fotaType) {
            events.add("type " + fotaType);
        }

        /**
         * Returns null when no callback arrives within 5 seconds.
         */
        String next() throws InterruptedException {
            return events.poll(5, TimeUnit.SECONDS);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    WatchStandIn watch;
    FotaOperator operator;
    Recorder recorder = new Recorder();

    @Before
    public void connect() throws Exception {
        operator = FotaOperator.getInstance(RuntimeEnvironment.getApplication());
        operator.registerFotaCallback(recorder);
        watch = WatchStandIn.connect("", "W");
        // poll does not wait here, so state 3 must already be recorded by the time connect
        // returns.
        assertEquals("state 3", recorder.events.poll());
    }

    @After
    public void disconnect() {
        WearableManager.getInstance().disconnect();
        // The operator is a shared instance, so this recorder is dropped to keep it out of later
        // tests.
        operator.unregisterFotaCallback(recorder);
    }

    @Test
    public void typeQueryGetsTheWatchsTypeOrTimesOut() throws Exception {
        assertTrue(operator.sendFotaTypeCheckCommand());
        assertEquals("type 3", recorder.next());
        // The reply comes first, then the command the watch received.
        assertEquals("fota_type 0 0 ", watch.next(1000).text());
        // Moving the clock past TIMEOUT_MS after the reply produces no event, so an answered
        // request does not also time out.
        ShadowSystemClock.advanceBy(Duration.ofMillis(LooperThread.TIMEOUT_MS));
        assertNull(recorder.events.poll(300, TimeUnit.MILLISECONDS));

        // With fotaType null the watch does not answer, so the request ends only when the clock
        // passes TIMEOUT_MS, giving type 5.
        watch.fotaType = null;
        assertTrue(operator.sendFotaTypeCheckCommand());
        assertNull(recorder.events.poll(300, TimeUnit.MILLISECONDS));
        ShadowSystemClock.advanceBy(Duration.ofMillis(LooperThread.TIMEOUT_MS));
        assertEquals("type 5", recorder.next());
        // busy clears once every callback has returned
        for (int i = 0; i < 100 && operator.busy; i++) {
            Thread.sleep(10);
        }
        assertFalse(operator.busy);
    }

    @Test
    public void versionAndCustomerInfoHoldWhatTheWatchSent() throws Exception {
        assertTrue(operator.sendFotaVersionGetCommand());
        assertEquals("version", recorder.next());
        FotaVersion version = recorder.version;
        assertEquals("MT2502", version.mModuleString);
        assertEquals("W1.0.7", version.mVersionString);
        assertEquals("2026-11-30", version.mReleaseDateString);
        assertEquals("Acme", version.mBrandString);
        assertEquals("MT2502", version.mPlatformString);
        assertEquals("key7", version.mDownloadKeyString);
        assertEquals("dev42", version.mDeviceIdString);
        assertEquals("1234", version.mPinCodeString);
        assertEquals("acme.example", version.mDomainString);
        assertFalse(version.mIsFeaturePhoneLowPower);

        assertTrue(operator.sendFotaCustomerInfoGetCommand());
        assertEquals("customer Acme Watch EU", recorder.next());
    }

    @Test
    public void firmwareFileReachesTheWatchWithProgressAndStatus() throws Exception {
        // 50 × 1024 + 123 = 51,323 bytes, filled from a fixed seed.
        byte[] firmware = new byte[50 * 1024 + 123];
        new Random(8).nextBytes(firmware);
        File file = folder.newFile("firmware.bin");
        Files.write(file.toPath(), firmware);
        assertTrue(operator.sendFotaFirmwareData(file.getPath()));
        int last = 0;
        String event;
        // The loop reads progress events, which must never go down, until the first other event,
        // which must be the status.
        for (event = recorder.next(); event.startsWith("progress "); event = recorder.next()) {
            int progress = Integer.parseInt(event.substring(9));
            assertTrue(progress >= last);
            last = progress;
        }
        assertEquals(100, last);
        CRC32 crc = new CRC32();
        crc.update(firmware);
        // The cast keeps the low 32 bits of the CRC, so 0xFFFFFFFF would be reported as status -1.
        assertEquals("status " + (int) crc.getValue(), event);
        assertArrayEquals(firmware, watch.firmware.toByteArray());
    }

    @Test
    public void linkDropReachesTheCallbacks() throws Exception {
        watch.close();
        assertEquals("state 5", recorder.next());
    }

    @Test
    public void requestMadeWhileTheLinkWasDownDoesNotKeepFotaBusy() throws Exception {
        WearableManager.getInstance().disconnect();
        assertEquals("state 5", recorder.next());
        // A request made while the link is down returns true. After the link comes back, a new
        // request must still be sent and answered, so the first one did not leave the operator
        // busy.
        assertTrue(operator.sendFotaVersionGetCommand());
        ShadowBluetoothDevice.reset(); // a new socket for the link that comes back
        watch = WatchStandIn.connect("", "W");
        assertEquals("state 3", recorder.next());
        assertTrue(operator.sendFotaVersionGetCommand());
        assertEquals("version", recorder.next());
    }

    @Test
    public void requestWhileAnotherIsInProgressIsNotSent() throws Exception {
        watch.fotaType = null;
        // The unanswered type check keeps the operator busy, so the version request returns false
        // and is never sent. The watch sees only fota_type until the timeout gives type 5.
        assertTrue(operator.sendFotaTypeCheckCommand());
        assertFalse(operator.sendFotaVersionGetCommand());
        assertEquals("fota_type 0 0 ", watch.next(1000).text());
        assertNull(watch.next(300));
        ShadowSystemClock.advanceBy(Duration.ofMillis(LooperThread.TIMEOUT_MS));
        assertEquals("type 5", recorder.next());
    }
}
