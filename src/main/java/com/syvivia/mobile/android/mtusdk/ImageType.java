package com.syvivia.mobile.android.mtusdk;

/**
 * ImageType enum
 */
public enum ImageType {
    /**
     * Bitmap type is BMP
     */
    BITMAP,
}
