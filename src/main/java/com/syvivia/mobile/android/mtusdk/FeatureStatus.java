package com.syvivia.mobile.android.mtusdk;

/**
 * FeatureStatus enum
 */
public enum FeatureStatus {
    /**
     * NoStatus
     */
    NoStatus,
    /**
     * Success
     */
    Success,
    /**
     * Failed
     */
    Failed,
    /**
     * TimedOut
     */
    TimedOut,
    /**
     * Cancelled
     */
    Cancelled,
    /**
     * Error
     */
    Error,
    /**
     * HardwareNA
     */
    HardwareNA
}
