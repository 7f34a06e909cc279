/*
 * Gives the kit's page dialog an activity to live in: it creates one XDView, publishes it as
 * XDPlatform.rootDialog and opens the page named in the intent.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.xd.sdk.ActivityManager;
import com.xd.xdsdk.XDPlatform;

/**
 * Holds the kit's page dialog (XDView): the extra "view" names the page to show first. The activity
 * ends with the dialog.
 */
public class XDViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(this);
        XDView view = new XDView(this, XDPlatform.getLandscape());
        view.setContainerActivity(this);
        // Without this, dismissing the dialog would leave an empty activity on screen.
        view.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        // Set before any page is shown, so code reached from the page, such as
        // XDPayActivity.startAlipay, finds this dialog.
        XDPlatform.rootDialog = view;
        String page = getIntent().getStringExtra("view");
        if ("usercenter".equals(page)) {
            view.showUserCenter();
        } else if ("recharge".equals(page)) {
            view.showRecharge();
        } else if ("serverlist".equals(page)) {
            view.showServerList();
        } else if ("qq".equals(page)) {
            view.showQQLoginDirect(true);
        } else if ("wechat".equals(page)) {
            view.showWechatQRCode(true);
        } else {
            view.showLogin();
        }
    }
}
