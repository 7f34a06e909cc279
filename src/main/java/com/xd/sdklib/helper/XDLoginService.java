/*
 * Sends each kind of login to its server call and routes every reply through LoginHandler. While a
 * guest upgrades, loginParams adds the current user's token as bind_token. loggedIn stores the
 * user and keeps or clears the stored guest id. It then either goes back to the user center, or
 * closes the kit and starts the real-name check. The class also caches two values from the server:
 * the web auto-login address and the game's name. twoAuthUid carries the uid from a two-step
 * login's first reply to loginWithCode, so those calls must come in that order.
 */
package com.xd.sdklib.helper;

import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.privacy.RealNameDialog;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Logs the player in at the server. Every way in ends the same: the server's user reply becomes the
 * current XDUser, the kit's screens close and the real-name check reports the result to the game.
 * While a guest upgrades (XDPlatform.isBinding), the server binds the guest instead, and the user
 * center shows the upgraded account.
 */
public class XDLoginService {
    /**
     * Reset to null on every login, so an address fetched for the previous user is not used for
     * the new one.
     */
    static String autoLoginUrl;
    static String gameName;
    /**
     * Set only by loginWithUsername when the reply asks for a second step.
     */
    private static String twoAuthUid;

    public static void loginWithUsername(final String username, final String password) {
        RequestParams params = loginParams();
        params.put("username", username);
        params.put("password", password);
        XDHTTPService.post("login", params, new LoginHandler(null, false, false) {
            @Override
            public void onSuccess(JSONObject response) {
                // A two_auth reply goes to the two-step dialog with the typed name and password
                // and does not end the login. Every other reply gets LoginHandler's usual
                // handling: an alert for an error, the end of the login for a user.
                if (response.optBoolean("two_auth")) {
                    twoAuthUid = response.optString("uid");
                    XDPlatform.rootDialog.showTwoAuth(twoAuthUid, response.optString("phone"), username, password);
                } else {
                    super.onSuccess(response);
                }
            }
        });
    }

    /** Second step of a login that asked for it: the code sent to the account's phone. */
    public static void loginWithCode(String code, final JsonHttpResponseHandler handler) {
        RequestParams params = loginParams();
        params.put("uid", twoAuthUid);
        params.put("code", code);
        XDHTTPService.post("login/code", params, new LoginHandler(null, false, false) {
            @Override
            public void onSuccess(JSONObject response) {
                // The caller's handler hears the reply first, whether it holds an error or a user.
                // Only then does super show the error or end the login.
                handler.onSuccess(response);
                handler.onFinish();
                super.onSuccess(response);
            }

            // The reply's JSON is read on another thread, so the library's own onFinish comes
            // before onSuccess: the caller's onFinish follows the outcome here instead.
            @Override
            public void onFailure(Throwable error) {
                handler.onFailure(error);
                handler.onFinish();
            }
        });
    }

    public static void register(String username, String password, String countryCode, String phoneNumber, String code) {
        RequestParams params = loginParams();
        params.put("username", username);
        params.put("password", password);
        params.put("country_code", countryCode);
        params.put("phone", phoneNumber);
        params.put("code", code);
        // isRegistering true is handed on to the real-name check in loggedIn.
        XDHTTPService.post("register", params, new LoginHandler(null, false, true));
    }

    public static void register(String username, String password, String confirm) {
        RequestParams params = loginParams();
        params.put("username", username);
        params.put("password", password);
        params.put("confirm", confirm);
        // Sign-up without a phone: only the username, the password and its confirmation are sent.
        XDHTTPService.post("register", params, new LoginHandler(null, false, true));
    }

    /** A new guest account for this device; its id is kept for the next guest login. */
    public void getGuestUser(OnResultListener listener, String appId) {
        // Uses no loginParams, so this request never carries a bind_token. isTmp true makes
        // loggedIn store the reply's guest_id, and listener hears 6 on a refusal.
        XDHTTPService.post("guest", new RequestParams(), new LoginHandler(listener, true, false));
    }

    /** Logs the stored guest in again; a failure reports 6 to the game. */
    public static void loginWithGuestId(String guestId) {
        RequestParams params = new RequestParams();
        params.put("guest_id", guestId);
        // isTmp true stores the guest_id of the reply again.
        XDHTTPService.post("guest/login", params, new LoginHandler(XDPlatform.getLis(), true, false));
    }

    public void getTapTapUser(OnResultListener listener, String appId, String macKey, String kid, String tokenType, String accessToken, String macAlgorithm) {
        RequestParams params = loginParams();
        params.put("mac_key", macKey);
        params.put("kid", kid);
        params.put("token_type", tokenType);
        params.put("access_token", accessToken);
        params.put("mac_algorithm", macAlgorithm);
        // The five token fields go to the server exactly as given, and a refusal reports 6 to
        // listener.
        XDHTTPService.post("login/taptap", params, new LoginHandler(listener, false, false));
    }

    public static void loginWithQQ(String openId, String accessToken) {
        RequestParams params = loginParams();
        params.put("openid", openId);
        params.put("access_token", accessToken);
        // No failureListener, so a refusal only shows the alert and the game hears nothing. WeChat
        // logins below work the same way.
        XDHTTPService.post("login/qq", params, new LoginHandler(null, false, false));
    }

