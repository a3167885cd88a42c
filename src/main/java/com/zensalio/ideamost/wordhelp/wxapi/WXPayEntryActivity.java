package com.zensalio.ideamost.wordhelp.wxapi;

import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * 微信支付回调
 * WeChat opens this screen with the pay answer. It is passed on as the "WeiXinPay" broadcast with
 * the int extra state = errCode (0 = paid), which BuyActivity and MainLevelActivity listen for. The
 * screen closes at once, as WXEntryActivity does.
 */
public class WXPayEntryActivity extends WXEntryActivity {
    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent("WeiXinPay");
            intent.setPackage(getPackageName());
            intent.putExtra("state", baseResp.errCode);
            sendBroadcast(intent);
        }
    }
}
