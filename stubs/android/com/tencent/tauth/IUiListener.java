package com.tencent.tauth;

/** Stand-in for the QQ sign-in SDK's callback (no registry serves the SDK); see Tencent. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
