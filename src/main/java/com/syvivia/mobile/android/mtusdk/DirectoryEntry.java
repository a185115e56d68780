/*
 * Holds one directory entry as public fields that any code may change; it is built either with
 * neutral defaults or from all ten values at once.
 */
package com.syvivia.mobile.android.mtusdk;

public class DirectoryEntry
{
    public String AID;
    public String Label;
    public byte Priority;
    public byte[] ProprietaryData;

    public byte KernelIdentifier;
    public byte[] IssuerIN;
    public byte[] IssuerINE;
    public byte[] IssuerCountryCodeAlpha2;
    public byte[] IssuerCountryCodeAlpha3;
    public byte[] CardProductDetails;

    /**
     * Text fields start as empty strings, byte fields as zero and array fields as null, so readers
     * must check the arrays for null before use.
     */
    public DirectoryEntry()
    {
        AID = "";
        Label = "";
        Priority = 0;
        ProprietaryData = null;


        KernelIdentifier = 0;
        IssuerIN = null;
        IssuerINE = null;
        IssuerCountryCodeAlpha2 = null;
        IssuerCountryCodeAlpha3 = null;
        CardProductDetails = null;
    }

    /**
     * Stores each argument as given, with no checks; arrays are kept by reference, so later
     * changes made by the caller show through here.
     */
    public DirectoryEntry(
        String aid,
        String label,
        byte priority,
        byte[] proprietaryData,
        byte kernelIdentifier,
        byte[] issuerIN,
        byte[] issuerINE,
        byte[] issuerCountryCodeAlpha2,
        byte[] issuerCountryCodeAlpha3,
        byte[] cardProductDetails
    )
    {
        AID = aid;
        Label = label;
        Priority = priority;
        ProprietaryData = proprietaryData;

        KernelIdentifier = kernelIdentifier;
        IssuerIN = issuerIN;
        IssuerINE = issuerINE;
        IssuerCountryCodeAlpha2 = issuerCountryCodeAlpha2;
        IssuerCountryCodeAlpha3 = issuerCountryCodeAlpha3;
        CardProductDetails = cardProductDetails;
    }
}
