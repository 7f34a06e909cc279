// Stand-in for the TapTap SDK's login manager (the TapTap SDK is not served by Maven Central): a plain
// sign-in stand-in. logInWithReadPermissions() answers on the main thread with the TapTap player of this
// device (one kid per client id for the life of the process) and a token made for that call; it never
// talks to TapTap.
package com.taptap.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private TapTapLoginCallback<LoginResponse> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallBackManager manager, TapTapLoginCallback<LoginResponse> callback) {
        this.callback = callback;
    }

    /**
     * Unlike the TapTap SDK, which uses the activity to show TapTap's authorization and answers
     * through CallBackManager.onActivityResult, this stub ignores activity and permissions and
     * answers from a posted Runnable.
     */
    public void logInWithReadPermissions(Activity activity, String[] permissions) {
        final TapTapLoginCallback<LoginResponse> target = callback;
        if (target == null) {
            return;
        }
        if (TapTapSdk.clientId == null) {
            target.onError(new IllegalStateException("TapTapSdk.sdkInitialize was not called"));
            return;
        }
        final AccessToken token = new AccessToken();
        token.kid = UUID.nameUUIDFromBytes(("taptap:" + TapTapSdk.clientId).getBytes()).toString();
        token.access_token = UUID.randomUUID().toString();
        token.mac_key = UUID.randomUUID().toString().replace("-", "");
        token.token_type = "mac";
        token.mac_algorithm = "hmac-sha-1";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AccessToken.current = token;
                Profile.current = new Profile();
                Profile.current.openid = token.kid;
                target.onSuccess(new LoginResponse(token));
            }
        });
    }
}
