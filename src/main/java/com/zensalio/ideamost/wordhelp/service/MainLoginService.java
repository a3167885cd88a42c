package com.zensalio.ideamost.wordhelp.service;

/**
 * Form POST to the app server for the login actions: sends no cookie and stores the reply's
 * Set-Cookie session in ApplicationAttrs.
 */
public class MainLoginService extends ServiceHttp {
    public MainLoginService() {
        super(false, true, false);
    }
}
