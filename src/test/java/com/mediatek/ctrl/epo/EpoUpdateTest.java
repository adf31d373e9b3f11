/*
 * Robolectric tests of the EPO download the watch asks for. The watch sends REQUEST on type 9. The
 * controller fetches the named file from EpoServerStandIn, which serves a temporary folder, and
 * answers with the state 4, then the data or a fail code, then the state 1. The server URL is set
 * and the controller created before the watch connects, and each test closes the link and stops
 * the server.
 */
package com.mediatek.ctrl.epo;

import com.mediatek.stubs.EpoServerStandIn;
import com.mediatek.stubs.WatchStandIn;
import com.mediatek.wearable.WearableManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EpoUpdateTest {
    /**
     * The watch's request; the controller's replies repeat its fields after the reply kind.
     */
    static final String REQUEST = "epo_update C01 B02 3 7 EPO_GR_3.DAT ";
    /**
     * For example, String.format(LEAD, "state") + "4 " gives "epo_update state C01 B02 3 7 4 ".
     */
    static final String LEAD = "epo_update %s C01 B02 3 7 ";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    WatchStandIn watch;
    EpoServerStandIn server;
    byte[] epo = new byte[3000];

    @Before
    public void start() throws Exception {
        // The fixed seed gives the same 3000 bytes on every run, so the data reply can be compared
        // byte for byte.
        new Random(5).nextBytes(epo);
        Files.write(new File(folder.getRoot(), "EPO_GR_3.DAT").toPath(), epo);
        server = new EpoServerStandIn(folder.getRoot());
        EpoDownloadController.setServerUrl(server.url());
        EpoDownloadController.getInstance();
        watch = WatchStandIn.connect("", "W");
    }

    @After
    public void stop() {
        server.stop();
        WearableManager.getInstance().disconnect();
    }

    private String next() throws Exception {
        return watch.next(5000).text();
    }

    @Test
    public void requestSendsTheFileBetweenDownloadingAndIdle() throws Exception {
        watch.send(9, REQUEST);
        assertEquals(String.format(LEAD, "state") + "4 ", next());
        WatchStandIn.Frame data = watch.next(5000);
        String header = String.format(LEAD, "data") + "3000 ";
        assertEquals(header, new String(data.message, 0, header.length()));
        assertArrayEquals(epo, Arrays.copyOfRange(data.message, header.length(), data.message.length));
        assertEquals(String.format(LEAD, "state") + "1 ", next());
        assertFalse(EpoDownloadController.getInstance().busy);
    }

    @Test
    public void requestWhileBusyIsAnsweredBusyAndDownloadsOnce() throws Exception {
        // The latch holds the server's answer, so the second request arrives while the first
        // download is still running. It gets another state 4, and the server is asked only once.
        server.gate = new CountDownLatch(1);
        watch.send(9, REQUEST);
        assertEquals(String.format(LEAD, "state") + "4 ", next());
        watch.send(9, REQUEST);
        assertEquals(String.format(LEAD, "state") + "4 ", next());
        server.gate.countDown();
        assertTrue(next().startsWith(String.format(LEAD, "data") + "3000 "));
        assertEquals(String.format(LEAD, "state") + "1 ", next());
        // Nothing more arrives within 300 ms, so the second request did not start a second
        // transfer.
        assertNull(watch.next(300));
        assertEquals(1, server.requests.get());
    }

    @Test
    public void missingFileOrServerDownTellsTheWatchItFailed() throws Exception {
        watch.send(9, "epo_update C01 B02 3 7 NONE.DAT ");
        assertEquals(String.format(LEAD, "state") + "4 ", next());
        // A missing file gives fail 404, and a stopped server gives fail 0; both still end with
        // state 1 and busy cleared.
        assertEquals(String.format(LEAD, "fail") + "404 ", next());
        assertEquals(String.format(LEAD, "state") + "1 ", next());
        assertFalse(EpoDownloadController.getInstance().busy);

        server.stop();
        watch.send(9, REQUEST);
        assertEquals(String.format(LEAD, "state") + "4 ", next());
        assertEquals(String.format(LEAD, "fail") + "0 ", next());
        assertEquals(String.format(LEAD, "state") + "1 ", next());
        assertFalse(EpoDownloadController.getInstance().busy);
    }
}
