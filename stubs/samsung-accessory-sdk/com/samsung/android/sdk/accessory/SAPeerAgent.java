// STAND-IN for the Samsung Accessory SDK, which no registry serves: a watch that a run plays.
package com.samsung.android.sdk.accessory;

import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {
    private final String peerId;
    // What the phone sent to this watch, in order.
    public final List<String> received = new ArrayList<>();

    public SAPeerAgent(String peerId) {
        this.peerId = peerId;
    }

    public String getPeerId() {
        return peerId;
    }

    // The watch sends a message to the phone: every live SAMessage gets it in onReceive.
    public void sendToPhone(byte[] message) {
        for (SAMessage m : new ArrayList<>(SAMessage.live)) {
            m.onReceive(this, message);
        }
    }
}
