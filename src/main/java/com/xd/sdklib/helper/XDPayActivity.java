/*
 * Starts an Alipay payment in two steps: the server first creates the order from the player's
 * token, the fee and the server id, then the kit's open page dialog switches to the QR code page
 * for that order.
 */
package com.xd.sdklib.helper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

/** Payment through Alipay's web page. */
public class XDPayActivity {
    /** Creates an order of fee yuan for server sid at the server, then opens its pay page in the kit. */
    public static void startAlipay(String fee, String sid) {
        RequestParams params = XDLoginService.tokenParams();
        params.put("fee", fee);
        params.put("sid", sid);
        XDHTTPService.post("orders/create", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("error")) {
                    XDView.alert(response.optString("error"));
                } else {
                    // This step needs XDPlatform.rootDialog to be set, which XDViewActivity does
                    // while a page is open.
                    XDPlatform.rootDialog.gotoAlipayQRcode(response.optString("order_id"));
                }
            }
        });
    }
}
