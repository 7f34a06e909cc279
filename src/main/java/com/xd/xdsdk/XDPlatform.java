/*
 * The game's entry point and the kit's shared state. init stores the game's activity and app ids
 * in XDCore and registers the WeChat, QQ and TapTap SDKs whose ids are present. openLogin stores
 * the listener and starts XDStartView, and the openX methods start XDViewActivity with a page
 * name. The binding and third-party auth flags are public statics that other kit classes set and
 * clear, while rootDialog and the progress dialog are single shared slots that are dismissed
 * before they are replaced. Most calls use _context, so init must run before any of them.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;
import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.QQAPIHelper;
import com.xd.sdklib.helper.TapTapAPIHelper;
import com.xd.sdklib.helper.WXAPIHelper;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;

import org.json.JSONObject;

/**
 * What the game calls. init once from the game's activity, then openLogin with the listener that hears
 * every result code (see README).
 */
public class XDPlatform {
    /** Result code of startGameWithSelectedServer: the player picked a game server (msg: the server as JSON). */
    public static final int SERVER_SELECTED = 11;

    /**
     * Single instance; the hide and use options below live on it, and everything else is static.
     */
    private static final XDPlatform INSTANCE = new XDPlatform();
    /**
     * Reported by getSDKVersion, in the diagnostics and in every buildMessage text.
     */
    private static final String SDK_VERSION = "1.0.0";

    /** The game's activity. */
    public static Activity _context;
    /** A QQ, WeChat or TapTap auth is under way. */
    public static boolean isIn3rdActivity = false;
    /** A guest is upgrading: the next login binds the guest to that account. */
    public static boolean isBinding = false;
    /** false while a login result is still owed to the game (a guest upgraded in the user center). */
    public static boolean isNeedCallback = true;
    /** The page dialog that XDViewActivity shows. */
    public static XDView rootDialog;

    /**
     * Set by init and read through getLandscape when XDViewActivity builds its dialog.
     */
    private static boolean landscape = false;
    /**
     * At most one progress dialog is tracked; null means none is showing.
     */
    private static ProgressDialog progressBar;

    /**
     * Options the game sets before it opens the start screen. They are kept only in memory, so
     * they return to false in a new process.
     */
    private boolean useTapTap = false;
    private boolean hideQQ = false;
    /**
     * As the tests show, with WeChat and QQ both off, the start screen moves on to the login page
     * by itself.
     */
    private boolean hideWX = false;
    private boolean hideGuester = false;
    private boolean hideVC = false;
    private boolean useWXWeb = false;
    private boolean useQQWeb = false;

    public static XDPlatform getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the kit up for the game's activity. An app id left empty (or null) turns that login off:
     * wxAppId WeChat, qqAppId the QQ app (QQ's web page stays), tapTapAppId TapTap.
     */
    public void init(Activity activity, String appId, String wxAppId, String qqAppId, String tapTapAppId, boolean isLandscape) {
        // Must run first, because openLogin, openView, checkGuester and the diagnostics all use
        // _context.
        _context = activity;
        landscape = isLandscape;
        XDCore core = XDCore.getInstance();
        core.appId = appId;
        // Nulls become "" so that the isEmpty checks below cannot throw.
        core.wxAppId = wxAppId == null ? "" : wxAppId;
        core.qqAppId = qqAppId == null ? "" : qqAppId;
        ActivityManager.getInstance().addActivity(activity);
        if (!core.wxAppId.isEmpty()) {
            WXAPIHelper.init(activity, core.wxAppId);
        }
        if (!core.qqAppId.isEmpty()) {
            QQAPIHelper.init(activity, core.qqAppId);
        }
        // The TapTap id is checked for null here because it is not stored in XDCore.
        if (tapTapAppId != null && !tapTapAppId.isEmpty()) {
            TapTapAPIHelper.init(activity, tapTapAppId);
        }
    }

    /** Keeps the game's listener and opens the start screen. */
    public void openLogin(OnResultListener listener) {
        // Stored before the start screen opens, so its results reach this listener; a second call
        // replaces the first listener.
        XDCore.getInstance().retInfo = listener;
        _context.startActivity(new Intent(_context, XDStartView.class));
    }

    public void openLoginView() {
        openView("login");
    }

    public void openUserCenter() {
        openView("usercenter");
    }

    public void openRecharge() {
        openView("recharge");
    }

    public void openServerList() {
        openView("serverlist");
    }

    /** QQ's web login page inside the kit (emulator mode). */
    public void openLoginViewAndQQ() {
        // Dismissing the current dialog also finishes its XDViewActivity before the new page's
        // activity starts.
        closeRootDialog();
        openView("qq");
    }

    /** WeChat's QR code login page inside the kit (emulator mode). */
    public void openWechatQRCode() {
        closeRootDialog();
        openView("wechat");
    }

    private void openView(String page) {
        // Each page gets a fresh XDViewActivity, which replaces rootDialog with its own dialog.
        _context.startActivity(new Intent(_context, XDViewActivity.class).putExtra("view", page));
    }

    public void closeRootDialog() {
        if (rootDialog != null) {
            rootDialog.dismiss();
            // Cleared so that a second call does nothing instead of dismissing the same dialog
            // again.
            rootDialog = null;
        }
    }

    /** WeChat auth for the general WeChat app id; WeChat's answer arrives at WXAPIHelper.onResp. */
    public void loginWithWX(Activity activity) {
        // Registers the WeChat API here if it is not set yet, using the id kept in XDCore.
        if (WXAPIHelper.getWxApi() == null) {
            WXAPIHelper.init(activity, XDCore.getWXAppId());
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "xdcompt";
        // Not cancelable, so it stays until dismissProgressBar runs, for example from
        // thirdAuthTimeout.
        showProgressBar(activity, "等待应用授权", false, false);
        // Set before sendReq, so thirdAuthTimeout can tell that an answer is still owed.
        isIn3rdActivity = true;
        WXAPIHelper.getWxApi().sendReq(req);
    }

    /** The guest button: a new guest account, or the one this device already has. */
    public static void checkGuester() {
        // The stored id is kept per device and app id; "" means no guest has been made here for
        // this game yet.
        String guestId = new GuestId(_context, getAppid()).getGuestId();
        if (guestId.equals("")) {
            new XDLoginService().getGuestUser(getLis(), getAppid());
        } else {
            // A stored id that the server does not know is refused; the tests show an alert and
            // result 6.
            getInstance().checkGuester(guestId);
        }
    }

    public void checkGuester(String guestId) {
        XDLoginService.loginWithGuestId(guestId);
    }

    /** Ends a login made on a web page: the server names the user of the session cookies. */
    public void checkUser() {
        XDLoginService.checkUser();
    }

    /** Ends the session at the server; done() runs on the UI thread whatever the server said. */
    public void logout(final XDNotification.Logout logout) {
        // Nothing here clears XDUser; a caller that wants the local user gone also calls
        // XDUser.logout.
        XDHTTPService.post("logout", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                logout.done();
            }
        });
    }

