// Stand-in for the card reader SDK: a card reader as the app sees it (StandInReader is the one this machine has).
package com.syvivia.mobile.android.mtusdk;

public interface IDevice {
    DeviceInfo getDeviceInfo();
    ConnectionInfo getConnectionInfo();
    IDeviceControl getDeviceControl();
    IDeviceConfiguration getDeviceConfiguration();
    ConnectionState getConnectionState();
    boolean subscribeAll(IEventSubscriber subscriber);
    boolean unsubscribeAll(IEventSubscriber subscriber);
    boolean startTransaction(ITransaction transaction);
    boolean cancelTransaction();
    boolean requestPIN(PINRequest request);
    boolean requestPAN(PANRequest panRequest, PINRequest pinRequest);
    boolean requestSignature();
    boolean sendSelection(IData data);
    boolean sendAuthorization(IData data);
    boolean sendNFCCommand(IData command, boolean lastCommand, boolean encrypt);
    boolean sendClassicNFCCommand(IData command, boolean lastCommand, boolean encrypt);
    boolean sendDESFireNFCCommand(IData command, boolean lastCommand, boolean encrypt);
}
