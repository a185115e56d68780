package com.syvivia.mobile.android.mtusdk;

/**
 * EventType enum
 */
public enum EventType {
    /**
     * The ConnectionState
     */
    ConnectionState,
    /**
     * The DeviceResponse
     */
    DeviceResponse,
    /**
     * The Notification
     */
    DeviceNotification,

    /**
     * The CardData
     */
    CardData,

    /**
     * The TransactionStatus
     */
    TransactionStatus,
    /**
     * The DisplayMessage
     */
    DisplayMessage,
    /**
     * The ClearDisplay
     */
    ClearDisplay,
    /**
     * The InputRequest
     */
    InputRequest,

    /**
     * The EnhancedInputRequest
     */
    EnhancedInputRequest,

    /**
     * The AuthorizationRequest
     */
    AuthorizationRequest,

    /**
     * The TransactionResult
     */
    TransactionResult,

    /**
     * The PINBlock
     */
    PINBlock,

    /**
     * The Signature
     */
    Signature,

    /**
     * The DeviceDataFile
     */
    DeviceDataFile,

    /**
     * The OperationStatus
     */
    OperationStatus,

    /**
     * The DeviceEvent
     */
    DeviceEvent,

    /**
     * The UserEvent
     */
    UserEvent,
    
    /**
     * The FeatureStatus
     */
    FeatureStatus,

    /**
     * The PINData
     */
    PINData,

    /**
     * The PANData
     */
    PANData,

    /**
     * The BarCodeData
     */
    BarCodeData,

    /**
     * NFCEvent
     */
    NFCEvent,

    /**
     * NFCData
     */
    NFCData,

    /**
     * NFCResponse
     */
    NFCResponse,

    /**
     * NFCAPDUResponse
     */
    NFCAPDUResponse,
}
