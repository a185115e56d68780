/*
 * Builds an input request whose choices come from a TLV-encoded directory. init reads a type byte
 * and a timeout byte, then getEnhancedSelectionList parses the remaining bytes and turns each
 * entry tagged 61 inside the BF0C template into a DirectoryEntry. The resulting list is stored in
 * mEnhancedSelectionList, read through EnhancedSelectionList and replaceable through
 * setEnhancedSelectionList. A non-empty list also sets mTitle, so callers should read the title
 * only after init has run.
 */
package com.syvivia.mobile.android.mtusdk;

import com.syvivia.mobile.android.mtusdk.common.TLVObject;
import com.syvivia.mobile.android.mtusdk.common.TLVParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * EnhancedInputRequest class
 */
public class EnhancedInputRequest extends InputRequest {
    /**
     * EnhancedSelectionList
     */
    protected List<DirectoryEntry> mEnhancedSelectionList;

    /**
     * EnhancedInputRequest
     */
    public EnhancedInputRequest() { }

    /**
     * .ctor
     * @param inData byte array data
     */
    public EnhancedInputRequest(byte[] inData) {
        // Input that is null or shorter than three bytes leaves every field at its default, so
        // mEnhancedSelectionList stays null.
        init(inData);
    }

    /**
     * EnhancedSelectionList
     * @return EnhancedSelectionList
     */
    public List<DirectoryEntry> EnhancedSelectionList() {
        // Null when the object came from the no-argument constructor, or from too-short input with
        // no setter call after it; otherwise the list from the last init or setter call.
        return mEnhancedSelectionList;
    }

    /**
     * setEnhancedSelectionList
     * @param selectionList List<DirectoryEntry> value
     */
    public void setEnhancedSelectionList(List<DirectoryEntry> selectionList) {
        // Stores the given reference as is, so later changes to that list show through
        // EnhancedSelectionList.
        mEnhancedSelectionList = selectionList;
    }

    /**
     * init
     * @param inData byte array data
     */
    @Override
    public void init(byte[] inData) {
        // InputRequest data = {<Type: 1>, <Timeout: 1>, <List of DirectoryEntry>}
        if (inData != null && inData.length > 2) {
            mType = inData[0];
            mTimeout = inData[1];
            // The parsed list replaces mEnhancedSelectionList, and a list with entries sets the
            // title.
            mEnhancedSelectionList = getEnhancedSelectionList(inData, 2);
            // getEnhancedSelectionList never returns null, so size() is safe here; an empty result
            // keeps whatever title was already set.
            if (mEnhancedSelectionList.size() > 0)
                mTitle = "Enhanced Application Selections";
        }
    }

    /**
     * getEnhancedSelectionList
     * @param inData byte array
     * @param offset int offset
     * @return List<DirectoryEntry>
     */
    protected List<DirectoryEntry> getEnhancedSelectionList(byte[] inData, int offset) {
        // The list is created up front so every path, including unparseable input, returns an
        // empty list rather than null.
        List<DirectoryEntry> selectionList = new ArrayList<>();
        // Parsing starts at offset, after the bytes that come before the TLV list.
        if (inData != null && inData.length >= offset) {
            // When offset equals the array length the copied slice is empty, which the length
            // check still lets through.
            List<TLVObject> tlvs = TLVParser.parseTLVByteArray(Arrays.copyOfRange(inData, offset, inData.length));
            if (tlvs != null) {
                // Entries are read only from the template tagged BF0C; without it, no entry is
                // built.
                TLVObject tlvEnhancedStructure = TLVParser.findFromListByTagHexString(tlvs, "BF0C");
                if (null != tlvEnhancedStructure) {
                    List<TLVObject> listData = tlvEnhancedStructure.getValueTLVObjectList();
                    for (int i = 0; i < listData.size(); i++) {
                        TLVObject selectionItem = listData.get(i);
                        // Tags are matched as hex strings ignoring case; children of the template
                        // with any other tag are skipped.
                        if (selectionItem.getTagHexString().equalsIgnoreCase("61")) {
                            // This would be the beginning of each Directory Entry to create
                            DirectoryEntry de = new DirectoryEntry();
                            // Each child tag is looked up on its own, and a missing one leaves the
                            // matching DirectoryEntry field at its default.
                            TLVObject tlvAID = selectionItem.findChildByTagHexString("4F");
                            if (tlvAID != null) {
                                // The value bytes are turned into text with the platform default
                                // charset.
                                de.AID = new String(tlvAID.getValueByteArray());
                            }
                            TLVObject tlvLabel = selectionItem.findChildByTagHexString("50");
                            if (tlvLabel != null) {
                                de.Label = new String(tlvLabel.getValueByteArray());
                            }
                            TLVObject tlvPriority = selectionItem.findChildByTagHexString("87");
                            if (tlvPriority != null) {
                                byte[] priority = tlvPriority.getValueByteArray();
                                if (priority != null && priority.length > 0) {
                                    // Only the first value byte is kept: a priority value of
                                    // {0x01, 0x02} gives Priority 1.
                                    de.Priority = priority[0];
                                }
                            }
                            TLVObject tlvProprietary = selectionItem.findChildByTagHexString("9F0A");
                            if (tlvProprietary != null) {
                                de.ProprietaryData = tlvProprietary.getValueByteArray();
                            }
                            TLVObject tlvKernelID = selectionItem.findChildByTagHexString("9F2A");
                            if (tlvKernelID != null) {
                                byte[] kernelid = tlvKernelID.getValueByteArray();
                                if (kernelid != null && kernelid.length > 0) {
                                    // As with priority, only the first byte is kept, and an empty
                                    // value leaves KernelIdentifier unset.
                                    de.KernelIdentifier = kernelid[0];
                                }
                            }
                            TLVObject issuerIN = selectionItem.findChildByTagHexString("42");
                            if (issuerIN != null) {
                                de.IssuerIN = issuerIN.getValueByteArray();
                            }
                            TLVObject issuerINE = selectionItem.findChildByTagHexString("9F0C");
                            if (issuerINE != null) {
                                de.IssuerINE = issuerINE.getValueByteArray();
                            }
                            TLVObject issuerCountryCodeAlpha2 = selectionItem.findChildByTagHexString("5F55");
                            if (issuerCountryCodeAlpha2 != null) {
                                de.IssuerCountryCodeAlpha2 = issuerCountryCodeAlpha2.getValueByteArray();
                            }
                            TLVObject issuerCountryCodeAlpha3 = selectionItem.findChildByTagHexString("5F56");
                            if (issuerCountryCodeAlpha3 != null) {
                                de.IssuerCountryCodeAlpha3 = issuerCountryCodeAlpha3.getValueByteArray();
                            }
                            TLVObject cardProductDetails = selectionItem.findChildByTagHexString("9F7D");
                            if (cardProductDetails != null) {
                                de.CardProductDetails = cardProductDetails.getValueByteArray();
                            }
                            // Entries keep the order of the children under BF0C, and an entry with
                            // none of the known tags is still added.
                            selectionList.add(de);
                        }
                    }
                }
            }
        }
        return selectionList;
    }
}
