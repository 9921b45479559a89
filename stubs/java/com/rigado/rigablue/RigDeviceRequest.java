// Stand-in for rigablue's (com.rigado.rigablue) RigDeviceRequest; rigablue is not served by any
// reachable registry. What to discover: devices advertising any of the service UUIDs, for at most
// timeoutMs milliseconds (0 or less: until stopped), and who to tell.
package com.rigado.rigablue;

public class RigDeviceRequest {

    final String[] uuids;
    final int timeoutMs;
    IRigLeDiscoveryManagerObserver observer;

    public RigDeviceRequest(String[] uuids, int timeoutMs) {
        this.uuids = uuids == null ? new String[0] : uuids.clone();
        this.timeoutMs = timeoutMs;
    }

    public void setObserver(IRigLeDiscoveryManagerObserver observer) {
        this.observer = observer;
    }
}
