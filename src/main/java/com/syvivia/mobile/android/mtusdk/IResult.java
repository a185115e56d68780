package com.syvivia.mobile.android.mtusdk;

/**
 * IResult interface
 */
public interface IResult {
    /**
     * Data
     * @return IData
     */
    IData Data();
    /**
     * Status
     * @return StatusCode
     */
    StatusCode Status();
}
