/*
 * The constructors choose the request. With a uid, a tap posts to twoauth/send; otherwise it posts
 * to sms with the phone number typed in and the country code, or the hint when the field is empty.
 * onClick disables the button while a request is out and enables it again on any error. An
 * accepted send is counted and starts a 60-second countdown that writes the seconds left into the
 * button and restores its label at the end. setMaxRetryCount caps the number of accepted sends.
 */
package com.xd.sdk.security;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDView;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

/**
 * Turns a button into "send me a code": each tap asks the server to send a verification code, either
 * to the phone of an account (two-step login) or to the phone number typed in (register). While a
 * code is fresh the button counts the seconds down and cannot be tapped.
 */
public class VerificationHelper implements View.OnClickListener {
    private static final int FRESH_SECONDS = 60;

    private final TextView action;
    /**
     * The button's text at construction, put back when each countdown ends.
     */
    private final CharSequence label;
    private final String uid;
    private final EditText countryCode;
    private final EditText phoneNumber;

    /**
     * Counts only the sends the server accepted; refused and failed requests do not use up a
     * retry.
     */
    private int sendCount = 0;
    /**
     * Integer.MAX_VALUE means no cap until setMaxRetryCount is called.
     */
    private int maxRetryCount = Integer.MAX_VALUE;
    private Runnable onMaxRetry;

    /** Sends codes to the phone of account uid. */
    public VerificationHelper(View action, String uid) {
        // The cast needs action to be a TextView (a Button is one); any other View throws
        // ClassCastException here.
        this((TextView) action, uid, null, null);
    }

    /** Sends codes to +countryCode phoneNumber; the country code's hint stands in when it is empty. */
    public VerificationHelper(TextView action, EditText countryCode, EditText phoneNumber) {
        this(action, null, countryCode, phoneNumber);
    }

    private VerificationHelper(TextView action, String uid, EditText countryCode, EditText phoneNumber) {
        this.action = action;
        this.label = action.getText();
        this.uid = uid;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        // Replaces any click listener set before, so creating the helper is all a screen has to
        // do.
        action.setOnClickListener(this);
    }

    /** After count codes were sent, a tap runs onMaxRetry instead of sending another. */
    public void setMaxRetryCount(int count, Runnable onMaxRetry) {
        this.maxRetryCount = count;
        this.onMaxRetry = onMaxRetry;
    }

    @Override
    public void onClick(View v) {
        // Checked before anything else, so a tap at the cap neither checks the phone nor disables
        // the button. With a cap of 3, the fourth tap after three accepted sends runs onMaxRetry.
        if (sendCount >= maxRetryCount) {
            onMaxRetry.run();
            return;
        }
        RequestParams params = new RequestParams();
        String api;
        if (uid != null) {
            api = "twoauth/send";
            params.put("uid", uid);
        } else {
            String phone = phoneNumber.getText().toString();
            // Stops with an alert and focus on the field. The button stays enabled because it has
            // not been disabled yet.
            if (phone.length() <= 0) {
                XDView.alert("请输入手机号码");
                phoneNumber.requestFocus();
                return;
            }
            String country = countryCode.getText().toString();
            if (country.length() <= 0) {
                country = countryCode.getHint().toString();
            }
            api = "sms";
            params.put("country_code", country);
            params.put("phone", phone);
        }
        // Disabled before posting, so more taps cannot send a second request while this one is
        // out.
        action.setEnabled(false);
        XDHTTPService.post(api, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("error")) {
                    action.setEnabled(true);
                    XDView.alert(response.optString("error"));
                } else {
                    sendCount++;
                    countDown();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                action.setEnabled(true);
                Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void countDown() {
        // The 1000L keeps the product a long. onTick comes once a second.
        new CountDownTimer(FRESH_SECONDS * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds: 59,400 ms left shows 60, and 58,999 shows 59.
                action.setText((millisUntilFinished + 999) / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                action.setText(label);
                action.setEnabled(true);
            }
        }.start();
    }
}
