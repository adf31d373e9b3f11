/*
 * Robolectric tests of the USB firmware Downloader and its helpers. UsbDeviceStandIn shadows the
 * USB device and records what is flashed at each address. Each test writes a CFG and two generated
 * images into a temporary folder, runs GetCFGFile and then startDownload, and idles the main
 * looper so posted callbacks land in the Recorder. The device can be told to reject packets, fail
 * an image entry, unplug or report another chip. The last tests call the CFG parser, the GFH
 * header parser, the byte helpers and the 16-bit checksum directly.
 */
package com.mediatek.ctrl.fota.downloader;

import android.content.Context;
import android.os.Looper;

import com.mediatek.stubs.UsbDeviceStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric uses UsbDeviceStandIn in place of the USB device classes for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDeviceStandIn.class)
public class DownloaderTest {
    /**
     * 0x10010000 % 0x08000000 is 0x10000, the flash address where assertFlashed expects the main
     * image.
     */
    static final int MAIN_LOAD = 0x10010000;

    /** Records what the downloader reports. */
    static class Recorder implements IDownloadInterface {
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
        volatile boolean finished;

        public void onProgressUpdated(int value) {
            progress.add(value);
        }

        public void onDownloadFinished() {
            finished = true;
        }

        public void onStatus(int status) {
            statuses.add(status);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();
    final Recorder recorder = new Recorder();
    byte[] mainImage;
    Downloader downloader;

    @After
    public void detach() {
        UsbDeviceStandIn.detach();
    }

    /**
     * An image: its 56-byte file header (file type, load address, file length, max size
     * FFFFFFFF), then the second header, then content.
     */
    static byte[] image(int fileType, int load, byte[] secondHeader, int contentLength) {
        // Little-endian throughout. With a 56-byte second header and 9000 content bytes, the
        // capacity is 9112; that goes in at 32, and 56 + 56 = 112 goes in at 40.
        ByteBuffer image = ByteBuffer.allocate(56 + secondHeader.length + contentLength)
                .order(ByteOrder.LITTLE_ENDIAN);
        image.put(new byte[] {0x4D, 0x4D, 0x4D, 0x00}).putShort((short) 56).putShort((short) 0);
        // Absolute puts leave the position at 8, so position(56) skips the rest of the header, and
        // those bytes stay zero.
        image.putShort(24, (short) fileType).putInt(28, load).putInt(32, image.capacity())
                .putInt(36, -1).putInt(40, 56 + secondHeader.length);
        image.position(56);
        image.put(secondHeader);
        byte[] content = new byte[contentLength];
        // Seeding with fileType makes each image's content the same on every run.
        new Random(fileType).nextBytes(content);
        image.put(content);
        return image.array();
    }

    /** Writes a CFG for the platform with one boot image and one main image. */
    File config(String platform) throws Exception {
        // blInfo becomes the boot image's second header and cbrInfo the main image's. A main image
        // without cbrInfo's header fails the download.
        byte[] blInfo = {0x4D, 0x4D, 0x4D, 0x01, 0x0C, 0x00, 0x01, 0x00, 0, 0, 0, 0};
        byte[] cbrInfo = new byte[56];
        System.arraycopy(new byte[] {0x4D, 0x4D, 0x4D, 0x00, 0x38, 0x00, 0x0E, 0x02}, 0, cbrInfo, 0, 8);
        Files.write(new File(folder.getRoot(), "BOOT.bin").toPath(), image(1, 0x10003000, blInfo, 5000));
        mainImage = image(256, MAIN_LOAD, cbrInfo, 9000);
        Files.write(new File(folder.getRoot(), "ROM.bin").toPath(), mainImage);
        File cfg = new File(folder.getRoot(), "flash.cfg");
        // ROM.bin is listed under boot_region and main_region, and control_block_region lists
        // none. A test swaps v3 for v9 to get an unknown version, and SF parses as serial NOR
        // flash.
        Files.write(cfg.toPath(), ("general:\n  platform: " + platform + "\nboot_region:\n  rom:\n"
                + "    - file: BOOT.bin\ncontrol_block_region:\n  rom:\nmain_region:\n  rom:\n"
                + "    - file: ROM.bin\nexternal_memory_setting:\n  parameters_version: v3\n"
                + "  PMIC: MT6327\n  - flash_info:\n      flash_type: SF\n").getBytes());
        return cfg;
    }

    private boolean download(File cfg) {
        downloader = new Downloader(context, recorder);
        downloader.GetCFGFile(cfg.getPath());
        boolean result = downloader.startDownload();
        // Idling runs the posted progress, finish and status callbacks before the test checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private void assertFlashed(UsbDeviceStandIn.Device device) {
        assertNull(device.error);
        // Success means the last progress is 100, finish was called, the first status is
        // STATUS_SUCCESS_G and the flash holds exactly the main image.
        assertEquals(Integer.valueOf(100), recorder.progress.get(recorder.progress.size() - 1));
        assertTrue(recorder.finished);
        assertEquals(Integer.valueOf(StatusCodes.STATUS_SUCCESS_G), recorder.statuses.get(0));
        assertArrayEquals(mainImage, device.flash.get((long) MAIN_LOAD % 0x08000000).toByteArray());
    }

    @Test
    public void flashesAnMt6261() throws Exception {
        UsbDeviceStandIn.Device device = UsbDeviceStandIn.attach(context, 0, 0x8E);
        assertTrue(download(config("MT6261")));
        assertFlashed(device);
    }

    @Test
    public void flashesAnMt2502() throws Exception {
        // This device is attached with 0x20000000 where the MT6261 tests pass 0; the config names
        // MT2502.
        UsbDeviceStandIn.Device device = UsbDeviceStandIn.attach(context, 0x20000000, 0x8E);
        assertTrue(download(config("MT2502")));
        assertFlashed(device);
    }

    @Test
    public void packetRejectedWithARetryCodeIsSentAgain() throws Exception {
        UsbDeviceStandIn.Device device = UsbDeviceStandIn.attach(context, 0, 0x8E);
        // With error 3061 the rejected packet is sent again and the download still succeeds.
        device.packetError = 3061;
        assertTrue(download(config("MT6261")));
        assertFlashed(device);
    }

    @Test
    public void deviceGoneWhileTheDownloadAgentIsBusyFailsTheDownload() throws Exception {
        UsbDeviceStandIn.attach(context, 0, 0x8E).packetError = 3065;
        assertFalse(download(config("MT6261")));
        // Error 3065 ends the download with lastResult 563.
        assertEquals(563, downloader.lastResult);
    }

    @Test
    public void deviceGoneDuringTheBootLoaderFailsOnceTheWaitIsOver() throws Exception {
        UsbDeviceStandIn.attach(context, 0, 0x8E).unplugInBootLoader = true;
        assertFalse(download(config("MT6261")));
        // An unplug in the boot loader ends the download with lastResult 842.
        assertEquals(842, downloader.lastResult);
    }

    @Test
    public void downloadAgentErrorForAnImageEntryEndsTheDownloadWithIt() throws Exception {
        UsbDeviceStandIn.attach(context, 0, 0x8E).entryError = 3040;
        assertFalse(download(config("MT6261")));
        // The image entry's error code becomes lastResult unchanged.
        assertEquals(3040, downloader.lastResult);
    }

    @Test
    public void missingConfigStopsBeforeAnyTransfer() throws Exception {
        UsbDeviceStandIn.Device device = UsbDeviceStandIn.attach(context, 0, 0x8E);
        assertFalse(download(new File(folder.getRoot(), "none.cfg")));
        // A config that cannot be read stops the download before any USB transfer.
        assertEquals(0, device.transfers.get());
    }

    @Test
    public void downloadAgentReportingAnotherChipIsAMismatch() throws Exception {
        UsbDeviceStandIn.attach(context, 0, 0x77);
        assertFalse(download(config("MT6261")));
        // 0x77 in place of 0x8E makes the download report STATUS_MISMATCH.
        assertTrue(recorder.statuses.contains(StatusCodes.STATUS_MISMATCH));
    }

    @Test
    public void noDeviceAfterThePollsIsReported() throws Exception {
        // The USB host feature is on, but no device is attached.
        shadowOf(context.getPackageManager()).setSystemFeature(
                android.content.pm.PackageManager.FEATURE_USB_HOST, true);
        assertFalse(download(config("MT6261")));
        assertEquals(Integer.valueOf(StatusCodes.STATUS_NO_DEVICE), recorder.statuses.get(0));
    }

    @Test
    public void configParsingReadsThePlatformRegionsAndFlash() throws Exception {
        File cfg = config("MT2502");
        Downloader downloader = new Downloader(context, recorder);
        ConfigInfo info = new ConfigInfo(downloader);
        CfgSettings settings = new CfgSettings(downloader);
        assertEquals(0, CfgParser.parseConfigFile(cfg.getPath(), info, settings));
        // "MT2502" parses to 0x2502, file names resolve against the CFG's folder, and the empty
        // control block region counts 0.
        assertEquals(0x2502, info.platformId);
        assertEquals(new File(folder.getRoot(), "BOOT.bin").getPath(), info.bootRegion.files[0]);
        assertEquals(new File(folder.getRoot(), "ROM.bin").getPath(), info.mainRegion.files[0]);
        assertEquals(0, info.cbrRegion.count);
        assertEquals(FlashType.FLASHType_SERIAL_NOR_FLASH, settings.flashInfo.flashType);
        // A null path returns 1002, and the v9 copy returns 5008.
        assertEquals(1002, CfgParser.parseConfigFile(null, info, settings));

        File unknownVersion = new File(folder.getRoot(), "v9.cfg");
        Files.write(unknownVersion.toPath(), new String(Files.readAllBytes(cfg.toPath())).replace("v3", "v9").getBytes());
        assertEquals(5008, CfgParser.parseConfigFile(unknownVersion.getPath(), new ConfigInfo(downloader),
                new CfgSettings(downloader)));

        // a second region list is added to the first
        RegionFiles files = new RegionFiles(downloader);
        // The second call appends to files, so it holds the boot file and then the main file.
        downloader.parseRomFileList(cfg, folder.getRoot() + "/", "boot_region:", files);
        downloader.parseRomFileList(cfg, folder.getRoot() + "/", "main_region:", files);
        assertArrayEquals(new String[] {info.bootRegion.files[0], info.mainRegion.files[0]}, files.files);
    }

    @Test
    public void gfhHeaderGivesLoadAddressAndTypeAndRejectsOtherMagic() throws Exception {
        PartitionEntry entry = new PartitionEntry(new Downloader(context, recorder));
        // With an empty second header, the offset becomes the load address and totalSize the value
        // written at 24, here 256.
        entry.buf = image(256, MAIN_LOAD, new byte[0], 100);
        assertEquals(0, CommUtil.parseGfhHeader(entry, CommUtil.PartitionType.RAW));
        assertEquals(MAIN_LOAD, entry.offset);
        assertEquals(256, entry.totalSize);
        // Changing one magic byte makes the parse return 1.
        entry.buf[1] = 0x4E;
        assertEquals(1, CommUtil.parseGfhHeader(entry, CommUtil.PartitionType.RAW));
    }

    @Test
    public void mainImageWithoutCbrHeaderFailsTheDownload() throws Exception {
        File cfg = config("MT6261");
        // Ten copies of the same 8-byte header, none matching cbrInfo's; the download must fail
        // with STATUS_FAILED.
        byte[] otherHeaders = new byte[80];
        for (int i = 0; i < otherHeaders.length; i += 8) {
            System.arraycopy(new byte[] {0x4D, 0x4D, 0x4D, 0x00, 0x08, 0x00, 0x01, 0x00}, 0, otherHeaders, i, 8);
        }
        Files.write(new File(folder.getRoot(), "ROM.bin").toPath(), image(256, MAIN_LOAD, otherHeaders, 100));
        UsbDeviceStandIn.attach(context, 0, 0x8E);
        assertFalse(download(cfg));
        assertEquals(Integer.valueOf(StatusCodes.STATUS_FAILED), recorder.statuses.get(0));
    }

    @Test
    public void littleEndianShortsAndDoublesDecodeToWhatWasWritten() {
        // false gives little-endian order: {1, 2} decodes to 0x0201.
        assertEquals(0x0201, ByteUtil.bytesToIntOrdered(new byte[] {1, 2}, false));
        assertEquals(0x04030201, ByteUtil.bytesToIntOrdered(new byte[] {1, 2, 3, 4}, false));
        assertEquals(-2.75, ByteUtil.bytesToDouble(ByteUtil.doubleToBytes(-2.75)), 0);
    }

    @Test
    public void imageChecksumWrapsAt16Bits() {
        byte[] data = new byte[300];
        java.util.Arrays.fill(data, (byte) 0xFF);
        // 300 × 255 = 76500, which wraps to 76500 − 65536 = 10964 as a short; a length of 0 sums
        // nothing and gives 0.
        assertEquals((short) (300 * 255), DaStage.checksum16(data, data.length));
        assertEquals(0, DaStage.checksum16(data, 0));
    }
}
