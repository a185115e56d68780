// Stand-in for the card reader SDK: a reader's files, images, firmware and keys (the stand-in reader offers none).
package com.syvivia.mobile.android.mtusdk;

public interface IDeviceConfiguration {
    void sendImage(byte imageId, byte[] data, IConfigurationCallback callback);
    boolean setDisplayImage(byte imageId);
    void getFile(byte[] fileId, IConfigurationCallback callback);
    void sendFile(byte[] fileId, byte[] data, IConfigurationCallback callback);
    void updateFirmware(int firmwareType, byte[] data, IConfigurationCallback callback);
    byte[] getChallengeToken(byte[] challenge);
    byte[] getConfigInfo(byte keyId, byte[] data);
    boolean setConfigInfo(byte keyId, byte[] data, IConfigurationCallback callback);
    byte[] getKeyInfo(byte keyId, byte[] data);
    boolean updateKeyInfo(byte keyId, byte[] data, IConfigurationCallback callback);
}
