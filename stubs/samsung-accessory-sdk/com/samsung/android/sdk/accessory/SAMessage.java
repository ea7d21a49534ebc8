// STAND-IN for the Samsung Accessory SDK, which no registry serves: messages between the phone and a watch a run plays.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sending records the message on an in-range peer and calls onSent; otherwise it calls onError as
 * unreachable.
 */
public abstract class SAMessage {
    public static final int ERROR_PEER_AGENT_UNREACHABLE = 1793;

    static final List<SAMessage> live = new ArrayList<>();
    private int nextId = 1;

    protected SAMessage(SAAgent agent) {
        live.add(this);
    }

    public int send(SAPeerAgent peerAgent, byte[] message) throws IOException {
        int id = nextId++;
        if (SAAgent.peersInRange.contains(peerAgent)) {
            peerAgent.received.add(new String(message, StandardCharsets.UTF_8));
            onSent(peerAgent, id);
        } else {
            onError(peerAgent, id, ERROR_PEER_AGENT_UNREACHABLE);
        }
        return id;
    }

    protected abstract void onSent(SAPeerAgent peerAgent, int id);

    protected abstract void onError(SAPeerAgent peerAgent, int id, int errorCode);

    protected abstract void onReceive(SAPeerAgent peerAgent, byte[] message);
}
