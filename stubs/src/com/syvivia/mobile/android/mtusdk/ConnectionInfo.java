// Stand-in for the card reader SDK: the kind of reader and how it is linked.
package com.syvivia.mobile.android.mtusdk;

public class ConnectionInfo {
    private final DeviceType mDeviceType;
    private final ConnectionType mConnectionType;

    public ConnectionInfo(DeviceType deviceType, ConnectionType connectionType) {
        mDeviceType = deviceType;
        mConnectionType = connectionType;
    }

    public DeviceType getDeviceType() { return mDeviceType; }

    public ConnectionType getConnectionType() { return mConnectionType; }
}
