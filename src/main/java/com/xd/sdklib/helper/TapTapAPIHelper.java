/*
 * Holds the TapTap SDK wiring as an enum singleton. init starts the SDK with the application
 * context and creates the callback manager; getCallbackManager returns null until init has run.
 * The shared login callback passes a successful TapTap token to XDLoginService.getTapTapUser
 * unless a non-guest user is already logged in. On cancel or error it clears
 * XDPlatform.isIn3rdActivity and hides the progress bar.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.util.Log;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.CallBackManager;
import com.taptap.sdk.LoginManager;
import com.taptap.sdk.LoginResponse;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapTapLoginCallback;
import com.taptap.sdk.TapTapSdk;
import com.xd.xdsdk.XDPlatform;

public enum TapTapAPIHelper {
    INSTANCE;

    private CallBackManager callbackManager;

    /**
     * One callback instance is shared by every caller of getCallback.
     */
    private TapTapLoginCallback<LoginResponse> callback = new TapTapCallback();

    public LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }
    public CallBackManager getCallbackManager() {
        return callbackManager;
    }
    public AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }
    public Profile getProfile() {
        return Profile.getCurrentProfile();
    }
    public TapTapLoginCallback<LoginResponse> getCallback() {
        return callback;
    }

    public static void init(Context ctx, String appid) {
        TapTapSdk.sdkInitialize(ctx.getApplicationContext(), appid);
        // Stored on INSTANCE because init is static; calling init again replaces the manager.
        INSTANCE.callbackManager = CallBackManager.Factory.create();
    }

    private class TapTapCallback implements TapTapLoginCallback<LoginResponse> {
        @Override
        public void onSuccess(LoginResponse loginResponse) {
            // A logged-in guest still proceeds; only a logged-in non-guest returns here, leaving
            // isIn3rdActivity unchanged.
            if (XDPlatform.isLoggedIn() && !XDUser.getUser().isGuester()) {
                return;
            }

            XDPlatform.isIn3rdActivity = false;
            Log.e("登录成功", "TapTap");

            XDLoginService service = new XDLoginService();
            // The platform listener and app id are passed along with the five token fields of the
            // response.
            service.getTapTapUser(XDPlatform.getLis(),
                    XDPlatform.getAppid(),
                    loginResponse.token.mac_key,
                    loginResponse.token.kid,
                    loginResponse.token.token_type,
                    loginResponse.token.access_token,
                    loginResponse.token.mac_algorithm);
        }

        @Override
        public void onCancel() {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }

        @Override
        public void onError(Throwable throwable) {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }
    }
}
