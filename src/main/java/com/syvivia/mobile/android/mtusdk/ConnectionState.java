package com.syvivia.mobile.android.mtusdk;

/**
 * Error is listed apart from Disconnected, so a failed connect can be told from a plain
 * disconnect.
 */
public enum ConnectionState
{
	Unknown,      // the connection state is unknown

	Disconnected, // the device is not connected

	Connecting,   // a connection to the device is being established
	Error,        // an error occurred while the device was connecting

	Connected,    // the device is connected

	Disconnecting // the device is disconnecting
}
