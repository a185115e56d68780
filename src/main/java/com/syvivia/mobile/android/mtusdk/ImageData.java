package com.syvivia.mobile.android.mtusdk;

/**
 * ImageData class
 */

public class ImageData {
    private ImageType mType;
    private byte[] mData;
    private byte[] mBackgroundColor;

    /**
     * Image Type
     * @return ImageType
     */
    public ImageType Type() {
        return mType;
    }

    /**
     * mData
     * @return byte array
     */
    public byte[] Data() {
        return mData;
    }

    /**
     * BackgroundColor
     * @return byte array
     */
    public byte[] BackgroundColor() { return mBackgroundColor; }

    /**
     * ImageData
     * @param type ImageType
     * @param data byte array
     */
    public ImageData(ImageType type, byte[] data)
    {
        mType = type;
        mData = data;
        // Defaults to white as three bytes, 0xFF each.
        mBackgroundColor = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF}; //White
    }

    /**
     * ImageData
     * @param type ImageType
     * @param data byte array
     * @param bgColor byte array
     */
    public ImageData(ImageType type, byte[] data, byte[] bgColor)
    {
        mType = type;
        mData = data;
        // Stored as given with no length check, so callers must supply the three-byte form used by
        // the default.
        mBackgroundColor = bgColor;
    }
}
