package com.tencent.connect.common;

/** Stand-in for the QQ sign-in SDK's request codes (no registry serves the SDK); see Tencent. */
public class Constants {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_APPBAR = 10102;
}
