/*
 * Base for per-command handlers: subclasses choose a name and command type, send wraps a message
 * and optional data into a PendingRequest tagged with the name and hands it to CommandSender, and
 * accepts decides which incoming messages this controller takes.
 */
package com.mediatek.wearable;

import java.util.Collections;
import java.util.Set;

/**
 * A sender and receiver of one command type on the link. Every controller registers itself with
 * WearableManager when it is created: it then receives the frames of its command type, or, once it
 * has set receiver tags, only the messages that lead with one of them; and every connection state
 * change.
 */
public class Controller {
    private final String name;
    private final int cmdType;
    private Set<String> receiverTags = Collections.emptySet();

    protected Controller(String name, int cmdType) {
        this.name = name;
        this.cmdType = cmdType;
        // Registration runs in the base constructor, before a subclass constructor body, so a
        // subclass's own fields may still be unset when it is registered.
        WearableManager.getInstance().addController(this);
    }

    public void send(String msg, byte[] data, boolean runInHandler, boolean isTimeout, int direction) {
        PendingRequest request = new PendingRequest(name, runInHandler, isTimeout);
        // The encoded command comes first and any data follows it in the same request.
        request.addData(LoadJniFunction.getInstance().encodeCommand(cmdType, msg));
        if (data != null) {
            request.addData(data);
        }
        CommandSender.getInstance().send(request);
    }

    protected void onReceive(byte[] data) {
    }

    protected void onConnectionStateChange(int state) {
    }

    /**
     * Setting an empty set switches back to matching by command type.
     */
    public void setReceiverTags(Set<String> tags) {
        receiverTags = tags;
    }

    /**
     * With receiver tags, a message is taken when it leads with one of them; without, when its
     * command type is this controller's.
     */
    boolean accepts(int type, byte[] message) {
        // With tags {"a", "b"}, a message starting with "b" is taken whatever its type; the
        // default empty set falls back to the type.
        if (receiverTags.isEmpty()) {
            return type == cmdType;
        }
        for (String tag : receiverTags) {
            if (WearableManager.startsWith(message, tag)) {
                return true;
            }
        }
        return false;
    }
}
