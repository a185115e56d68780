package com.syvivia.mobile.android.mtusdk;

public enum ConnectionType
{
    USB,              // the device is connected using USB
    BLUETOOTH_LE,     // the device is connected using Bluetooth Low Energy
    BLUETOOTH_LE_EMV, // the device is connected using Bluetooth Low Energy in EMV mode
    BLUETOOTH_LE_EMVT,
    TCP,              // the device is connected using TCP
    TCP_TLS,          // the device is connected using TCP with TLS encryption
    TCP_TLS_TRUST,    // the device is connected using TCP with TLS encryption
    WEBSOCKET,	
    WEBSOCKET_TRUST,	
    SERIAL,           // the device is connected using serial
    AIDL,
    VIRTUAL
}
