package com.syvivia.mobile.android.mtusdk;

/**
 * NFCRAPDUData class
 */
public class NFCRAPDUData extends NFCData {
    protected byte[] mResponse;

    /**
     * Response
     * @return byte array
     */
    public byte[] Response() {
        return mResponse;
    }

    /**
     * NFCRAPDUData
     */
    public NFCRAPDUData() {
    }
    /**
     * NFCRAPDUData
     * @param response byte array
     * @param data byte array data
     * @param encrypted boolean
     */
    public NFCRAPDUData(byte[] response, byte[] data, boolean encrypted) {
        // Encryption type and KSN keep their defaults of 0 and null with this constructor.
        this.mResponse = response;
        this.mData = data;
        this.mEncrypted = encrypted;
    }
    /**
     * NFCRAPDUData
     * @param response byte array
     * @param data byte array data
     * @param encrypted boolean
     * @param encryptionType byte
     * @param ksn byte array
     */
    public NFCRAPDUData(byte[] response, byte[] data, boolean encrypted, byte encryptionType, byte[] ksn) {
        // Sets the inherited fields directly instead of calling the matching NFCData constructor,
        // so any change there must be mirrored here.
        this.mResponse = response;
        this.mData = data;
        this.mEncrypted = encrypted;
        this.mEncryptionType = encryptionType;
        this.mKSN = ksn;
    }
}
