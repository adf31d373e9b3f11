/*
 * Runs one EPO request from the watch. It reads the request's fields, then claims the controller's
 * busy flag under the controller's lock, so only one download runs per controller at a time. It
 * fetches the named file from the controller's server URL and answers the watch in a fixed order.
 * The busy flag is shared with every other task of the same controller and is cleared in every
 * outcome once the connection closes.
 */
package com.mediatek.ctrl.epo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Answers one EPO request of the watch: downloads the EPO file it names and sends it to the watch.
 *
 * The watch asks with "epo_update customerCode brandCode productCode operatorId fileName ".
 * Every answer leads with "epo_update " and then formatCommand(kind, customerCode, brandCode,
 * productCode, operatorId), the request's own codes; the kind says what follows:
 * "state" and the state (4 downloading, 1 idle); "data" and the file's length, then its bytes;
 * "fail" and the HTTP status (0 when the server can't be reached). All end with a space.
 * A request while another is busy is answered with state 4 and starts nothing; else the watch gets
 * state 4, then data or fail, then state 1.
 */
class EpoUpdateTask implements Runnable {
    private static final String TAG = "EpoUpdateTask";
    private final EpoDownloadController controller;
    /**
     * Request fields by position, as run reads them: 1 customer code, 2 brand code, 3 product
     * code, 4 operator id, 5 file name.
     */
    private final String[] args;

    EpoUpdateTask(EpoDownloadController controller) {
        this.controller = controller;
        this.args = controller.commandArgs;
    }

    @Override
    public void run() {
        String customerCode = args[1];
        String brandCode = args[2];
        // Non-numeric codes throw NumberFormatException here, before any answer is sent or the
        // busy flag is touched.
        int productCode = Integer.parseInt(args[3]);
        int operatorId = Integer.parseInt(args[4]);
        String fileName = args[5];
        String state = command("state", customerCode, brandCode, productCode, operatorId);
        // Check and claim happen under one lock, so two tasks can't both see busy false; the loser
        // answers with state 4 and leaves the flag alone.
        synchronized (controller) {
            if (controller.busy) {
                send(state + EpoDownloadController.STATE_DOWNLOADING + " ", null);
                return;
            }
            controller.busy = true;
        }
        send(state + EpoDownloadController.STATE_DOWNLOADING + " ", null);
        HttpURLConnection connection = null;
        // Stays 0 when the connection fails before any response code arrives.
        int status = 0;
        try {
            connection = (HttpURLConnection) new URL(EpoDownloadController.serverUrl + fileName)
                    .openConnection();
            status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                byte[] epo = readAll(connection.getInputStream());
                send(command("data", customerCode, brandCode, productCode, operatorId)
                        + epo.length + " ", epo);
            }
        } catch (IOException e) {
            Log.w(TAG, "download of " + fileName + " failed: " + e);
            // A failure while reading a 200 body also lands here, so the watch gets fail 0 and no
            // data.
            status = 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared before the fail and idle messages go out, so a new request may start while
            // those are still being sent.
            controller.busy = false;
        }
        // Example: a file answered with 404 sends fail with 404, then idle; a 200 has already sent
        // data and skips this.
        if (status != HttpURLConnection.HTTP_OK) {
            send(command("fail", customerCode, brandCode, productCode, operatorId) + status + " ", null);
        }
        send(state + EpoDownloadController.STATE_IDLE + " ", null);
    }

    private String command(String kind, String customerCode, String brandCode, int productCode,
            int operatorId) {
        return EpoDownloadController.EPO_UPDATE_TAG + " "
                + controller.formatCommand(kind, customerCode, brandCode, productCode, operatorId);
    }

    private void send(String message, byte[] data) {
        controller.send(message, data, false, false, 0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream (-1), so the whole file is in memory before it is sent.
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
