/*
 * Holds the WeChat API object made by init and turns WeChat's answers into a login or an end of
 * the wait. Only a SendAuth reply with ERR_OK sends its code on to loginWithWXCode. Any other
 * reply clears isIn3rdActivity and hides the progress bar, as QQAPIHelper does.
 */
package com.xd.sdklib.helper;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xd.xdsdk.XDPlatform;

public class WXAPIHelper {
    private static IWXAPI wxApi;

    public static void init(Context context, String appId) {
        // true turns on the app signature check, and registerApp then registers appId with WeChat.
        wxApi = WXAPIFactory.createWXAPI(context, appId, true);
        wxApi.registerApp(appId);
    }

    public static IWXAPI getWxApi() {
        return wxApi;
    }

    /**
     * WeChat's answer to an auth request, which the game's WeChat entry activity hands on: a granted
     * auth logs the WeChat account in at the server; anything else only ends the wait.
     */
    public static void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            XDLoginService.loginWithWXCode(((SendAuth.Resp) resp).code);
        } else {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }
    }
}
