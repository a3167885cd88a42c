package com.zensalio.ideamost.wordhelp.service;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * Multipart POST to the app server with the session cookie. The file is sent as the part "file"
 * only when filePath names an existing file; the reply (or null) arrives on the handler.
 */
public class MainFileService {
    private final ServiceHttp serviceHttp = new ServiceHttp(true, false, true);

    public void post(Context context, String action, String filePath, Map<String, Object> params, Handler handler, int what) {
        serviceHttp.post(context, action, filePath, params, handler, what);
    }
}