    /** The player picked a game server on the server list. */
    public void startGameWithSelectedServer(JSONObject server) {
        // msg is the server object's JSON text, so the game has to parse it back.
        getLis().onResult(SERVER_SELECTED, server.toString());
    }

    /** Sends the device, kit, game and user facts that support asks for. */
    public void sendUsageAndDiagnosticsInformation() {
        RequestParams params = new RequestParams();
        params.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        params.put("os", "Android " + Build.VERSION.RELEASE);
        params.put("sdk_version", getSDKVersion());
        params.put("package", _context.getPackageName());
        // isLoggedIn is checked first because getUser is null when nobody is logged in; the field
        // is then "".
        params.put("user", isLoggedIn() ? XDUser.getUser().getID() : "");
        // The reply is ignored, because the plain handler does nothing with it.
        XDHTTPService.post("diagnostics", params, new JsonHttpResponseHandler());
    }

    /** Hands activity results on to the QQ and TapTap SDKs. */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        // Both SDKs see every result unfiltered; TapTap sees it only once its callback manager
        // exists.
        Tencent.onActivityResultData(requestCode, resultCode, data, QQAPIHelper.getLoginListener());
        if (TapTapAPIHelper.INSTANCE.getCallbackManager() != null) {
            TapTapAPIHelper.INSTANCE.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Back on the start screen with a third-party auth left unanswered: stop waiting for it. */
    public static void thirdAuthTimeout() {
        // Acts only while an auth is pending, so an ordinary return leaves other progress dialogs
        // alone.
        if (isIn3rdActivity) {
            isIn3rdActivity = false;
            dismissProgressBar();
        }
    }

    public static void showProgressBar(Context context) {
        showProgressBar(context, "请稍候...", false, false);
    }

    public static void showProgressBar(Context context, String msg, boolean cancelable, boolean canceledOnTouchOutside) {
        // The earlier dialog is dismissed first so it is never left on screen with no reference to
        // close it.
        dismissProgressBar();
        progressBar = new ProgressDialog(context);
        progressBar.setMessage(msg);
        progressBar.setCancelable(cancelable);
        progressBar.setCanceledOnTouchOutside(canceledOnTouchOutside);
        progressBar.show();
    }

    public static void dismissProgressBar() {
        if (progressBar != null) {
            progressBar.dismiss();
            progressBar = null;
        }
    }

    public static boolean getLandscape() {
        return landscape;
    }

    public static String getAppid() {
        return XDCore.getInstance().getAppId();
    }

    public static OnResultListener getLis() {
        return XDCore.getInstance().getRetInfo();
    }

    public static boolean isLoggedIn() {
        // Logging out through XDUser.logout makes this false; the session at the server is not
        // consulted.
        return XDUser.getUser() != null;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String buildMessage(String msg) {
        // Example: buildMessage("init done") gives "XDSDK 1.0.0: init done".
        return "XDSDK " + SDK_VERSION + ": " + msg;
    }

    public boolean isUseTapTap() {
        return useTapTap;
    }

    public void setUseTapTap(boolean useTapTap) {
        this.useTapTap = useTapTap;
    }

    public boolean isHideQQ() {
        return hideQQ;
    }

    public void setHideQQ(boolean hideQQ) {
        this.hideQQ = hideQQ;
    }

    public boolean isHideWX() {
        return hideWX;
    }

    public void setHideWX(boolean hideWX) {
        this.hideWX = hideWX;
    }

    public boolean isHideGuester() {
        return hideGuester;
    }

    public void setHideGuester(boolean hideGuester) {
        this.hideGuester = hideGuester;
    }

    public boolean isHideVC() {
        return hideVC;
    }

    public void setHideVC(boolean hideVC) {
        this.hideVC = hideVC;
    }

    public boolean isUseWXWeb() {
        return useWXWeb;
    }

    public void setUseWXWeb(boolean useWXWeb) {
        this.useWXWeb = useWXWeb;
    }

    public boolean isUseQQWeb() {
        return useQQWeb;
    }

    public void setUseQQWeb(boolean useQQWeb) {
        this.useQQWeb = useQQWeb;
    }
}
