// Stand-in for the card reader SDK: link state of the BLE transport.
package com.syvivia.mobile.android.mtusdk.mmx;

public enum MMXConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting
}
