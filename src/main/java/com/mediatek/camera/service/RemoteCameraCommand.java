/*
 * Holds up to three integer fields of a command and joins the set ones into one string, in the
 * order position, parameter, data length, each followed by a space.
 */
package com.mediatek.camera.service;

/**
 * Command sent to the remote side as a space-separated string.
 */

class RemoteCameraCommand {
    /**
     * -999 marks a field as unset, and toString leaves out any field still holding it.
     */
    private int position = -999;
    private int parameter = -999;
    private int dataLength = -999;

    public static final int CMD_NONE = 0;
    public static final int CMD_START = 1;
    public static final int CMD_CAPTURE = 2;
    public static final int CMD_EXIT = 3;
    public static final int CMD_PREVIEW = 4;

    public static final int PARAM_NONE = 0;

    public static final int LENGTH_NONE = 0;
    public static final int LENGTH_ONE = 1;

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getParameter() {
        return parameter;
    }

    public void setParameter(int parameter) {
        this.parameter = parameter;
    }

    @Override
    public String toString() {
        // For example, position 2, parameter 1 and data length 5000 give "2 1 5000 ". Position 3
        // with parameter 0 gives "3 0 ". The trailing space stays in the result.
        StringBuilder cmd = new StringBuilder();
        if(position != -999) {
            cmd.append(position + " ");
        }
        if(parameter != -999) {
            cmd.append(parameter + " ");
        }
        if(dataLength != -999) {
            cmd.append(dataLength + " ");
        }
        return cmd.toString();
    }
}
