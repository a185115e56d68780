package com.gallenex.mtap.forte;

// What FallbackManager asks of the one running the transaction.
public interface IFallbackAdapter {
    /**
     * FallbackManager makes at most one of these calls per status event.
     */
    void OnSignatureCaptureRequested();

    void OnUseChipReader();

    void OnUseMSR();

    void OnTryAgain();
}
