/*
 * Shows the start screen of the login flow in a dimmed, scaled window that offers guest, WeChat,
 * QQ, TapTap and account login. onCreate sizes the window from XDView's window size and then calls
 * showLoginWithGuester. That method sets which buttons are visible from XDPlatform flags, may skip
 * straight to the account login view, and sends the login buttons through one click listener that
 * is gated by the legal checkbox. Native WeChat, QQ and TapTap logins show a progress bar and
 * start the third-party request after 500 ms, and activity results are forwarded to XDPlatform.
 * Close and back both finish the activity and report result 5 through XDCore's result callback.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class XDStartView extends Activity {

    public static final String TAG = XDStartView.class.getSimpleName();
    private Context mContext;
    protected LayoutInflater mInflater;

    protected DisplayMetrics screenSize;
    protected float scale;
    /**
     * Static, so the orientation read in onCreate is shared by every instance and drives both
     * setScreenSize and the pivot choice in showLoginWithGuester.
     */
    protected static Boolean isLandscape = false;
    protected LinearLayout layout_start;
    /**
     * On a native WeChat tap this is compared with XDCore.getWXAppId(): an equal id routes to
     * XDPlatform.loginWithWX, and any other id routes to showWXLogin in this class.
     */
    public static String generalWxAppId = "YOUR_WX_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here is what lets close() finish this activity by class through
        // ActivityManager.
        ActivityManager.getInstance().addActivity(this);
        hideNavigationBar();
        mContext = this;
        //sdk启动时初始化屏幕方向
        isLandscape = XDPlatform.getLandscape();
        // Must run after isLandscape is set, because setScreenSize decides whether to swap width
        // and height from it.
        screenSize = setScreenSize(getDisplayMetrics(mContext));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // XDView's window size goes through dp2px, so its fields are treated as dp;
        // showLoginWithGuester repeats the same conversion when comparing against screenSize.
        params.height = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().heightPixels);
        params.width = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().widthPixels);
        params.alpha = 1.0f;
        params.dimAmount = 0.3f;
        getWindow().setAttributes(params);
        // Dims whatever lies behind this window by the dimAmount of 0.3 set above.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        showLoginWithGuester();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected DisplayMetrics getDisplayMetrics(Context context){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        return dm;
    }

    /**
     * 设置屏幕宽高
     *     横屏时保证宽大于高
     */
    private DisplayMetrics setScreenSize(DisplayMetrics size){
        // Swaps in place and returns the same object: a 1080x1920 reading becomes 1920x1080 when
        // isLandscape is true, while portrait mode or an already wide reading is left untouched.
        if (isLandscape && size.widthPixels < size.heightPixels) {
            int hold = size.widthPixels;
            size.widthPixels = size.heightPixels;
            size.heightPixels = hold;
        }
        return size;
    }

    public boolean isContextChanged(Context context){
        // Compares by reference with the context captured in onCreate; before onCreate mContext is
        // null, so any non-null context counts as changed.
        return mContext != context;
    }

    public void close() {
        try {
            // Finishes by class through ActivityManager; an exception is only printed, so callers
            // carry on as if the activity closed.
            ActivityManager.getInstance().finishActivity(XDStartView.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showLoginWithGuester() {
        setContentView(Res.layout("start_youke"));
        // Reset on every layout; the QQ and TapTap starters set it to true right away, and the
        // WeChat starter sets it once the delayed request is sent.
        XDPlatform.isIn3rdActivity = false;
        float scale = XDView.getTransformScale();
        layout_start = findViewById(Res.id("startLayout"));
        float offset = 0f;
        if(isLandscape){
            // When the converted window height exceeds the screen height, the pivot moves up by
            // the excess before scaling; e.g. a 1200 px window on a 1080 px screen gives offset
            // 120 and pivotY 540 - 120 = 420.
            if(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) > screenSize.heightPixels){
                offset = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) - screenSize.heightPixels;
                layout_start.setPivotX(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels)/2);
                layout_start.setPivotY(screenSize.heightPixels/2 - offset);
            }
        } else {
            // Same rule on the horizontal axis for portrait: the excess window width shifts pivotX
            // left of the screen center.
            if(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) > screenSize.widthPixels){
                offset = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) - screenSize.widthPixels;
                layout_start.setPivotX(screenSize.widthPixels/2 - offset);
                layout_start.setPivotY(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels)/2);
            }
        }

        // Scales around the pivot chosen above, or around the view's default center pivot when the
        // window fits the screen.
        layout_start.setScaleX(scale);
        layout_start.setScaleY(scale);

        ImageButton guest = findViewById(Res.id("youke"));
        LinearLayout weixin = findViewById(Res.id("weixin"));
        LinearLayout qq = findViewById(Res.id("qq"));
        LinearLayout taptap = findViewById(Res.id("taptap"));
        ImageButton xd = findViewById(Res.id("xd"));
        ImageButton qqBottom = findViewById(Res.id("qq_bottom"));
        View hintButton = findViewById(Res.id("hint_button"));
        View blankCenter = findViewById(Res.id("blank_center"));
        View blankBottom = findViewById(Res.id("blank_bottom"));
        ImageView wxIcon = findViewById(Res.id("wechat_iv"));

        // TapTap mode replaces the center QQ, xd button and WeChat icon with the TapTap entry; the
        // bottom QQ button stays unless QQ is hidden.
        if (XDPlatform.getInstance().isUseTapTap()) {
            taptap.setVisibility(View.VISIBLE);
            qq.setVisibility(View.GONE);
            xd.setVisibility(View.GONE);
            blankCenter.setVisibility(View.GONE);
            wxIcon.setVisibility(View.GONE);
            if (XDPlatform.getInstance().isHideQQ()) {
                qqBottom.setVisibility(View.GONE);
                blankBottom.setVisibility(View.GONE);
            } else {
                qqBottom.setVisibility(View.VISIBLE);
            }
        }

        // An empty WeChat app id counts the same as hiding WeChat, both here and in the check
        // below that skips this screen.
        if (XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals("")) {
            weixin.setVisibility(View.GONE);
        }

        if (XDPlatform.getInstance().isHideQQ()) {
            qq.setVisibility(View.GONE);
        }

        // 没有可用的第三方登录方式时直接打开账号登录页
        if ((XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals(""))
                && XDPlatform.getInstance().isHideQQ()
                && !XDPlatform.getInstance().isUseTapTap()) {
            // With no WeChat, no QQ and no TapTap, the account login view opens, this activity
            // closes with no transition, and an "xd" login type is tracked.
            XDPlatform.getInstance().openLoginView();
            close();
            overridePendingTransition(0, 0);
            try {
                JSONObject p = new JSONObject();
                p.put(XDSensorsAnalyticsProperties.LT_01, "xd");
                SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 关闭游客登陆
        if (XDPlatform.getInstance().isHideGuester()) {
            // Hiding the guest button also removes the bottom spacer next to it.
            guest.setVisibility(View.GONE);
            blankBottom.setVisibility(View.GONE);
        }

        View.OnClickListener click = new View.OnClickListener() {
            private CheckBox legal;
            {
                // The checkbox is looked up once, when the listener object is built, so it must
                // exist in the start_youke layout at that point.
                legal = (CheckBox) findViewById(Res.id("legal_check"));
            }
            public void onClick(View v) {
                // Every button on this listener, the hint button included, gets only an alert
                // until the privacy checkbox is ticked.
                if (!legal.isChecked()) {
                    XDView.alert(v.getContext(), "进入游戏前，请先阅读并同意《星游用户隐私权声明》。", "操作提示", null, null, "返回", null
                    );
                } else {
                    if (v.getId() == Res.id("weixin")){
                        //判断是否安装微信
                        if (!WXAPIHelper.getWxApi().isWXAppInstalled() || XDPlatform.getInstance().isUseWXWeb()) {
                            // The web fallback passes XDCore's app id as the OAuth client id; only
                            // the native branch below records a "wechat" analytics event.
                            XDView.openWebView("https://www.sdk-vendor.example/oauth/sdk_weixin_login?client_id=" + XDCore.getInstance().getAppId(),XDStartView.this);
                        } else {
                            if (XDCore.getWXAppId().equals(generalWxAppId)) {
                                // Logs a method name taken from the current stack trace; it does
                                // not change which login path runs.
                                Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName());
                                XDPlatform.getInstance().loginWithWX(XDStartView.this);
                            } else {
                                Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName());
                                showWXLogin(XDStartView.this);
                            }
                            try {
                                JSONObject p = new JSONObject();
                                p.put(XDSensorsAnalyticsProperties.LT_01, "wechat");
                                SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, p);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (v.getId() == Res.id("qq") || v.getId() == Res.id("qq_bottom")) {
                        // Falls back to web login when the QQ client is unavailable, web mode is
                        // forced or no QQ app id is set; the "qq" event is tracked on both paths.
                        if (!QQAPIHelper.isQQClientAvailable(mContext) || XDPlatform.getInstance().isUseQQWeb()
                                || XDCore.getQqAppId().isEmpty()) {
                            XDView.openWebView("https://www.sdk-vendor.example/oauth/sdk_qq_login",XDStartView.this);
                        } else {
                            showQQLogin();
                        }
                        try {
                            JSONObject p = new JSONObject();
                            p.put(XDSensorsAnalyticsProperties.LT_01, "qq");
                            SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, p);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (v.getId() == Res.id("xd")) {
                        // Closes first and then opens the account login view, the reverse of the
                        // order used when no third-party option exists.
                        close();
                        overridePendingTransition(0, 0);
                        XDPlatform.getInstance().openLoginView();
                        try {
                            JSONObject p = new JSONObject();
                            p.put(XDSensorsAnalyticsProperties.LT_01, "xd");
                            SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, p);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (v.getId() == Res.id("youke")) {
                        // Guest login is left to XDPlatform.checkGuester; this branch only adds
                        // the "guest" analytics event.
                        XDPlatform.checkGuester();
                        try {
                            JSONObject p = new JSONObject();
                            p.put(XDSensorsAnalyticsProperties.LT_01, "guest");
                            SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, p);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (v.getId() == Res.id("hint_button")) {
                        // Feeds the five-tap counter in onClickHintView; no analytics event is
                        // sent for it.
                        onClickHintView();
                    } else if (v.getId() == Res.id("taptap")) {
                        //tapTap授权
                        XDStartView.this.showTapTapLogin(XDStartView.this);
                    }
                }
            }
        };

        // The login buttons share one XDClickProxy wrapping the listener, while the hint button is
        // given the listener directly.
        XDClickProxy clickProxy = new XDClickProxy(click);
        guest.setOnClickListener(clickProxy);
        weixin.setOnClickListener(clickProxy);
        qq.setOnClickListener(clickProxy);
        qqBottom.setOnClickListener(clickProxy);
        taptap.setOnClickListener(clickProxy);
        xd.setOnClickListener(clickProxy);
        hintButton.setOnClickListener(click);
        // Both helpers look up views in the start_youke layout, so they must run after
        // setContentView.
        this.setUpCloseButton();
        this.handleLegalAffairs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reports a fixed request code 10 with RESULT_CANCELED and no data whenever this activity
        // is destroyed.
        XDPlatform.onActivityResultData(
                10, RESULT_CANCELED, null);
    }

    private void handleLegalAffairs() {
        // The privacy link works whether or not the checkbox is ticked.
        View v = this.findViewById(Res.id("legal_info"));
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                XDView.openWebView("https://www.sdk-vendor.example/privacy");
            }
        });
    }

    /**
     * 用微信第三方授权直接拉取微信应用进行授权
     */
    public void showWXLogin(Context mcontext){
        // send oauth request
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "xdcompt";
        // The Handler binds to the calling thread's looper, here the UI thread of the click, so
        // sendReq runs there 500 ms later while the progress bar is already showing.
        Handler wxTimeOutHandler = new Handler();
        final Runnable wxtimeOut = new Runnable() {
            public void run() {
                WXAPIHelper.getWxApi().sendReq(req);
                XDPlatform.isIn3rdActivity = true;
            }
        };
        wxTimeOutHandler.postDelayed(wxtimeOut,500);
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
    }

    public void showTapTapLogin(Context mcontext){
        // The TapTap callback is registered before the delayed login call is queued.
        TapTapAPIHelper.INSTANCE.getLoginManager().registerCallback(TapTapAPIHelper.INSTANCE.getCallbackManager(), TapTapAPIHelper.INSTANCE.getCallback());
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
        // Unlike the WeChat path, the flag is set at once rather than inside the delayed runnable.
        XDPlatform.isIn3rdActivity = true;
        Handler tapTapTimeOutHandler = new Handler();
        final Runnable tapTaptimeout = new Runnable() {
            public void run() {
                TapTapAPIHelper.INSTANCE.getLoginManager().logInWithReadPermissions(XDStartView.this,
                        new String[]{"public_profile"});
            }
        };
        tapTapTimeOutHandler.postDelayed(tapTaptimeout, 500);
    }

    //超时
    private static Handler handlerTimer = new Handler();
    private static Runnable runnable = new Runnable() {
        public void run() {
            try {
                XDPlatform.dismissProgressBar();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //转发授权回调结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to XDPlatform before default handling, whatever its request code.
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
    public void showQQLogin(){
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(),"等待应用授权",false,false);
        XDPlatform.isIn3rdActivity = true;
        Handler qqTimeOutHandler = new Handler();
        final Runnable qqtimeout = new Runnable() {
            @Override
            public void run() {
                // mContext is this activity, set in onCreate, which is why it can be cast to
                // Activity for the QQ login call.
                QQAPIHelper.getQqApi().login((Activity) mContext, "get_user_info", QQAPIHelper.getLoginListener());
            }
        };
        qqTimeOutHandler.postDelayed(qqtimeout,500);
    }

    protected void setUpCloseButton() {
        ImageButton close = ((ImageButton) this.findViewById(Res.id("close")));
        View.OnClickListener click = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == Res.id("close")) {
                    // The close button and the back key both report result 5 with an empty
                    // message.
                    // The activity is closed before the result callback runs.
                    close();
                    overridePendingTransition(0, 0);
                    XDCore.getInstance().getRetInfo().onResult(5, "");
                }
            }
        };
        close.setOnClickListener(click);
    }

    /**
     * Holds the last five hint-tap times; static, so the history outlives a single instance of
     * this activity.
     */
    private static long[] mHints = new long[5];

    public void onClickHintView() {
        // Shifts out the oldest time and appends the newest; e.g. taps at 1000, 2000, 3000, 4000
        // and 5500 ms give 5500 - 1000 = 4500, which is within 5000 and triggers.
        System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
        //记录最近一次点击时间
        mHints[mHints.length - 1] = SystemClock.uptimeMillis();
        //5秒内连续点击5次时触发
        if (SystemClock.uptimeMillis() - mHints[0] <= 5000) {
            Log.e(TAG, "version");
            // Clearing the history means another five taps are needed before the next trigger;
            // zero entries count as time 0.
            mHints = new long[5];//重置点击记录
            TextView versionTextView = this.findViewById(Res.id("version"));
            // The first trigger reveals the SDK version while the text is invisible; a later
            // trigger, once it is visible, sends diagnostics instead.
            if (versionTextView.getVisibility() == View.INVISIBLE) {
                versionTextView.setText(XDPlatform.getSDKVersion());
                versionTextView.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "sendUsageAndDiagnosticsInformation");
                XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The immersive flags are reapplied whenever this window regains focus.
            hideNavigationBar();
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, before super, including when the user returns from a third-party
        // authorization app.
        XDPlatform.thirdAuthTimeout();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reported after the default back handling has begun finishing the activity, the same
        // order as the close button.
        XDCore.getInstance().getRetInfo().onResult(5, "");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void  hideNavigationBar(){
        // The flags are only set on KitKat and later; older versions keep the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().setAttributes(params);
        }
    }
}
