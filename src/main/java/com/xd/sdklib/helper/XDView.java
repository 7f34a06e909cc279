/*
 * Builds the SDK's account screens on top of XDViewCore: login, two-step verification, account
 * binding for guests, registration, the user center, third-party sign-in and the server list. Most
 * show methods replace the dialog content with setView, look up widgets by resource name through
 * Res, wire listeners, call setUpCloseButton and then show, so each screen takes the place of the
 * previous one inside the same view. Buttons lead to other show methods, to web pages opened with
 * openWebView, or to the QQ, WeChat and TapTapAPIHelper sign-in flows, and many taps also send a
 * SensorsDataAPI event whose failures are only printed. Shared state lives in static flags on
 * XDPlatform (isBinding, isIn3rdActivity, isNeedCallback), in the XDUser session, and in a static
 * tap history used by the hidden version display.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields such as context_, isLandscape, progressDialog, history and all, and helpers such as
 * setView, show, dismiss and openWebView, are not declared here, so they come from XDViewCore or
 * its ancestors.
 */
public class XDView extends XDViewCore {
    /**
     * Log tag for this class; it is the plain simple class name, so log lines from subclasses
     * still read "XDView".
     */
    public static final String TAG = XDView.class.getSimpleName();
    public XDView(Context context) {
        super(context);
    }
    /**
     * The landscape flag is only forwarded to XDViewCore; this class later reads isLandscape and
     * XDPlatform.getLandscape() to adjust margins and the logo.
     */
    public XDView(Context context, Boolean landscape) {
        super(context, landscape);
    }

