package com.syvivia.mobile.android.mtusdk;

/**
 * Holds a certificate's format, raw bytes and password together; every field is set once in the
 * constructor and there are no setters.
 */
public class CertificateInfo
{
    protected String mFormat;
    protected byte[] mData;
    protected String mPassword;

    /**
     * Class Constructor specifying the properties for certification information.
     * @param format String Object that contains the key format for certificate.
     * @param data byte[] representation of the key for certificate.
     * @param password String Object that contains the key password for certificate.
     */
    public CertificateInfo(String format, byte[] data, String password)
    {
        this.mFormat = format;
        // The array reference is stored as given, so later changes by the caller show through
        // getData.
        this.mData = data;
        this.mPassword = password;
    }

    /**
    * Gets the key format for certificate.
    * @return String Object that contains the key format for certificate.
    */
    public String getFormat()
    {
        return this.mFormat;
    }

    /**
     * Gets the byte[] representation of the key for certificate.
     * @return byte[] representation of the key for certificate.
     */
    public byte[] getData()
    {
        return this.mData;
    }

    /**
     * Gets the password for the key in certificate.
     * @return String Object that contains the password for the key in certificate.
     */
    public String getPassword()
    {
        return this.mPassword;
    }
}
