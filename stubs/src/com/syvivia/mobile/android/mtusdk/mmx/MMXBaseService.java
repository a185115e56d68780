// Stand-in for the card reader SDK: base of a transport to a physical reader (MMXBLEService). Not used with the stand-in
// reader, so state changes, bonding failures and send progress are only kept or dropped here.
package com.syvivia.mobile.android.mtusdk.mmx;

import android.content.Context;

public abstract class MMXBaseService {
    protected Context mContext;
    protected IMMXServiceAdapter mServiceAdapter;
    protected String mAddress;
    protected MMXConnectionState mConnectionState = MMXConnectionState.Disconnected;

    public abstract void initialize(Context context, IMMXServiceAdapter serviceAdapter);

    public abstract void connect();

    public abstract void disconnect();

    public abstract void sendData(byte[] data);

    protected void setConnectionState(MMXConnectionState state) {
        mConnectionState = state;
    }

    protected void raiseOnBondingFailure() { }

    protected void raiseOnDataProgress(int progress) { }
}
