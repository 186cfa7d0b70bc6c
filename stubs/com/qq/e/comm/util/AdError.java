/*
 * A plain stand-in for the ad SDK that Adnet uses, which no registry serves: only what Adnet calls.
 */
package com.qq.e.comm.util;

/** Why an ad did not fill. */
public class AdError {
    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
