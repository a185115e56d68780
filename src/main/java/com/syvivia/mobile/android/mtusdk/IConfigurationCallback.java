package com.syvivia.mobile.android.mtusdk;

/**
 * IConfigurationCallback interface
 */
public interface IConfigurationCallback {
    /**
     * OnResult<br>
     * Returns the result of the configuration
     * @param statusCode StatusCode
     * @param data byte array
     */
    void OnResult(StatusCode statusCode, byte[] data);

    /**
     * OnProgress<br>
     * Returns the progress of the configuration
     * @param progress int
     */
    void OnProgress(int progress);

    /**
     * OnCalculateMAC<br>
     * Returns the Kernel response to the calculate MAC request
     * @param kernelID byte
     * @param macTag byte array
     * @return IResult
     */
    IResult OnCalculateMAC(byte kernelID, byte[] macTag);
}
