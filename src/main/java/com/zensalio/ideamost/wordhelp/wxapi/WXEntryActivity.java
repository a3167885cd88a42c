package com.zensalio.ideamost.wordhelp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zensalio.ideamost.wordhelp.R;

/**
 * 微信回调
 * WeChat opens this screen with its answer. A login answer is passed on as the "WeiXinLogin"
 * broadcast (extras errCode, code), which LoginActivity and MainUserActivity listen for. The screen
 * closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.appWeiXinID), false);
        wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat are not served; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        //登录授权
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            Intent intent = new Intent("WeiXinLogin");
            intent.setPackage(getPackageName());
            intent.putExtra("errCode", baseResp.errCode);
            intent.putExtra("code", ((SendAuth.Resp) baseResp).code);
            sendBroadcast(intent);
        }
    }
}