    /** The code of WeChat's answer to an auth request. */
    public static void loginWithWXCode(String code) {
        RequestParams params = loginParams();
        params.put("code", code);
        XDHTTPService.post("login/wx", params, new LoginHandler(null, false, false));
    }

    /** Asks the server who the session of the HTTP client's cookies belongs to (a login made on a web page). */
    public static void checkUser() {
        // Goes through LoginHandler like any login, so a user reply closes the kit's screens just
        // as a typed login does.
        XDHTTPService.post("user", new RequestParams(), new LoginHandler(null, false, false));
    }

    public static void fetchAutoLoginUrl() {
        fetchAutoLoginUrl(null);
    }

    /** Fetches the address that logs a web page in as the current user, then runs then (if any). */
    public static void fetchAutoLoginUrl(final Runnable then) {
        XDHTTPService.post("autologin", tokenParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // A reply without url leaves autoLoginUrl as it was and does not run then.
                // Failures change nothing either, since only onSuccess is overridden.
                if (response.has("url")) {
                    autoLoginUrl = response.optString("url");
                    if (then != null) {
                        then.run();
                    }
                }
            }
        });
    }

    public static void fetchGameName() {
        XDHTTPService.post("game", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // gameName is the fallback, so a reply without a name field keeps the old name.
                gameName = response.optString("name", gameName);
            }
        });
    }

    /** url behind the fetched auto-login address, so the page opens logged in; url itself before any fetch. */
    public static String getAutoLoginUrlWithRedirect(String url) {
        if (autoLoginUrl == null) {
            return url;
        }
        try {
            // Joins with & when the address already has a query, else with ?. A base x?t=1 and url
            // a/b give x?t=1&redirect=a%2Fb.
            return autoLoginUrl + (autoLoginUrl.contains("?") ? "&" : "?") + "redirect=" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    static RequestParams tokenParams() {
        RequestParams params = new RequestParams();
        // An empty token is sent when nobody is logged in.
        params.put("access_token", XDUser.getUser() == null ? "" : XDUser.getUser().getToken());
        return params;
    }

    private static RequestParams loginParams() {
        RequestParams params = new RequestParams();
        // Only while binding with a user logged in. The server then binds this login to that
        // guest, and loggedIn takes its binding branch.
        if (XDPlatform.isBinding && XDUser.getUser() != null) {
            params.put("bind_token", XDUser.getUser().getToken());
        }
        return params;
    }

    /**
     * Reads the server's reply to a login: a refusal is shown to the player (and reported as 6 to
     * failureListener, when there is one); a user ends the login.
     */
    private static class LoginHandler extends JsonHttpResponseHandler {
        /**
         * null for most logins; then a refusal shows only the alert.
         */
        private final OnResultListener failureListener;
        /**
         * True for guest logins: loggedIn then stores the reply's guest_id.
         */
        private final boolean isTmp;
        private final boolean isRegistering;

        LoginHandler(OnResultListener failureListener, boolean isTmp, boolean isRegistering) {
            this.failureListener = failureListener;
            this.isTmp = isTmp;
            this.isRegistering = isRegistering;
        }

        @Override
        public void onSuccess(JSONObject response) {
            // Both outcomes reset the progress bar and the third-party flag first, so a reply from
            // QQ or WeChat always ends the wait.
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            if (response.has("error")) {
                XDView.alert(response.optString("error"));
                if (failureListener != null) {
                    failureListener.onResult(6, response.optString("error"));
                }
            } else {
                loggedIn(response, isTmp, isRegistering);
            }
        }

        @Override
        public void onFailure(Throwable error) {
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    private static void loggedIn(JSONObject user, boolean isTmp, boolean isRegistering) {
        // Stored first, so the screens and the real-name check that follow see the new account.
        XDUser.setUser(user);
        autoLoginUrl = null;
        if (isTmp) {
            // A guest login made while binding stores its id here, and the binding branch below
            // then clears it.
            new GuestId(XDPlatform._context, XDPlatform.getAppid()).setGuestId(user.optString("guest_id"));
        }
        if (XDPlatform.isBinding) {
            // The upgraded account no longer uses the guest id, so it is cleared and the next
            // start does not log in as that guest. The return skips the real-name check, and with
            // it the report to the game's listener.
            new GuestId(XDPlatform._context, XDPlatform.getAppid()).setGuestId("");
            XDPlatform.isBinding = false;
            XDPlatform.isNeedCallback = false;
            XDPlatform.rootDialog.showUserCenter();
            return;
        }
        // Closes the kit's views and every XDStartView, then runs the real-name check on the
        // activity now on top. After the start screens are finished, currentActivity skips them
        // and finds the game's own activity.
        XDViewCore.close();
        ActivityManager.getInstance().finishActivity(XDStartView.class);
        RealNameDialog.checkRealName(ActivityManager.getInstance().currentActivity(), user, isTmp, isRegistering, XDPlatform.getLis());
    }
}
