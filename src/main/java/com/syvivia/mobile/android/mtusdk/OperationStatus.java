package com.syvivia.mobile.android.mtusdk;

/**
 * OperationStatus enum
 */
public enum OperationStatus {
    /**
     * NoStatus
     */
    NoStatus,
    /**
     * Started
     */
    Started,
    /**
     * Warning
     */
    Warning,
    /**
     * Failed
     */
    Failed,
    /**
     * Done
     */
    Done
}
