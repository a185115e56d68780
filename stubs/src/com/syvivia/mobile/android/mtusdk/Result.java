// Stand-in for the card reader SDK: a status answer with no data.
package com.syvivia.mobile.android.mtusdk;

public class Result implements IResult {
    private final StatusCode mStatus;

    public Result(StatusCode status) {
        mStatus = status;
    }

    public IData Data() { return null; }

    public StatusCode Status() { return mStatus; }
}
