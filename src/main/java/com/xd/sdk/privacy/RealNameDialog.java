/*
 * Shows a real-name verification form and reports its outcome to an OnResultListener as an integer
 * code. The static checkRealName entry points read a user JSON object: unless authoriz_state is
 * exactly "0" they report code 2 at once. Otherwise they pick a token and show the dialog on the
 * current activity's UI thread. Inside the dialog, both the submit button and the ID field's
 * editor action call onSubmit, which validates the fields, calls RealNameHelper.fetch and reports
 * code 2 on success. Closing reports code 5, and isTmp and isRegistering decide whether a
 * confirmation comes first.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.DensityUtil;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameDialog extends XDDialog {
    private static final String TAG = RealNameDialog.class.getSimpleName();

    /**
     * Sent to RealNameHelper.fetch along with the entered name and ID number.
     */
    private String accessToken = "";
    private OnResultListener onResultListener;

    /**
     * Forwarded to RealNameHelper.fetch, and together with isRegistering it decides whether
     * closing asks for confirmation.
     */
    private boolean isTmp = false;
    /**
     * When true, the registration title and text are shown instead of the general verification
     * text and margin.
     */
    private boolean isRegistering = false;

    public RealNameDialog(Context context, String accessToken, boolean isTmp, boolean isRegistering, OnResultListener onResultListener) {
        super(context);
        this.accessToken = accessToken;
        this.onResultListener = onResultListener;
        this.isTmp = isTmp;
        this.isRegistering = isRegistering;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(getContext(), "xdsdk__page_real_name_content"));
        // INVISIBLE rather than GONE hides the back control but keeps its layout space.
        findViewById("back").setVisibility(View.INVISIBLE);

        TextView id_number = (TextView) findViewById("id_number");
        Button submit = (Button) findViewById("submit");

        // Any editor action on the ID field, such as the keyboard's done key, submits the form;
        // returning true consumes the event.
        id_number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSubmit(accessToken, isTmp);
                return true;
            }
        });

        if (isRegistering) {
            ((TextView) findViewById("title")).setText("注册成功");
            ((TextView) findViewById("content")).setText("根据《网络游戏管理暂行办法》，游戏用户需要使用有效身份证件进行实名认证。");
        } else {
            ((TextView) findViewById("title")).setText("安全实名认证");
            ((TextView) findViewById("content")).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            ((TextView) findViewById("content")).setText("你的账号尚未通过实名认证。\n根据文化部《网络游戏管理暂行办法》的相关要求，游戏用户需使用有效身份证件进行实名认证。海外用户请联系【心动客服】进行人工认证。");

            // Only the non-registration layout pulls the form up by 10dp with a negative top
            // margin; the cast needs the form's parent to be a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)findViewById("form_content").getLayoutParams();
            layoutParams.topMargin = DensityUtil.dp2px(getContext(), -10f);
            findViewById("form_content").setLayoutParams(layoutParams);
        }
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(accessToken, isTmp);
            }
        });
        findViewById("close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a temporary session outside registration cancels at once; every other case
                // shows a confirmation alert first.
                if (isTmp && !isRegistering) {
                    onResultListener.onResult(5, "Real name verify cancel.");
                    dismiss();
                } else {
                    // The first listener does nothing, so that choice leaves the form open; only
                    // the second reports code 5 and dismisses.
                    XDView.alert("未进行实名认证的游戏用户将无法正常游戏，是否确认退出？", "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (onResultListener != null) {
                                onResultListener.onResult(5, "Real name verify cancel.");
                            }
                            dismiss();
                        }
                    }, "继续认证", "离开");
                }
            }
        });
    }

    /**
     * Reads both fields at call time and checks the name before the ID number, alerting on the
     * first empty one without contacting the server. Only when both are non-empty are the progress
     * bar and the fetch started.
     */
    private void onSubmit(String access_token, boolean isTmp) {
        TextView name = (TextView) findViewById("name");
        TextView id_number = (TextView) findViewById("id_number");
        String _name = name.getText().toString();
        String _id_number = id_number.getText().toString();
        if (TextUtils.isEmpty(_name)) {
            XDView.alert(getContext(), "请填写真实姓名");
        } else if (TextUtils.isEmpty(_id_number)) {
            XDView.alert(getContext(), "请填写真实有效证件信息");
        } else {
            XDPlatform.showProgressBar(getContext());
            RealNameHelper.fetch(_name, _id_number, access_token, isTmp, new Callback() {
                @Override
                public void onSuccess(Object... data) {
                    Log.i(TAG, XDPlatform.buildMessage(""));
                    onResultListener.onResult(2, "");
                    XDPlatform.dismissProgressBar();
                    dismiss();
                }

                @Override
                public void onFailure(Object... data) {
                    Log.e(TAG, XDPlatform.buildMessage("认证失败"));
                    XDPlatform.dismissProgressBar();
                    String error = "认证失败";
                    if (data != null && data.length > 0) {
                        if (data[0] instanceof String) {
                            error = (String) data[0];
                        }
                    }
                    XDView.alert(getContext(), error);
                }
            });
        }
    }

    /**
     * Defaults both isTmp and isRegistering to false.
     */
    public static void checkRealName(final Context context, JSONObject user, OnResultListener onResultListener) {
        checkRealName(context, user, false, false, onResultListener);
    }

    /**
     * Keeps isTmp false and passes isRegistering through.
     */
    public static void checkRealName(final Context context, JSONObject user, boolean isRegistering, OnResultListener onResultListener) {
        checkRealName(context, user, false, isRegistering, onResultListener);
    }

    public static void checkRealName(final Context context, JSONObject user, final boolean isTmp, final boolean isRegistering, final OnResultListener onResultListener) {
        try {
            // A missing authoriz_state, or any value other than "0", counts as already verified
            // and reports code 2 without showing the form.
            if (!user.has("authoriz_state") || !user.getString("authoriz_state").equals("0")) {
                onResultListener.onResult(2, "");
                return;
            }
            // A token in the user object takes priority over the stored user's token.
            final String accessToken;
            if (user.has("access_token")) {
                accessToken = user.getString("access_token");
            } else {
                accessToken = XDUser.getUser().getToken();
            }

            // The dialog is built with the given context but on the current activity's UI thread;
            // a failure while building or showing it reports code 6.
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RealNameDialog realNameDialog = new RealNameDialog(context, accessToken, isTmp, isRegistering, onResultListener);
                        realNameDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        onResultListener.onResult(6, "Real name verify failed.");
                    }
                }
            });
        } catch (JSONException e) {
            // A JSON read error also reports code 6, so the listener gets a result on every path.
            e.printStackTrace();
            onResultListener.onResult(6, "Real name verify failed.");
        }
    }

    /**
     * Opens the form for the stored user outside the login flow, using its token as accessToken
     * and its guest flag as isTmp, with registration mode off. The dialog's code 2 becomes 25 on
     * the platform listener, and any other code becomes 26 with the dialog's message.
     */
    public static void openRealName() {
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    RealNameDialog realNameDialog = new RealNameDialog(ActivityManager.getInstance().currentActivity(), XDUser.getUser().getToken(), XDUser.getUser().isGuester(), false, new OnResultListener() {
                        @Override
                        public void onResult(int code, String desc) {
                            if (code == 2) {
                                XDPlatform.getLis().onResult(25, "");
                            } else {
                                XDPlatform.getLis().onResult(26, desc);
                            }
                        }
                    });
                    realNameDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    XDPlatform.getLis().onResult(26, "Real name verify failed.");
                }
            }
        });
    }
}