    /**
     * Second-factor screen shown after a password login needs a code; uid feeds the code sender,
     * phoneNumber is only displayed, and username and password are kept only so the back button
     * can refill the login form.
     */
    public void showTwoAuth(final String uid, String phoneNumber, final String username, final String password) {
        setView(Res.layout("xdsdk__twoauth"), AnimationEnum.PUSH);
        TextView phone = (TextView) findViewById(Res.id("phone_number"));
        final TextView code = (TextView) findViewById(Res.id("code"));
        Button action = (Button) findViewById(Res.id("action"));
        Button submit = (Button) findViewById(Res.id("submit"));

        // The helper is created for its side effects on the action button and is not kept in a
        // field; the uid tells it which account to send the code for.
        new VerificationHelper(action, uid);
        phone.setText(phoneNumber);
        // Pressing the keyboard action in the code field submits just like the submit button, and
        // returning true consumes the action so the keyboard does not move focus on.
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitTwoAuth(code);
                return true;
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTwoAuth(code);
            }
        });
        // Back returns to the login form with the POP animation and the saved credentials, so the
        // user does not have to type them again.
        findViewById(Res.id("back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogin(AnimationEnum.POP, username, password);
            }
        });
        // The close button is tagged "Login" before setUpCloseButton wires it, so that wiring can
        // tell which screen is being closed.
        findViewById(Res.id("close")).setTag("Login");
        setUpCloseButton();

        show();
    }

    /**
     * No-argument entry point: the PUSH animation with empty fields.
     */
    @Override
    public void showLogin() {
        showLogin(AnimationEnum.PUSH);
    }

    /**
     * Delegates with null prefill values; TextView.setText(null) shows an empty field, so nothing
     * has to be special-cased below.
     */
    @Override
    public void showLogin(AnimationEnum anim) {
        showLogin(anim, null, null);
    }

    /**
     * Main login form. Third-party buttons are shown or hidden from XDPlatform switches, and one
     * shared click listener sends every button through the privacy-checkbox gate before acting.
     * usernameValue and passwordValue may be null and come from showTwoAuth's back button.
     */
    public void showLogin(AnimationEnum anim, String usernameValue, String passwordValue) {
        setView(Res.layout("login"), anim);
        Button forgetPassword = (Button) findViewById(Res.id("forget_password"));
        Button switcher = (Button) findViewById(Res.id("switchToRegister"));
        ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
        backButton.setVisibility(View.VISIBLE);
        final Button login = (Button) findViewById(Res.id("loginButton"));
        ImageView logo = (ImageView) findViewById(Res.id("xd_logo"));
        ImageButton qq = (ImageButton) findViewById(Res.id("qqLogin"));
        ImageButton vc = (ImageButton) findViewById(Res.id("verycdLogin"));
        ImageButton vc2 = (ImageButton) findViewById(Res.id("verycd"));
        ImageButton wx = (ImageButton) findViewById(Res.id("weixinLogin"));
        ImageButton guest = (ImageButton) findViewById(Res.id("youke"));
        final EditText username = (EditText) findViewById(Res.id("username"));
        final EditText password = (EditText) findViewById(Res.id("password"));
        final CheckBox legal = (CheckBox) findViewById(Res.id("legal_check"));

        // Prefill from the caller; null leaves the field empty.
        username.setText(usernameValue);
        password.setText(passwordValue);
        LinearLayout leagalLinearLayout = (LinearLayout)findViewById(Res.id("legal_ll"));
        LinearLayout guestLoginLinearLayout=(LinearLayout)findViewById(Res.id("guest_loging_ll"));
        LinearLayout otherLoginTypeLinearLayout=(LinearLayout)findViewById(Res.id("other_login_type_ll"));
        View hintButton = findViewById(Res.id("hint_button"));

        // Both VC buttons (the inline one and the standalone one) follow the same switch, and both
        // go to showVCLogin through the listener.
        if(!XDPlatform.getInstance().isHideVC()){
            vc.setVisibility(View.VISIBLE);
            vc2.setVisibility(View.VISIBLE);
        }else{
            // 隐藏verycd登录
            vc.setVisibility(View.GONE);
            vc2.setVisibility(View.GONE);
        }

        // WeChat is hidden either by configuration or when no WeChat app id has been set, since
        // the native flow in showWXLogin needs that id.
        if(XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals("")){
            wx.setVisibility(View.GONE);
            // 隐藏微信登录
        }
        if(XDPlatform.getInstance().isHideQQ()){
            // 隐藏QQ登录
            qq.setVisibility(View.GONE);
        }
        // Uses the same WeChat test as above combined with the QQ test. When neither third-party
        // option is left, the back button and the "other login types" row are hidden and the guest
        // button depends on isHideGuester. Otherwise the legal row is made invisible and the guest
        // row removed. The layout therefore differs between these two cases.
        if((XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals("")) && XDPlatform.getInstance().isHideQQ()) {
            backButton.setVisibility(View.INVISIBLE);
            otherLoginTypeLinearLayout.setVisibility(View.GONE);
            if(XDPlatform.getInstance().isHideGuester()){
                guest.setVisibility(View.GONE);
            }
            else{
                guest.setVisibility(View.VISIBLE);
            }
            // Layout tweak for landscape in the no-third-party case only; the other branch never
            // touches the logo.
            if(XDPlatform.getLandscape()){
                //横屏时，登录界面不展示logo
                logo.setVisibility(View.GONE);
                //横屏时，登录header左右边距
                LinearLayout login_table_ll = (LinearLayout) findViewById(Res.id("login_table_ll"));
                LinearLayout.LayoutParams login_table_ll_lp = (LinearLayout.LayoutParams)login_table_ll.getLayoutParams();
                // setMargins takes raw pixels, so these 28s are not scaled by screen density,
                // unlike the dp2px margins used in the user center.
                login_table_ll_lp.setMargins(28,0,28,0);
            }
            else{
                logo.setVisibility(View.VISIBLE);
            }
        }else{
            // INVISIBLE keeps the legal row's space in the layout while hiding it, whereas GONE on
            // the guest row frees its space.
            leagalLinearLayout.setVisibility(View.INVISIBLE);
            guestLoginLinearLayout.setVisibility(View.GONE);
        }
        // One listener for all login-screen buttons, branching on view id. The checkbox test comes
        // first, so an unchecked box blocks every one of them, back and forget-password included,
        // and only an alert is shown.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                if (!legal.isChecked()) {
                    XDView.alert(v.getContext(), "进入游戏前，请先阅读并同意《星河用户隐私权声明》。", "操作提示", null, null, "返回", null);
                } else {
                    // Res.id returns runtime ints, so ids are compared with if/else instead of a
                    // switch on constants.
                    int id = v.getId();
                    if (id == Res.id("switchToRegister")) {
                        showRegister(false);
                    } else if (id == Res.id("forget_password")) {
                        // The web page is opened first and the tracking event is sent after it; a
                        // tracking failure is printed and does not undo the navigation.
                        openWebView("https://www.vendor.example/security/forget_pass/");
                        // forget_password page
                        try
                        {
                            // A new JSONObject per event; put can throw JSONException, which is
                            // why each event sits in its own try block.
                            JSONObject properties = new JSONObject();
                            properties.put(XDSensorsAnalyticsProperties.FT_01, "1");// 忘记密码
                            SensorsDataAPI.sharedInstance(XDView.this.context_).track(XDSensorsAnalyticsProperties.FT, properties);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    } else if (id == Res.id("loginButton")) {
                        // Both fields are passed as widgets rather than strings, so submitLogin
                        // reads their current text itself.
                        submitLogin(username, password);
                    } else if (id == Res.id("qqLogin")) {
                        // In emulator mode QQ login goes through XDPlatform's own login view
                        // instead of the QQ client or web flow in showQQLogin.
                        if (XDCore.isEmulatorPay()) {
                            XDPlatform.getInstance().openLoginViewAndQQ();
                        } else {
                            showQQLogin(false);
                        }

                        try
                        {
                            JSONObject properties = new JSONObject();
                            properties.put(XDSensorsAnalyticsProperties.XT_02, "qq") ;
                            SensorsDataAPI.sharedInstance(XDView.this.context_).track(XDSensorsAnalyticsProperties.LT, properties);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    } else if (id == Res.id("verycdLogin") || id == Res.id("verycd")) {
                        showVCLogin(false);

                        try
                        {
                            JSONObject properties = new JSONObject();
                            properties.put(XDSensorsAnalyticsProperties.XT_02, "verycd");
                            SensorsDataAPI.sharedInstance(XDView.this.context_).track(XDSensorsAnalyticsProperties.LT, properties);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    } else if (id == Res.id("weixinLogin")) {

                        // Same emulator split as QQ: emulators get the QR-code page, devices try
                        // the app flow in showWXLogin, which sends its own tracking event.
                        if (XDCore.isEmulatorPay()) {
                            XDPlatform.getInstance().openWechatQRCode();
                        } else {
                            showWXLogin(context_);
                        }

                    } else if (id == Res.id("back")) {
                        // The order matters: this dialog is dismissed, the platform login entry is
                        // reopened with the stored listener, and only then is the container
                        // activity finished.
                        dismiss();
                        XDPlatform.getInstance().openLogin(XDPlatform.getLis());

                        finishContainerActivity();
                    } else if (id == Res.id("youke")) {
                        // checkGuester either creates a new guest account or checks the stored
                        // one; the event is sent regardless of the result.
                        checkGuester();

                        try
                        {
                            JSONObject properties = new JSONObject();
                            properties.put(XDSensorsAnalyticsProperties.LT_01, "guest");//游客登录
                            SensorsDataAPI.sharedInstance(XDView.this.context_).track(XDSensorsAnalyticsProperties.LT, properties);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    } else if (id == Res.id("hint_button")) {
                        // The hidden hint button feeds the five-tap counter in onClickHintView.
                        onClickHintView();
                    }
                }
            }
        };
        // Any editor action in either field submits. It returns false for Enter key events so they
        // are not consumed and true for soft-keyboard actions; both paths call submitLogin once
        // per callback.
        TextView.OnEditorActionListener action = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    submitLogin(username, password);
                    return false;
                } else {
                    submitLogin(username, password);
                    return true;
                }
            }
        };

        // 用户隐私链接
        findViewById(Res.id("legal_info")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebView("https://www.vendor.example/privacy");
            }
        });


        // The same action listener is shared by both fields, so submitting from the username field
        // also sends the password field's current text.
        username.setOnEditorActionListener(action);
        password.setOnEditorActionListener(action);

        // Every button in the form is bound to the same gated listener; hint_button is included,
        // so the checkbox must also be ticked for the hidden counter to advance.
        switcher.setOnClickListener(listener);
        login.setOnClickListener(listener);
        qq.setOnClickListener(listener);
        vc.setOnClickListener(listener);
        vc2.setOnClickListener(listener);
        wx.setOnClickListener(listener);
        backButton.setOnClickListener(listener);
        forgetPassword.setOnClickListener(listener);
        guest.setOnClickListener(listener);
        hintButton.setOnClickListener(listener);


        setUpCloseButton();

        show();
    }

    /**
     * Picks the bind screen variant from the platform switch; both variants set
     * XDPlatform.isBinding to true.
     */
    @Override
    public void showBind(boolean showBack) {
        if (XDPlatform.getInstance().isUseTapTap())
        {
            showBindWithTapTap(AnimationEnum.PUSH, showBack);
        }
        else
        {
            showBind(AnimationEnum.PUSH, showBack);
        }
    }

    /**
     * Bind (account upgrade) screen reusing the login layout. It marks XDPlatform.isBinding so
     * later login results can be handled as a bind, and only the back button clears that flag
     * again.
     */
    @Override
    public void showBind(AnimationEnum anim, boolean showBack) {
        // 标记当前页面为绑定页面
        XDPlatform.isBinding = true;
        // The same layout as showLogin, so the widget ids below match that method; only labels and
        // visibility change.
        setView(Res.layout("login"), anim);

        Button forgetPassword = (Button) findViewById(Res.id("forget_password"));
        Button switcher = (Button) findViewById(Res.id("switchToRegister"));
        ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
        if (showBack) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

        Button login = (Button) findViewById(Res.id("loginButton"));
        // The login button is relabelled, but it still calls submitLogin; the isBinding flag set
        // above is what sets the two apart.
        login.setText("账号升级");
        ImageButton qq = (ImageButton) findViewById(Res.id("qqLogin"));
        ImageButton vc = (ImageButton) findViewById(Res.id("verycdLogin"));
        ImageButton wx = (ImageButton) findViewById(Res.id("weixinLogin"));
        EditText username = (EditText) findViewById(Res.id("username"));
        EditText password = (EditText) findViewById(Res.id("password"));
        LinearLayout leagalLinearLayout = (LinearLayout)findViewById(Res.id("legal_ll"));
        LinearLayout guestLoginLinearLayout=(LinearLayout)findViewById(Res.id("guest_loging_ll"));
        LinearLayout otherLoginTypeLinearLayout=(LinearLayout)findViewById(Res.id("other_login_type_ll"));

        if(XDPlatform.getInstance().isHideVC()){
            //隐藏VCCD登录
            vc.setVisibility(View.GONE);
        }
        if(XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals("")){
            //隐藏微信登录
            wx.setVisibility(View.GONE);
        }
        if(XDPlatform.getInstance().isHideQQ()){
            //隐藏QQ登录
            qq.setVisibility(View.GONE);
        }
        // Unlike showLogin, the third-party row is always shown here and the legal/guest rows are
        // always hidden, whatever the QQ and WeChat switches say.
        otherLoginTypeLinearLayout.setVisibility(View.VISIBLE);
        leagalLinearLayout.setVisibility(View.INVISIBLE);
        guestLoginLinearLayout.setVisibility(View.GONE);
        // There is no privacy-checkbox gate on this screen; each id goes straight to its action,
        // and the third-party calls pass true to mark that they come from binding.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                if (id == Res.id("switchToRegister")) {
                    showRegister(true);
                } else if (id == Res.id("forget_password")) {
                    openWebView("https://www.vendor.example/security/forget_pass/");
                    // forget_password page
                } else if (id == Res.id("loginButton")) {
                    submitLogin(username, password);
                } else if (id == Res.id("qqLogin")) {
                    showQQLogin(true);
                } else if (id == Res.id("verycdLogin")) {
                    showVCLogin(true);
                } else if (id == Res.id("weixinLogin")) {
                    showWXLogin(v.getContext());
                } else if (id == Res.id("back")) {
                    // Clearing the flag before leaving is needed; otherwise later logins would
                    // still be handled as binds.
                    XDPlatform.isBinding = false;
                    showUserCenter();
                }
            }
        };
        // Same Enter/IME rule as in showLogin: submits either way and returns false only for Enter
        // key events.
        TextView.OnEditorActionListener action = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    submitLogin(username, password);
                    return false;
                } else {
                    submitLogin(username, password);
                    return true;
                }
            }
        };

        username.setOnEditorActionListener(action);
        password.setOnEditorActionListener(action);

        // Every click here goes through one XDClickProxy wrapping the listener instead of the
        // listener directly, unlike showLogin.
        XDClickProxy clickProxy = new XDClickProxy(listener);
        switcher.setOnClickListener(clickProxy);
        login.setOnClickListener(clickProxy);
        qq.setOnClickListener(clickProxy);
        vc.setOnClickListener(clickProxy);
        wx.setOnClickListener(clickProxy);
        backButton.setOnClickListener(clickProxy);
        forgetPassword.setOnClickListener(clickProxy);

        setUpCloseButton();

        show();
    }

    /**
     * IUiListener from the Tencent SDK; it only logs, and subclasses override doComplete to act on
     * a non-empty JSON response.
     */
    private class BaseUiListener implements IUiListener {
        /**
         * Null responses and empty JSON objects both count as failure and stop here; only a
         * response with at least one key reaches doComplete. A response that is not a JSONObject
         * would fail at the cast below with ClassCastException.
         */
        public void onComplete(Object response) {
            if(null == response){
                Log.d("返回为空","登录失败");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if(null != jsonResponse && jsonResponse.length() == 0){
                Log.d("返回为空","登录失败");
                return;
            }
            Log.d("登录成功", response.toString());
            doComplete(jsonResponse);
        }

        /**
         * Hook for subclasses; the base class does nothing with the response.
         */
        protected void doComplete(JSONObject values) {

        }

        public void onError(UiError e) {
            Log.d("error", "onError: " + e.errorDetail);
        }

        public void onCancel() {
            Log.d("取消", "onCancel: ");
        }
    }

    /**
     * Bind screen variant with its own layout offering QQ, WeChat and TapTapAPIHelper sign-in;
     * like showBind it sets isBinding and clears it only on back.
     */
    public void showBindWithTapTap(AnimationEnum anim, boolean showBack) {
        XDPlatform.isBinding = true;
        setView(Res.layout("xdsdk__bind_taptap"), anim);

        ImageButton backButton = (ImageButton) findViewById(Res.id("back"));

        if (showBack) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

        ImageButton qqBottom = (ImageButton) findViewById(Res.id("qq_bottom"));
        LinearLayout wx = (LinearLayout) findViewById(Res.id("weixin"));
        LinearLayout taptap = (LinearLayout) findViewById(Res.id("taptap"));

        if(XDPlatform.getInstance().isHideWX() || XDCore.getWXAppId().equals("")){
            //隐藏微信登录
            wx.setVisibility(View.GONE);
        }
        if(XDPlatform.getInstance().isHideQQ()){
            qqBottom.setVisibility(View.GONE);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                 // Back clears the binding flag before returning to the user center, as in
                 // showBind.
                 if (id == Res.id("back")) {
                     XDPlatform.isBinding = false;
                     showUserCenter();
                 } else if ( id == Res.id("qq_bottom") ) {
                    showQQLogin(true);
                } else if ( id == Res.id("weixin")) {
                    showWXLogin(v.getContext());
                } else if ( id == Res.id("taptap")) {
                    // The cast requires the clicked view's context to be an Activity; a plain
                    // Context would throw ClassCastException here.
                    showTapTapLogin((Activity)v.getContext());
                }
            }
        };

        XDClickProxy clickProxy = new XDClickProxy(listener);
        qqBottom.setOnClickListener(clickProxy);
        wx.setOnClickListener(clickProxy);
        backButton.setOnClickListener(clickProxy);
        taptap.setOnClickListener(clickProxy);

        setUpCloseButton();

        show();
    }

    /**
     * Phone registration form. The country code and phone number feed a VerificationHelper for the
     * SMS code, and the submit button is gated on the legal checkbox.
     */
    @Override
    public void showRegister(Boolean isFromBindView) {
        setView(Res.layout("xdsdk__page_register"), AnimationEnum.PUSH);

        final EditText username = (EditText) findViewById(Res.id("username"));
        final EditText password = (EditText) findViewById(Res.id("password"));
        final EditText countryCode = (EditText) findViewById(Res.id("country_code"));
        final EditText phoneNumber = (EditText) findViewById(Res.id("phone_number"));
        final EditText code = (EditText) findViewById(Res.id("code"));
        final TextView plus = (TextView) findViewById(Res.id("plus"));
        TextView action = (TextView) findViewById(Res.id("action"));

        // Only afterTextChanged does work; the other two callbacks are required by TextWatcher.
        countryCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the "+" prefix only while a country code is present: typing "86" shows
                // "+", clearing the field sets the label to null, which TextView shows as empty.
                plus.setText(s.length() > 0 ? "+" : null);
            }
        });

        // The helper reads the country code and phone number widgets itself when the action button
        // is used; it is not kept in a field.
        VerificationHelper helper = new VerificationHelper(action, countryCode, phoneNumber);
        helper.setMaxRetryCount(999, new Runnable() {
            @Override
            public void run() {
                // Switches to the username/password registration form, carrying over whatever was
                // typed in the two fields; when this runs is up to VerificationHelper.
                showRegister_(isFromBindView, username.getText().toString(), password.getText().toString());
            }
        });

        // The checkbox is looked up once when the listener is created and kept in the listener's
        // field, not looked up on each click.
        findViewById(Res.id("submit")).setOnClickListener(new View.OnClickListener() {
            private CheckBox legal = (CheckBox) findViewById(Res.id("legal_check"));
            @Override
            public void onClick(View view) {
                // With the box unchecked only an alert is shown and nothing is submitted; the
                // agreement links below are not gated.
                if (!legal.isChecked()) {
                    XDView.alert(view.getContext(), "请详细阅读并同意《用户协议及隐私政策》", "操作提示", null, null, "返回", null);
                } else {
                    submitRegister(username, password, countryCode, phoneNumber, code);
                }
            }
        });

        findViewById(Res.id("legal_info1")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebView("https://www.vendor.example/agreement/");
            }
        });

        findViewById(Res.id("legal_info2")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebView("https://www.vendor.example/contract/");
            }
        });

        // Tagged "Register" before setUpCloseButton, in the same way showTwoAuth tags "Login".
        findViewById(Res.id("close")).setTag("Register");
        setUpBackButton(isFromBindView);
        setUpCloseButton();

        show();
    }

    /**
     * Username/password registration with a confirm field; reached from the runnable in
     * showRegister, carrying the typed values over.
     */
    private void showRegister_(Boolean isFromBindView, CharSequence un, CharSequence pw) {
        // A null animation is passed, so the switch from the phone form uses whatever default
        // setView applies for null.
        setView(Res.layout("register"), null);

        final EditText username = (EditText) findViewById(Res.id("reg_username"));
        final EditText password = (EditText) findViewById(Res.id("reg_password"));
        final EditText confirm = (EditText) findViewById(Res.id("reg_confirm"));

        // The values are CharSequences copied from the other form; the confirm field always starts
        // empty.
        username.setText(un);
        password.setText(pw);

        Button securityButton = (Button) findViewById(Res.id("securityState"));
        final CheckBox checkBox = (CheckBox) findViewById(Res.id("register_checkbox"));

        View.OnClickListener viewActionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                int id = clickedView.getId();
                if (id == Res.id("securityState")) {
                    openWebView("https://www.vendor.example/privacy");
                }
            }
        };

        securityButton.setOnClickListener(viewActionClickListener);
        // Same Enter/IME rule as the login forms, here calling the three-field submitRegister
        // overload.
        TextView.OnEditorActionListener action = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    submitRegister(username, password, confirm);
                    return false;
                } else {
                    submitRegister(username, password, confirm);
                    return true;
                }
            }
        };

        username.setOnEditorActionListener(action);
        password.setOnEditorActionListener(action);
        confirm.setOnEditorActionListener(action);

        final Button register = (Button) findViewById(Res.id("registerButton"));
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegister(username, password, confirm);
            }
        });

        // The register button's enabled state follows the checkbox only after the first change;
        // its state before any tap is whatever the layout gives it. The Enter/IME path above
        // ignores this enabled state.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    register.setEnabled(true);
                } else {
                    register.setEnabled(false);
                }
            }
        });

        // Tags, back and close buttons are set up in the same order as in showRegister.
        findViewById(Res.id("close")).setTag("Register");
        setUpBackButton(isFromBindView);
        setUpCloseButton();
        show();
    }

    /**
     * Wraps the animated version and logs any NullPointerException instead of crashing, which
     * covers user data being missing while the screen is filled in.
     */
    @Override
    public void showUserCenter() {
        try {
            showUserCenter(AnimationEnum.POP);
        } catch (NullPointerException e) {
            Log.e("XDSDK", "Load user data failed.");
        }
    }

    /**
     * User center. It starts with a default portrait, then for non-guests hides the upgrade row,
     * adjusts margins per orientation, prefetches two service values and loads the remote avatar.
     * Logout, upgrade, security and service rows behave differently for guests.
     */
    @Override
    public void showUserCenter(AnimationEnum anim) {
        setView(Res.layout("usercenter"), anim);
        try {
            JSONObject properties = new JSONObject();
            properties.put(XDSensorsAnalyticsProperties.UT_01, "1"); // 中心
            SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT, properties);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout upgradeAcount = (LinearLayout) findViewById(Res.id("upgradeAcount"));
        Button logoutButton = (Button) findViewById(Res.id("logoutButton"));
        final ImageView portrait = (ImageView)findViewById(Res.id("userPortrait"));

        // The default image is shown at once with an 8 dp white border; for non-guests it is
        // replaced later by the downloaded avatar with a 2 dp border.
        Bitmap bitmap = BitmapFactory.decodeResource(context_.getResources(), Res.drawable("xd_default_portrait"));
        portrait.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap, DensityUtil.dp2px(context_, 8)));//白边

        // Everything in this block applies only to non-guest users; guests keep the default
        // portrait and the visible upgrade row.
        if (!XDUser.getUser().isGuester()) {
            upgradeAcount.setVisibility(View.GONE);
            LinearLayout security = (LinearLayout) findViewById(Res.id("security"));
            LinearLayout service = (LinearLayout) findViewById(Res.id("service"));
            LinearLayout leftLayout = (LinearLayout)findViewById(Res.id("leftLayout"));
            LinearLayout.LayoutParams securityLayoutParames = (LinearLayout.LayoutParams)security.getLayoutParams();
            LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();

            // Landscape and portrait use different dp margins; in portrait the logout button also
            // gets a 50 dp top margin, white text and the pay_submit background.
            if(isLandscape){
                securityLayoutParames.setMargins(0,DensityUtil.dp2px(context_,31.5f),0,0);
                leftLayoutParams.setMargins(DensityUtil.dp2px(context_,42),DensityUtil.dp2px(context_,45),0,0);
                // In landscape the service row is given the same LayoutParams object as the
                // security row, so the margin changes made here apply to both.
                service.setLayoutParams(securityLayoutParames);
            }
            else{
                securityLayoutParames.setMargins(0,DensityUtil.dp2px(context_,8),0,0);
                leftLayoutParams.setMargins(0,DensityUtil.dp2px(context_,8),0,0);

                LinearLayout.LayoutParams logoutParams = (LinearLayout.LayoutParams)logoutButton.getLayoutParams();
                logoutParams.setMargins(0,DensityUtil.dp2px(context_,50),0,0);
                logoutButton.setLayoutParams(logoutParams);
                logoutButton.setTextColor(Color.parseColor("#FFFFFF"));
                logoutButton.setBackgroundResource(Res.drawable("pay_submit"));
            }
            security.setLayoutParams(securityLayoutParames);
            leftLayout.setLayoutParams(leftLayoutParams);

            // Both fetches start here, before the user leaves the center; showBindPhone calls
            // fetchAutoLoginUrl again with a callback because it must wait for the result.
            XDLoginService.fetchAutoLoginUrl();
            XDLoginService.fetchGameName();

            TextView usernameText = (TextView)findViewById(Res.id("username"));
            usernameText.setText(XDUser.getUserName());
            // Falls back from getXdId to getID when the first is null or empty, so the avatar
            // request always has some id in the query.
            String uid = XDUser.getUser().getXdId();
            if (uid == null || uid.length() == 0)
            {
                uid = XDUser.getUser().getID();
            }
            // The avatar arrives asynchronously; only onSuccess is handled, so on failure the
            // default portrait stays.
            XDHTTPService.getImage("https://bbs.vendor.example/ucenter/avatar.php?uid=" + uid, new XDHTTPService.bitmapHandler() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    portrait.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(bitmap, DensityUtil.dp2px(context_, 2)));
                }
            });

        }

        // Logout sends its event first, then asks for confirmation. Guests get a bind-or-leave
        // choice, others a plain cancel/confirm; the actual logout runs only from the second
        // handler of each alert.
        logoutButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 统计登出
                try {
                    JSONObject properties = new JSONObject();
                    properties.put(XDSensorsAnalyticsProperties.UT_02, "logout"); // 登出
                    properties.put(XDSensorsAnalyticsProperties.UT_06, XDUser.getUser().isGuester() ? "guest":"official" );
                    SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT, properties);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                // Guests are pushed toward binding because logging out may lose the guest account;
                // the first handler opens the bind screen with back enabled.
                if(XDUser.getUser().isGuester()){
                    XDView.alert(context_, "您现在使用的是游客账号，注销后容易丢失账号信息，建议您绑定星河账号！", "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showBind(true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The local session is cleared before the platform logout starts, and
                            // the progress bar shown on the current activity is dismissed in
                            // done().
                            XDUser.logout();
                            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                            XDPlatform.getInstance().logout(new XDNotification.Logout(){
                                public void done()
                                {
                                    XDPlatform.dismissProgressBar();
                                    // For guests isNeedCallback picks the result: if it is false
                                    // it is set to true and result code 6 is reported, otherwise
                                    // code 7. The user center then closes.
                                    if (!XDPlatform.isNeedCallback )
                                    {
                                        XDPlatform.isNeedCallback = true;
                                        XDCore.getInstance().getRetInfo().onResult(6, "");
                                    } else {
                                        XDCore.getInstance().getRetInfo().onResult(7, "");
                                    }
                                    XDView.close();
                                }
                            });
                        }
                    }, "马上绑定", "继续退出");
                }
                else {
                    // The first handler is empty, so that choice only dismisses the alert.
                    XDView.alert(context_, "确定要退出？", "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            XDUser.logout();
                            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity());
                            XDPlatform.getInstance().logout(new XDNotification.Logout(){
                                public void done()
                                {
                                    XDPlatform.dismissProgressBar();
                                    // Unlike the guest path, a false isNeedCallback is only reset
                                    // to true and no result is reported; only a true value reports
                                    // code 7.
                                    if (!XDPlatform.isNeedCallback )
                                    {
                                        XDPlatform.isNeedCallback = true;
                                    } else {
                                        XDCore.getInstance().getRetInfo().onResult(7, "");
                                    }
                                    XDView.close();
                                }
                            });
                        }
                    }, "取消", "确定");
                }
            }
        });

        // Upgrading always opens the bind screen with back enabled; the event is sent after the
        // screen change and always marks the user as guest.
        upgradeAcount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBind(true);

                // 统计账号升级事件
                try {
                    JSONObject properties = new JSONObject();
                    properties.put(XDSensorsAnalyticsProperties.UT_02, "upgrade"); // 账号升级
                    properties.put(XDSensorsAnalyticsProperties.UT_06, "guest");
                    SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT, properties);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayout securityButton = (LinearLayout)findViewById(Res.id("security"));
        LinearLayout serviceButton = (LinearLayout)findViewById(Res.id("service"));

        // Guests are asked to upgrade first and the answer is tracked as "now" or "later" under
        // "security"; others go straight to the security web page.
        securityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 统计安全中心事件
                try {
                    JSONObject properties = new JSONObject();
                    properties.put(XDSensorsAnalyticsProperties.UT_02, "security"); // 进入安全中心
                    properties.put(XDSensorsAnalyticsProperties.UT_06, XDUser.getUser().isGuester() ? "guest":"official" );
                    SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT, properties);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if (XDUser.getUser().isGuester()) {
                    XDView.alert(context_, "游客需要先升级账号，是否现在去升级？", "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showBind(true);
                            // 统计立即点击事件
                            try {
                                JSONObject properties = new JSONObject();
                                properties.put(XDSensorsAnalyticsProperties.TT_01, "1"); // TT_01（展示事件）
                                properties.put(XDSensorsAnalyticsProperties.TT_02, "now");
                                properties.put(XDSensorsAnalyticsProperties.TT_04, "security"); // TT_04("安全中心")
                                SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.TT, properties);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 统计稍后再说事件
                            try {
                                JSONObject properties = new JSONObject();
                                properties.put(XDSensorsAnalyticsProperties.TT_01, "1"); // TT_01（展示事件）
                                properties.put(XDSensorsAnalyticsProperties.TT_02, "later");
                                properties.put(XDSensorsAnalyticsProperties.TT_04, "security"); // TT_04（"安全中心"）
                                SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.TT, properties);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, "现在就去", "稍后再说");
                } else {
                    // Called through XDViewCore statically, unlike the instance openWebView calls
                    // elsewhere in this class.
                    XDViewCore.openWebView("https://www.vendor.example/security/");
                }
            }
        });

        // Same guest prompt and tracking as the security row, under "service"; non-guests open the
        // service page through openService instead of openWebView.
        serviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 统计客服中心事件
                try {
                    JSONObject properties = new JSONObject();
                    properties.put(XDSensorsAnalyticsProperties.UT_02, "service"); // 进入客服中心
                    properties.put(XDSensorsAnalyticsProperties.UT_06, XDUser.getUser().isGuester() ? "guest":"official" );
                    SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.UT, properties);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if (XDUser.getUser().isGuester()) {
                    XDView.alert(context_, "游客需要先升级账号，是否现在去升级？", "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showBind(true);
                            // 统计立即点击事件
                            try {
                                JSONObject properties = new JSONObject();
                                properties.put(XDSensorsAnalyticsProperties.TT_01, "1"); // TT_01（展示事件）
                                properties.put(XDSensorsAnalyticsProperties.TT_02, "now");
                                properties.put(XDSensorsAnalyticsProperties.TT_04, "service"); //TT_04("客服中心")
                                SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.TT, properties);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 统计稍后再说事件
                            try {
                                JSONObject properties = new JSONObject();
                                properties.put(XDSensorsAnalyticsProperties.TT_01, "1"); // TT_01（展示事件）
                                properties.put(XDSensorsAnalyticsProperties.TT_02, "later");
                                properties.put(XDSensorsAnalyticsProperties.TT_04, "service"); // TT_04（"客服中心"）
                                SensorsDataAPI.sharedInstance(XDPlatform._context).track(XDSensorsAnalyticsProperties.TT, properties);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, "现在就去", "稍后再说");
                } else {
                    XDViewCore.openService("https://www.vendor.example/service/");
                }
            }
        });

        setUpCloseButton();

        show();
    }

    /**
     * True only when the user's site value is exactly "1"; getSite() must not return null, or
     * equals throws.
     */
    private boolean canModifyPassord()
    {
        if (XDUser.getUser().getSite().equals("1"))
        {
            return true;
        }

        return false;
    }

    /**
     * QQ第三方登录服务
     * @param isFromStartView 是否是在XDStartView进行QQ登录（true是）
     */
    public void showQQLoginDirect(final Boolean isFromStartView) {
        // The back button dismisses this web view and, only when opened from the start view,
        // reopens the platform login entry.
        setView(Res.layout("little_web"));

        ImageButton switcher = (ImageButton) findViewById(Res.id("back"));
        switcher.setVisibility(View.VISIBLE);
        switcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (isFromStartView) {
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                }
            }
        });
        setUpWebView("https://www.vendor.example/oauth/qqwrap/true?scheme=jsios");

        show();
    }

    /**
     * Uses the native QQ SDK only when the QQ client is installed, web login is not forced and a
     * QQ app id has been set; otherwise it falls back to the web login page. isFromBindView is not
     * used in either branch.
     */
    @Override
    public void showQQLogin(Boolean isFromBindView) {

        if (QQAPIHelper.isQQClientAvailable(context_) && !XDPlatform.getInstance().isUseQQWeb() && !XDCore.getQqAppId().equals("")) {

            // The progress bar goes up and isIn3rdActivity is set before the SDK call, so other
            // code can tell the app is waiting on another app's authorization.
            XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待完成授权", false, false);
            XDPlatform.isIn3rdActivity = true;

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // with one, such as the UI thread; the login starts 500 ms later, after the progress
            // bar has been shown.
            Handler handler = new  Handler();
            handler.postDelayed(new Runnable(){
                public void run() {
                    // The current activity is looked up when the delayed task runs, not when it
                    // was posted.
                    QQAPIHelper.getQqApi().login(ActivityManager.getInstance().currentActivity(), "get_user_info", QQAPIHelper.getLoginListener());
                }
            }, 500);

        } else {
            openWebView("https://www.vendor.example/oauth/sdk_qq_login", context_);
        }

    }

    /**
     * TapTapAPIHelper sign-in. The callback is registered on every call, and the login is started
     * 500 ms later under a progress bar, with the same isIn3rdActivity flag as QQ.
     */
    public void showTapTapLogin(final Activity activity) {

        TapTapAPIHelper.INSTANCE.getLoginManager().
                registerCallback(TapTapAPIHelper.INSTANCE.getCallbackManager(), TapTapAPIHelper.INSTANCE.getCallback() );

        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
        XDPlatform.isIn3rdActivity = true;

        Handler handler = new  Handler();
        handler.postDelayed(new Runnable(){
            public void run() {
                // The activity captured here is the one passed in, not the current one looked up
                // when the task runs, unlike the QQ path.
                TapTapAPIHelper.INSTANCE.getLoginManager().
                        logInWithReadPermissions(activity, new String[]{"public_profile"});
            }
        }, 500);

    }

    /**
     * WECHAT 微信二维码登录
     * @param isFromStartView 是否是在XDStartView进行微信登录（true是）
     */
    public void showWechatQRCode(Boolean isFromStartView) {
        // Same little_web pattern as showQQLoginDirect: back dismisses, and only reopens login
        // when opened from the start view.
        setView(Res.layout("little_web"));

        ImageButton switcher = (ImageButton) findViewById(Res.id("back"));
        switcher.setVisibility(View.VISIBLE);
        switcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (isFromStartView) {
                    XDPlatform.getInstance().openLogin(XDPlatform.getLis());
                }
            }
        });
        setUpWebView("https://www.vendor.example/oauth/weixin_login?twoauth=xdsdk");

        show();
    }

    /**
     * VC login always uses a web page, whether or not it was started from binding.
     */
    @Override
    public void showVCLogin(Boolean isFromBindView) {
        openWebView("https://www.vendor.example/oauth/vcwrap?scheme=jsios");
    }

    /**
     * Native WeChat login when the app is installed and web login is not forced; otherwise a web
     * login page carrying this app's id.
     */
    public void showWXLogin(Context ctx) {
        // The API wrapper is created lazily on first use with the configured app id and then
        // reused for later calls.
        if (null == WXAPIHelper.getWxApi()) {
            WXAPIHelper.init(ctx, XDCore.getWXAppId());
        }
        if (WXAPIHelper.getWxApi().isWXAppInstalled()&& !XDPlatform.getInstance().isUseWXWeb()) {
            // With the shared general app id, login goes through XDPlatform.loginWithWX instead of
            // a direct SendAuth request from here.
            if (XDCore.getWXAppId().equals(XDStartView.generalWxAppId)) {
                XDPlatform.getInstance().loginWithWX(ActivityManager.getInstance().currentActivity());
            } else {
                // The request asks for the snsapi_userinfo scope and carries a fixed state string,
                // which the WeChat SDK returns with the response.
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "xdcompt";

                // Same waiting pattern as QQ: progress bar, isIn3rdActivity set, request sent
                // after 500 ms on a Handler bound to the calling thread.
                XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
                XDPlatform.isIn3rdActivity = true;

                Handler handler = new  Handler();
                handler.postDelayed(new Runnable(){
                    public void run() {
                        WXAPIHelper.getWxApi().sendReq(req);
                    }
                }, 500);

            }

            // Tracked in both native sub-branches but not for the web fallback below.
            try {
                JSONObject properties = new JSONObject();
                properties.put(XDSensorsAnalyticsProperties.LT_01, "wechat"); // 微信登录
                SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT, properties);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            openWebView("https://www.vendor.example/oauth/sdk_weixin_login?client_id=" + XDCore.getInstance().getAppId(), ctx);
        }
    }

    /**
     * 本地没有游客id时请求新游客账号，否则校验已有游客id
     */
    public void checkGuester() {
        // The stored guest id is read through GuestId for this app id; an empty string means no
        // guest account exists yet.
        GuestId guester = new GuestId(context_, XDPlatform.getAppid());
        String user_id = guester.getGuestId();
        // No stored id: a new guest user is requested with the platform listener. Otherwise the
        // existing id is checked by XDPlatform. equals needs getGuestId() to return non-null.
        if (user_id.equals("")) {
            XDLoginService service = new XDLoginService();
            service.getGuestUser(XDPlatform.getLis(), XDPlatform.getAppid());
        } else {
            XDPlatform.getInstance().checkGuester(user_id);
        }
    }

    /**
     * The recharge screen consists only of what setUpAlipayButton sets up.
     */
    public void showRecharge() {
        setUpAlipayButton();
    }

    /**
     * Always returns false, so key events are never consumed here and go on to the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /** The player's servers and all servers, fetched under a progress dialog; picking one starts the game there. */
    @Override
    public void showServerList() {
        // The dialog is indeterminate and cancelable and stays in the inherited progressDialog
        // field; the layout is swapped before the servers load.
        progressDialog = ProgressDialog.show(context_, "", "加载中...", true, true);
        setView(Res.layout("serverlist"));
        setUpCloseButton();
        // When the list arrives, the player's servers go into history and the full map into all,
        // and only then is setServerList called, so it always sees both together.
        XDServerService.getServers(new XDNotification.ServerList() {
            @Override
            public void loaded(JSONArray servers, JSONObject allServers) {
                history = servers;
                all = allServers;
                setServerList();
            }
        });
    }

    /**
     * 获取自动登录地址后打开绑定手机页面
     */
    public void showBindPhone(final Callback callback) {
        // The web page must open only after the auto-login URL has been fetched, so it is opened
        // from inside the completion runnable rather than right after the call.
        XDLoginService.fetchAutoLoginUrl(new Runnable(){
            @Override
            public void run() {
                openWebView("https://www.vendor.example/mobile_verify/", callback);
            }
        });
    }

    /** 彩蛋功能最小点击次数 */
    private static final int XD_HINTS_LENGTH = 5;
    /**
     * Uptime timestamps of the last five hint taps, oldest first; it is static, so the taps are
     * shared across every XDView instance.
     */
    private static long[] mHints = new long[XD_HINTS_LENGTH];

    /**
     * Hidden trigger: five taps within 5 seconds first reveal the SDK version text; once it is
     * visible, the next such burst sends usage and diagnostics information.
     */
    public void onClickHintView()
    {
        // Shifts the history left by one, dropping the oldest tap, so the newest can go in the
        // last slot.
        System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
        mHints[mHints.length - 1] = SystemClock.uptimeMillis();
        // Example: taps at 10000, 11000, 12000, 13000 and 14000 ms leave [10000 … 14000]; 14000 −
        // 10000 = 4000 ≤ 5000, so it fires. With fewer than five taps, slot 0 still holds 0, so on
        // a device that has been up longer than 5 s it cannot fire.
        if (SystemClock.uptimeMillis() - mHints[0] <= 5000) { //5 秒内 五次点击
            Log.e(TAG, "version");
            // Resetting to zeros means the next trigger needs five fresh taps, not just one more.
            mHints = new long[XD_HINTS_LENGTH];//重新初始化
            TextView versionTextView = (TextView) findViewById(Res.id("version"));
            // Only INVISIBLE counts as hidden here; a version label set to GONE would skip
            // straight to sending diagnostics.
            if (versionTextView.getVisibility() == View.INVISIBLE) {
                versionTextView.setText(XDPlatform.getSDKVersion());
                versionTextView.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "sendUsageAndDiagnosticsInformation");
                XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
            }
        }
    }
}
