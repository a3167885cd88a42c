package com.tencent.tauth;

/** Stand-in for the QQ sign-in SDK's error value (no registry serves the SDK); see Tencent. */
public class UiError {
}
