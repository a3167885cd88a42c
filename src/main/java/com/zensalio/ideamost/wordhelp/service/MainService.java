package com.zensalio.ideamost.wordhelp.service;

/**
 * Form POST to the app server with the session cookie.
 */
public class MainService extends ServiceHttp {
    public MainService() {
        super(true, false, false);
    }
}
