// STAND-IN for the Samsung Accessory SDK, which no registry serves: only what SamsungConsumerService calls.
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.util.ArrayList;
import java.util.List;

public abstract class SAAgent extends Service {
    public static final int PEER_AGENT_FOUND = 0;
    public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1793;

    // Watches in range, as a run places them.
    public static final List<SAPeerAgent> peersInRange = new ArrayList<>();

    protected SAAgent(String name) {
    }

    protected void findPeerAgents() {
        if (peersInRange.isEmpty()) {
            onFindPeerAgentsResponse(null, FINDPEER_DEVICE_NOT_CONNECTED);
        } else {
            onFindPeerAgentsResponse(peersInRange.toArray(new SAPeerAgent[0]), PEER_AGENT_FOUND);
        }
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }

    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
    }
}
