// Stand-in for the QQ SDK's entry class (the QQ SDK is not served by Maven Central): a plain sign-in
// stand-in. login() answers on the main thread with the QQ account of this device (one openid per app id
// for the life of the process) and a token made for that call; it never talks to QQ.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private final String appId;
    private final String openId;

    private Tencent(String appId) {
        this.appId = appId;
        this.openId = UUID.nameUUIDFromBytes(("qq:" + appId).getBytes()).toString().replace("-", "");
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Unlike the QQ SDK, which shows QQ's authorization and answers through onActivityResultData,
     * this stub ignores activity and scope.
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            response.put("openid", openId);
            response.put("access_token", UUID.randomUUID().toString());
            response.put("expires_in", 7776000);
            response.put("appid", appId);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), e.toString()));
            return -1;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete(response);
            }
        });
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        // login() answers by itself, so no activity result belongs to this stand-in.
        return false;
    }
}
