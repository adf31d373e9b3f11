package com.mediatek.wearable;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mediatek.stubs.WatchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WearableLinkTest {
    /**
     * Fifteen semicolon-separated values that the device-info keys map to in order; model is W1,
     * brand the eleventh value, version 1.0.3.
     */
    static final String INFO = "240;240;1024;yes;no;no;yes;no;no;2.1;Acme;W1;1.0.3;1;0;";

    /** A controller that records what reaches it. */
    static class Recorder extends Controller {
        /**
         * Blocking queues let tests wait for callbacks that arrive on the link's thread.
         */
        final BlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
        final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

        /**
         * The tests show that constructing a recorder is enough for it to receive messages and
         * state changes: no registration call follows.
         */
        Recorder(int type) {
            super("Recorder", type);
        }

        @Override
        protected void onReceive(byte[] data) {
            messages.add(new String(data));
        }

        @Override
        protected void onConnectionStateChange(int state) {
            states.add(state);
        }
    }

    WatchStandIn watch;
    Recorder recorder;

    @Before
    public void connect() throws Exception {
        recorder = new Recorder(7);
        watch = WatchStandIn.connect(INFO, "Old");
    }

    @After
    public void disconnect() {
        WearableManager.getInstance().disconnect();
    }

    @Test
    public void connectMakesTheLinkAvailable() throws Exception {
        assertTrue(WearableManager.getInstance().isAvailable());
        assertEquals(WatchStandIn.ADDRESS, WearableManager.getInstance().getRemoteDevice().getAddress());
        assertEquals(Integer.valueOf(WearableManager.STATE_CONNECTED), recorder.states.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void deviceInfoComesFromTheWatchThenFromTheCache() throws Exception {
        BlockingQueue<DeviceInfo> infos = new LinkedBlockingQueue<DeviceInfo>();
        DeviceInfoManager.getInstance().requestDeviceInfo(WatchStandIn.ADDRESS, infos::add);
        DeviceInfo info = infos.poll(5, TimeUnit.SECONDS);
        assertEquals("W1", info.get("model"));
        assertEquals("240", info.get("lcd_width"));
        assertEquals("0", info.get("support_gsm"));
        // The request goes out as the tag, then 0 0 0 and a trailing space.
        assertEquals("bnsrv_device mtk_deviceinfo 0 0 0 ", watch.next(1000).text());

        SQLiteDatabase db = new DeviceDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor row = db.rawQuery("SELECT brand, version FROM device WHERE address = ?",
                new String[] {WatchStandIn.ADDRESS});
        assertTrue(row.moveToFirst());
        assertEquals("Acme", row.getString(0));
        assertEquals("1.0.3", row.getString(1));
        row.close();
        db.close();

        // The second request is answered from the cache: the watch gets no frame within 300 ms.
        DeviceInfoManager.getInstance().requestDeviceInfo(WatchStandIn.ADDRESS, infos::add);
        assertEquals("Acme", infos.poll(1, TimeUnit.SECONDS).get("brand"));
        assertNull(watch.next(300));
    }

    @Test
    public void renameSendsTheNameAndReportsTheWatchsAnswer() throws Exception {
        BlockingQueue<String> names = new LinkedBlockingQueue<String>();
        DeviceInfoManager.getInstance().modifyDeviceName("Watch", names::add);
        assertEquals("Watch", names.poll(5, TimeUnit.SECONDS));
        WatchStandIn.Frame frame = watch.next(1000);
        assertEquals(9, frame.type);
        // The header fields are 1, 0 and 5, which is the length of Watch, followed by the name
        // itself.
        assertEquals("bnsrv_device mtk_deviceinfo 1 0 5 Watch", frame.text());
        assertEquals("Watch", watch.name);
    }

    @Test
    public void scanReportsLeAndDualModeDevicesOnly() {
        BlockingQueue<BluetoothDevice> found = new LinkedBlockingQueue<BluetoothDevice>();
        assertTrue(WearableManager.getInstance().startScan(found::add));
        BluetoothAdapter.LeScanCallback callback =
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        int[] types = {BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.DEVICE_TYPE_DUAL,
            BluetoothDevice.DEVICE_TYPE_CLASSIC};
        for (int i = 0; i < types.length; i++) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:0" + i);
            shadowOf(device).setType(types[i]);
            // Devices 0 and 1 are LE and dual mode; device 2 is classic and must not be reported.
            callback.onLeScan(device, -60, new byte[0]);
        }
        assertEquals(2, found.size());
        assertEquals("AA:BB:CC:DD:EE:00", found.poll().getAddress());
        assertEquals("AA:BB:CC:DD:EE:01", found.poll().getAddress());
        WearableManager.getInstance().stopScan();
        // Stopping the scan removes the LE callback from the adapter.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void watchClosingTheLinkReachesEveryController() throws Exception {
        // Made after connecting, so its first state is the disconnect.
        Recorder other = new Recorder(8);
        watch.close();
        // The connect state from setup comes first in the queue, then the disconnect caused by the
        // watch.
        assertEquals(Integer.valueOf(WearableManager.STATE_CONNECTED), recorder.states.poll(1, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(WearableManager.STATE_DISCONNECTED), recorder.states.poll(5, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(WearableManager.STATE_DISCONNECTED), other.states.poll(5, TimeUnit.SECONDS));
        assertFalse(WearableManager.getInstance().isAvailable());
    }

    @Test
    public void replyWithFewerThanFourHeaderFieldsChangesNothing() throws Exception {
        BlockingQueue<String> names = new LinkedBlockingQueue<String>();
        watch.close();
        // With the link closed, the replies below come only from dispatch.
        DeviceInfoManager.getInstance().modifyDeviceName("Other", names::add);
        WearableManager manager = WearableManager.getInstance();
        // Neither short reply completes the rename nor fills the info cache.
        manager.dispatch(9, "bnsrv_device mtk_deviceinfo 1".getBytes());
        manager.dispatch(9, "bnsrv_device mtk_deviceinfo 0 x".getBytes());
        assertTrue(names.isEmpty());
        assertFalse(DeviceInfoCache.isCached(WatchStandIn.ADDRESS));
        // A reply with a length and a name completes the pending rename.
        manager.dispatch(9, "bnsrv_device mtk_deviceinfo 1 5 Other".getBytes());
        assertEquals("Other", names.poll());
    }

    @Test
    public void infoReplyThatFailsToParseLetsTheNextRequestAskAgain() throws Exception {
        // With no info set on the watch, the first request's answer is the malformed reply
        // dispatched below.
        watch.deviceInfo = null;
        BlockingQueue<DeviceInfo> infos = new LinkedBlockingQueue<DeviceInfo>();
        DeviceInfoManager.getInstance().requestDeviceInfo(WatchStandIn.ADDRESS, infos::add);
        assertEquals("bnsrv_device mtk_deviceinfo 0 0 0 ", watch.next(1000).text());
        // The failed parse leaves the address uncached, so the next request sends to the watch
        // again.
        WearableManager.getInstance().dispatch(9, "bnsrv_device mtk_deviceinfo 0 x".getBytes());
        watch.deviceInfo = INFO;
        DeviceInfoManager.getInstance().requestDeviceInfo(WatchStandIn.ADDRESS, infos::add);
        assertEquals("W1", infos.poll(5, TimeUnit.SECONDS).get("model"));
        // Both pending requests, the one that failed and the new one, are answered by the one good
        // reply.
        assertEquals("W1", infos.poll(5, TimeUnit.SECONDS).get("model"));
    }

    @Test
    public void framesCarryLengthTypeAndMessage() throws Exception {
        // The command type is encoded as four big-endian bytes, 7 giving 0, 0, 0, 7, followed by
        // the text.
        byte[] header = LoadJniFunction.getInstance().encodeCommand(7, "1 0 ");
        assertArrayEquals(new byte[] {0, 0, 0, 7, '1', ' ', '0', ' '}, header);

        // The frame's message is the text followed directly by the raw bytes.
        recorder.send("2 1 3 ", new byte[] {1, 2, 3}, false, false, 0);
        WatchStandIn.Frame frame = watch.next(1000);
        assertEquals(7, frame.type);
        assertArrayEquals("2 1 3 \1\2\3".getBytes(), frame.message);

        // two frames back to back arrive as two messages, the empty one too
        watch.send(7, "first");
        // An empty frame is still delivered to the controller as an empty message.
        watch.send(7, "");
        assertEquals("first", recorder.messages.poll(5, TimeUnit.SECONDS));
        assertEquals("", recorder.messages.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void messagesGoByCommandTypeOrByReceiverTag() throws Exception {
        // Tagged and typed recorders both use type 9 and the setup recorder type 7, so each
        // dispatch shows which rule sent it where.
        Recorder tagged = new Recorder(9);
        tagged.setReceiverTags(new HashSet<String>(Collections.singleton("epo_update")));
        Recorder typed = new Recorder(9);
        WearableManager manager = WearableManager.getInstance();
        manager.dispatch(9, "epo_update 1 ".getBytes());
        manager.dispatch(9, "other 1 ".getBytes());
        manager.dispatch(7, "epo_update 2 ".getBytes());
        // A tag match is decided by the message's first word and ignores the command type, so the
        // type-7 message reaches the tagged recorder too.
        assertEquals(Arrays.asList("epo_update 1 ", "epo_update 2 "), Arrays.asList(
                tagged.messages.poll(), tagged.messages.poll()));
        assertTrue(tagged.messages.isEmpty());
        // Matching a tag does not take a message from type matching: the untagged type-9 recorder
        // gets both type-9 messages.
        assertEquals("epo_update 1 ", typed.messages.poll());
        assertEquals("other 1 ", typed.messages.poll());
        assertTrue(typed.messages.isEmpty());
        assertEquals("epo_update 2 ", recorder.messages.poll());
        assertTrue(recorder.messages.isEmpty());
    }
}
