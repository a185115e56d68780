package com.syvivia.mobile.android.mtusdk;

/**
 * NFCData class
 */
public class NFCData {
    protected byte[] mData;
    protected boolean mEncrypted;
    protected byte mEncryptionType;
    /**
     * Left null by the constructors that take no KSN, and the encryption type stays 0.
     */
    protected byte[] mKSN;

    /**
     * Data
     * @return byte array
     */
    public byte[] Data() {
        return mData;
    }

    /**
     * Encrypted
     * @return boolean
     */
    public boolean Encrypted() {
        return mEncrypted;
    }

    /**
     * EncryptionType
     * @return byte
     */
    public byte EncryptionType() {
        return mEncryptionType;
    }

    /**
     * KSN
     * @return byte array
     */
    public byte[] KSN() {
        return mKSN;
    }

    /**
     * NFCData
     */
    public NFCData() {
    }
    /**
     * NFCData
     * @param data byte array data
     * @param encrypted boolean
     */
    public NFCData(byte[] data, boolean encrypted) {
        this.mData = data;
        // Encryption type and KSN are not set here, so they keep their defaults of 0 and null.
        this.mEncrypted = encrypted;
    }
    /**
     * NFCData
     * @param data byte array data
     * @param encrypted boolean
     * @param encryptionType byte
     * @param ksn byte array
     */
    public NFCData(byte[] data, boolean encrypted, byte encryptionType, byte[] ksn) {
        this.mData = data;
        this.mEncrypted = encrypted;
        this.mEncryptionType = encryptionType;
        this.mKSN = ksn;
    }
}
