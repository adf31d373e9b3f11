/*
 * Robolectric tests of MtkCameraAPService between a watch (WatchStandIn over the link) and the
 * camera app's bound service (CameraServiceStandIn). bind connects the watch first, then registers
 * the listener, then makes a bind to the camera service's intent return CameraServiceStandIn's
 * binder, and only then binds MtkCameraAPService. Each test reads the frames the watch got by
 * command type: type 7 carries camera commands and type 8 carries preview frames. They also read
 * camera.calls and the integers the listener receives.
 */
package com.mediatek.camera.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import com.mediatek.stubs.CameraServiceStandIn;
import com.mediatek.stubs.WatchStandIn;
import com.mediatek.wearable.WearableManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteCameraTest {
    WatchStandIn watch;
    CameraServiceStandIn camera;
    ServiceController<MtkCameraAPService> service;
    /**
     * The listener fills this from other threads, so tests poll it with a timeout instead of
     * reading it at once.
     */
    final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();

    @Before
    public void bind() throws Exception {
        watch = WatchStandIn.connect("", "W");
        RemoteCameraController.setListener(events::add);
        camera = Robolectric.buildService(CameraServiceStandIn.class).create().get();
        // Any later bind with an intent equal to this one gets CameraServiceStandIn's binder, so
        // it must be registered before the service below is bound.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mediatek.camera.service.IMtkCameraService").setPackage("com.android.gallery3d"),
                new ComponentName("com.android.gallery3d", "com.mediatek.camera.service.MtkCameraService"),
                camera.onBind(null));
        service = Robolectric.buildService(MtkCameraAPService.class).create().bind();
    }

    @After
    public void disconnect() {
        camera.onDestroy();
        // Closing the link ends each test, so the next test's connect starts with no old link.
        WearableManager.getInstance().disconnect();
    }

    /** Takes the frames sent until "1 0 ", the camera's start. */
    private void connectCamera() throws Exception {
        assertEquals("1 0 ", nextOfType(7).text());
    }

    private WatchStandIn.Frame nextOfType(int type) throws Exception {
        // Frames of other types are skipped. A null from next, after 5 seconds with no frame, ends
        // the search and fails the test.
        for (WatchStandIn.Frame frame = watch.next(5000); frame != null; frame = watch.next(5000)) {
            if (frame.type == type) {
                return frame;
            }
        }
        fail("no frame of type " + type);
        return null;
    }

    @Test
    public void bindOpensTheCameraAndTellsTheWatch() throws Exception {
        connectCamera();
        // The calls must come in this order: the callback is registered before the camera opens.
        assertEquals(Arrays.asList("registerCallback", "openCamera", "setFrameRate 3"), camera.calls);
    }

    @Test
    public void previewFramesReachTheWatchUnchanged() throws Exception {
        connectCamera();
        WatchStandIn.Frame frame = nextOfType(8);
        // The header is the data length and a space, so a 1000-byte preview frame starts with
        // "1000 " followed by the bytes exactly as the camera sent them.
        byte[] sent = camera.previewFrames.get(camera.previewFrames.size() - 1);
        String header = sent.length + " ";
        assertEquals(header, new String(frame.message, 0, header.length()));
        assertArrayEquals(sent, Arrays.copyOfRange(frame.message, header.length(), frame.message.length));
    }

    @Test
    public void takePictureSendsThePictureAndFrameRateReachesTheCamera() throws Exception {
        connectCamera();
        assertTrue(service.get().takePicture());
        WatchStandIn.Frame frame = nextOfType(7);
        // The picture goes on type 7 as "2 1 ", its length and a space, followed by its bytes.
        String header = "2 1 " + camera.picture.length + " ";
        assertEquals(header, new String(frame.message, 0, header.length()));
        assertArrayEquals(camera.picture, Arrays.copyOfRange(frame.message, header.length(), frame.message.length));
        assertTrue(service.get().setPreviewFrameRate(5));
        assertTrue(camera.calls.contains("setFrameRate 5"));
    }

    @Test
    public void watchCommandsReachTheApp() throws Exception {
        // No connectCamera is needed here: a "2 " message from the watch on type 7 reaches the
        // listener as 2.
        watch.send(7, "2 ");
        assertEquals(Integer.valueOf(2), events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void unbindReleasesTheCameraAndTellsTheWatch() throws Exception {
        connectCamera();
        service.unbind();
        assertTrue(camera.calls.containsAll(Arrays.asList("unregisterCallback", "releaseCamera")));
        // Unbinding releases the camera, sends "3 0 " to the watch and gives the listener 5.
        assertEquals("3 0 ", nextOfType(7).text());
        assertEquals(Integer.valueOf(5), events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void cameraAppExitAndLinkLossReachTheApp() throws Exception {
        connectCamera();
        // The camera service going away gives the listener 5, and losing the link after that gives
        // 3.
        camera.onDestroy();
        assertEquals(Integer.valueOf(5), events.poll(5, TimeUnit.SECONDS));
        watch.close();
        assertEquals(Integer.valueOf(3), events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void cameraAppIsFoundOnlyWithItsService() {
        Application app = RuntimeEnvironment.getApplication();
        // A second installPackage replaces the package, so the check turns true only once a
        // service with the camera service's class name is listed.
        assertFalse(MtkCameraAPService.isCanLaunchMtkCameraAp(app));
        PackageInfo gallery = new PackageInfo();
        gallery.packageName = "com.android.gallery3d";
        ServiceInfo other = new ServiceInfo();
        other.name = "com.android.gallery3d.Other";
        other.packageName = gallery.packageName;
        gallery.services = new ServiceInfo[] {other};
        shadowOf(app.getPackageManager()).installPackage(gallery);
        assertFalse(MtkCameraAPService.isCanLaunchMtkCameraAp(app));
        ServiceInfo camera = new ServiceInfo();
        camera.name = "com.mediatek.camera.service.MtkCameraService";
        camera.packageName = gallery.packageName;
        gallery.services = new ServiceInfo[] {other, camera};
        shadowOf(app.getPackageManager()).installPackage(gallery);
        assertTrue(MtkCameraAPService.isCanLaunchMtkCameraAp(app));
    }

    @Test
    public void takePictureBeforeTheCameraServiceConnectsFails() {
        // This instance is created but never bound, so it has no camera connection: takePicture
        // returns false and the camera never logs "capture".
        assertFalse(Robolectric.buildService(MtkCameraAPService.class).create().get().takePicture());
        assertFalse(camera.calls.contains("capture"));
    }
}
