/*
 * Holds the Tencent instance made by init and the single listener that gets QQ's login answers. A
 * completed login sends the openid and access token on to XDLoginService.loginWithQQ. An error or
 * a cancel clears XDPlatform.isIn3rdActivity and hides the progress bar. getQqApi returns null
 * until init has run.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

public class QQAPIHelper {
    private static Tencent qqApi;

    /** QQ's answer to a login: the QQ account is logged in at the server; cancel or error only end the wait. */
    private static final IUiListener loginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            JSONObject values = (JSONObject) response;
            // optString gives "" for a missing field, and the request is sent with it.
            XDLoginService.loginWithQQ(values.optString("openid"), values.optString("access_token"));
        }

        @Override
        public void onError(UiError e) {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }

        @Override
        public void onCancel() {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }
    };

    public static void init(Context context, String appId) {
        qqApi = Tencent.createInstance(appId, context.getApplicationContext());
    }

    public static Tencent getQqApi() {
        return qqApi;
    }

    public static IUiListener getLoginListener() {
        return loginListener;
    }

    /** Whether the QQ app is installed. */
    public static boolean isQQClientAvailable(Context context) {
        try {
            // The package manager throws NameNotFoundException when no package of that name is
            // installed.
            context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
