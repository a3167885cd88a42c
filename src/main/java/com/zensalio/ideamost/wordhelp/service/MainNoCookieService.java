package com.zensalio.ideamost.wordhelp.service;

/**
 * Form POST to the app server without the session cookie; for the calls made before login.
 */
public class MainNoCookieService extends ServiceHttp {
    public MainNoCookieService() {
        super(false, false, false);
    }
}
