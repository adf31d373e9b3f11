/*
 * Records each camera call by name and serves the client through a plain Binder whose transactions
 * are passed to the stub. The preview thread keeps sending only while the preview field still
 * holds that same thread: releaseCamera, onDestroy or a failing callback clear it, and the loop
 * ends after its current sleep.
 */
package com.mediatek.stubs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.mediatek.camera.addition.remotecamera.service.ICameraClientCallback;
import com.mediatek.camera.addition.remotecamera.service.IMtkCameraService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the camera service of the phone's gallery app. Its binder has no local interface,
 * so the client reaches it through the AIDL proxy as from another process. It records the calls it
 * gets, sends preview frames at the frame rate it was given while the camera is open, a picture on
 * capture (frame and picture bytes made from a counter and a size), and cameraServerApExit when it
 * goes away.
 */
public class CameraServiceStandIn extends Service {
    public final List<String> calls = new CopyOnWriteArrayList<String>();
    public final List<byte[]> previewFrames = new CopyOnWriteArrayList<byte[]>();
    public volatile byte[] picture;
    private volatile ICameraClientCallback callback;
    private volatile int frameRate = 1;
    private volatile Thread preview;
    private int counter;

    private final IMtkCameraService.Stub camera = new IMtkCameraService.Stub() {
        @Override
        public void registerCallback(ICameraClientCallback cb) {
            calls.add("registerCallback");
            callback = cb;
        }

        @Override
        public void unregisterCallback(ICameraClientCallback cb) {
            calls.add("unregisterCallback");
            callback = null;
        }

        @Override
        public void openCamera() {
            calls.add("openCamera");
            preview = new Thread("CameraPreview") {
                @Override
                public void run() {
                    sendPreview(this);
                }
            };
            preview.start();
        }

        @Override
        public void releaseCamera() {
            calls.add("releaseCamera");
            preview = null;
        }

        @Override
        public void setFrameRate(int fps) {
            calls.add("setFrameRate " + fps);
            frameRate = fps;
        }

        @Override
        public String getSupportedFeatureList() {
            return "picture-size=64x48;supported-features=Capture,Preview";
        }

        @Override
        public void capture() throws RemoteException {
            calls.add("capture");
            picture = makeBytes(2000 + next());
            ICameraClientCallback cb = callback;
            if (cb != null) {
                cb.onPictureTaken(picture);
            }
        }
    };

    private final Binder remote = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            return camera.transact(code, data, reply, flags);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return remote;
    }

    /** The gallery app goes away. */
    @Override
    public void onDestroy() {
        preview = null;
        ICameraClientCallback cb = callback;
        if (cb != null) {
            try {
                cb.cameraServerApExit();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
        super.onDestroy();
    }

    private synchronized int next() {
        return ++counter;
    }

    private byte[] makeBytes(int size) {
        byte[] bytes = new byte[size];
        int seed = next();
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (seed * 31 + i);
        }
        return bytes;
    }

    private void sendPreview(Thread self) {
        try {
            while (preview == self) {
                ICameraClientCallback cb = callback;
                if (cb != null) {
                    byte[] frame = makeBytes(300 + next() % 7);
                    previewFrames.add(frame);
                    cb.onPreviewFrame(frame);
                }
                Thread.sleep(1000 / frameRate);
            }
        } catch (RemoteException | InterruptedException e) {
            preview = null;
        }
    }
}
