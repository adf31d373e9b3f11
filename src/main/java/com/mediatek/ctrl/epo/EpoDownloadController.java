package com.mediatek.ctrl.epo;

import android.util.Log;

import com.mediatek.wearable.Controller;

import java.util.HashSet;
import java.util.Set;

/**
 * EPO download controller. Will handle EPO downloading upon request from remote
 * device; each received command is handled on its own thread.
 *
 * getInstance() will give us a singleton instance of EpoDownloadController.
 *
 */
public class EpoDownloadController extends Controller {
    private final static String    TAG = "EpoDownloadController";
    final static String    EPO_UPDATE_TAG = "epo_update";
    /**
     * Has the same value as EPO_UPDATE_TAG.
     */
    private final static String    EPO_RECEIVER_TAG = "epo_update";

    final static int        STATE_IDLE = 1;
    final static int        STATE_DOWNLOADING = 4;
    /** Where EpoUpdateTask downloads the EPO files from; the file name is appended. */
    static volatile String     serverUrl = "";
    private static EpoDownloadController instance = null;
    String[]                    commandArgs;

    /**
     * Get a singleton instance.
     *
     * @return {@link EpoDownloadController} instance.
     */
    public static EpoDownloadController getInstance() {
        // Created lazily on the first call; every later call returns that same object.
        if (instance != null) {
            return instance;
        }
        instance = new EpoDownloadController();
        return instance;
    }

    /**
     * Sets the EPO server's address, such as "http://host:port/epo/".
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    private EpoDownloadController() {
        super(TAG, 9);
        Set<String> tag = new HashSet<String>();
        tag.add(EPO_RECEIVER_TAG);
        // epo_update is the only receiver tag this controller registers.
        setReceiverTags(tag);
    }

    boolean                        busy = false;

    @Override
    protected void onConnectionStateChange(int state) {
        super.onConnectionStateChange(state);
    }

    /**
     * Pack the command as the fields in order, each followed by a space.
     *
     * @param commandType command type.
     * @param customerCode customer code.
     * @param brandCode brand code.
     * @param productCode product code.
     * @param operatorId operator id.
     * @return packed command string.
     */
    final String formatCommand(final String commandType, final String customerCode,
        final String brandCode, final int productCode, final int operatorId) {
        StringBuilder builder = new StringBuilder();
        builder.append(commandType);
        builder.append(" ");
        builder.append(customerCode);
        builder.append(" ");
        builder.append(brandCode);
        builder.append(" ");
        builder.append(Integer.toString(productCode));
        builder.append(" ");
        builder.append(Integer.toString(operatorId));
        builder.append(" ");
        // Every field, including the last, is followed by a space: ("A", "c", "b", 3, 7) gives "A
        // c b 3 7 ".
        return builder.toString();
    }

    @Override
    protected void onReceive(final byte[] data) {
        super.onReceive(data);
        // Handle EPO update received from remote.
        String dataString = new String(data);
        // String.split drops trailing empty strings, so a trailing space adds no element: "A c b 3
        // 7 " gives five args.
        commandArgs = dataString.split(" ");
        Log.i(TAG, "onReceive, command = " + dataString);
        // Each command runs on its own new thread, so onReceive returns without waiting for the
        // update to finish.
        EpoUpdateTask task = new EpoUpdateTask(this);
        Thread eputhread = new Thread(task);
        eputhread.start();
    }
}
