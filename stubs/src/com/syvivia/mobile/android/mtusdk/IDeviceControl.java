// Stand-in for the card reader SDK: the link and the display/sound side of a reader.
package com.syvivia.mobile.android.mtusdk;

public interface IDeviceControl {
    boolean open();
    boolean close();
    boolean send(IData data);
    boolean deviceReset();
    boolean showBarCode(BarCodeRequest request, byte timeout, byte[] extraData);
    boolean startBarCodeReader(byte timeout, byte barCodeType);
    boolean showImage(byte imageId);
    boolean showImage(ImageData image, byte timeout);
    boolean displayMessage(byte messageId, byte timeout);
}
