/*
 * Lists six kinds of data a user may enter, PIN through activation code.
 */
package com.syvivia.mobile.android.mtusdk;

public enum DataEntryType
{
    PIN,
    Signature,
    SSN,
    ZIPCODE,
    BirthDate,
    ActivationCode
}
