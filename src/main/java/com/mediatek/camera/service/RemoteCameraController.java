/*
 * A single shared controller turns camera events into RemoteCameraCommand strings and sends them
 * through the Controller base class. It also turns received messages into integer actions for one
 * RemoteCameraEventListener. RemoteCameraListener calls the outgoing start, exit, crash and
 * picture methods. Incoming messages and a disconnect reach whatever listener setListener last
 * stored. Both the instance and the listener are static, so they outlive any one service binding.
 */
package com.mediatek.camera.service;

import android.util.Log;

import com.mediatek.wearable.Controller;
import com.mediatek.wearable.WearableManager;

/**
 * Controller that sends remote camera commands and forwards received ones to the listener.
 */
public class RemoteCameraController extends Controller {
    private static final String TAG = "AppManager/Camera/Controller";
    private static final String CONTROLLER_NAME = "RemoteCameraController";

    private static RemoteCameraController instance;

    /**
     * Static, so it is shared by every caller; while it is null, events for the listener are
     * dropped.
     */
    private static RemoteCameraEventListener listener;

    private RemoteCameraController() {
        super(CONTROLLER_NAME, 7);
    }

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static RemoteCameraController getInstance() {
        if (instance == null) {
            instance = new RemoteCameraController();
            return instance;
        }
        return instance;
    }

    @Override
    protected void onConnectionStateChange(int newState) {
        super.onConnectionStateChange(newState);

        // Only a disconnect is handled here, and it reaches the listener as ACTION_EXIT_ACTIVITY.
        if(newState == WearableManager.STATE_DISCONNECTED) {
            if(listener != null) {
                listener.notifyRemoteCameraEvent(RemoteCameraEventListener.ACTION_EXIT_ACTIVITY);
            }
        }
    }

    public void sendOnStart(boolean isCameraOpen) {
        // An open camera sends "1 0 ". Otherwise position -1 produces "-1 0 ".
        if (isCameraOpen) {
            RemoteCameraCommand command = new RemoteCameraCommand();
            command.setPosition(RemoteCameraCommand.CMD_START);
            command.setParameter(RemoteCameraCommand.PARAM_NONE);
            send(command.toString(), null, false,false,0);
        } else {
            RemoteCameraCommand command = new RemoteCameraCommand();
            command.setPosition(-1);
            command.setParameter(RemoteCameraCommand.PARAM_NONE);
            send(command.toString(), null, false,false,0);
        }
    }

    /**
     * Sends "3 0 " to the other side, then tells the local listener ACTION_EXIT_FROM_SP, so both
     * sides learn of the exit.
     */
    public void sendOnDestory() {
        RemoteCameraCommand command = new RemoteCameraCommand();
        command.setPosition(RemoteCameraCommand.CMD_EXIT);
        command.setParameter(RemoteCameraCommand.PARAM_NONE);
        send(command.toString(), null, false,false,0);

        if(listener != null) {
            listener.notifyRemoteCameraEvent(RemoteCameraEventListener.ACTION_EXIT_FROM_SP);
        }
    }

    /**
     * The header carries the byte count, e.g. "2 1 20480 " for 20480 bytes, and the bytes go as
     * the data. A null array throws before anything is sent.
     */
    public void sendPicture(byte[] bytes) {
        RemoteCameraCommand command = new RemoteCameraCommand();
        command.setPosition(RemoteCameraCommand.CMD_CAPTURE);
        command.setParameter(1);
        command.setDataLength(bytes.length);
        send(command.toString(), bytes, false,false,0);
    }

    /**
     * Nothing is sent to the other side; only the local listener hears ACTION_EXIT_FROM_SP.
     */
    public void sendOnApCrashed() {
        if (listener != null) {
            listener.notifyRemoteCameraEvent(RemoteCameraEventListener.ACTION_EXIT_FROM_SP);
        }
    }

    @Override
    public void send(String msg, byte[] data, boolean runInHandler,boolean isTimeout, int direction) {
        // Any exception from the base send is printed and swallowed, so callers get no sign of
        // failure.
        try{
            super.send(msg, data, runInHandler,isTimeout,direction);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onReceive(byte[] msg) {
        super.onReceive(msg);
        // The bytes are decoded with the platform default charset.
        String msgStr = new String(msg);
        Log.i(TAG, "onReceive, command = " + msgStr);
        // The first space-separated token is the event code
        String[] args = msgStr.split(" ");
        int action;
        try {
            // "2 " yields action 2, the value of ACTION_TAKE_PICTURE. An empty or non-numeric
            // first token fails to parse, which logs a warning and returns without notifying.
            action = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            Log.w(TAG, "onReceive, unrecognized command = " + msgStr);
            return;
        }
        // Any parsed integer is passed on as is, including values outside the ACTION_ constants.
        if(listener != null) {
            listener.notifyRemoteCameraEvent(action);
        }
    }

    /**
     * Replaces the one shared listener; null stops all notifications.
     */
    public static void setListener(RemoteCameraEventListener listener) {
        RemoteCameraController.listener = listener;
    }

    public static RemoteCameraEventListener getListener() {
        return listener;
    }
}
