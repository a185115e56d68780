package com.syvivia.mobile.android.mtusdk;

/**
 * InfoType enum
 */
public enum InfoType {
    /**
     * The DeviceSerialNumber
     */
    DeviceSerialNumber,
    /**
     * The FirmwareVersion
     */
    FirmwareVersion,
    /**
     * The DeviceCapabilities
     */
    DeviceCapabilities,
    /**
     * The Boot1Version
     */
    Boot1Version,
    /**
     * The Boot0Version
     */
    Boot0Version,
    /**
     * The FirmwareHash
     */
    FirmwareHash,
    /**
     * The TamperStatus
     */
    TamperStatus,
    /**
     * The OperationStatus
     */
    OperationStatus,
    /**
     * The OfflineDetail
     */
    OfflineDetail,
}
