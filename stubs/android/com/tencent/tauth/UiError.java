package com.tencent.tauth;

/** Stand-in for the QQ sign-in SDK's error value (no registry serves the SDK); see Tencent. */
public class UiError {
    public int errorCode;
    public String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
