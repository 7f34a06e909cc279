/*
 * Sends the player's requests for game servers, order history, coupons and coupon payment, each as
 * a POST that carries XDLoginService.tokenParams, and hands the parsed reply to the matching
 * XDNotification callback. Only the JSON-object success path calls back, so a failed request or a
 * reply of another shape reaches no callback. List fields go through list(), and object fields
 * through optJSONObject, which can give null.
 */
package com.xd.sdklib.helper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

/** The current player's game servers, orders and coupons at the server. */
public class XDServerService {
    public static void getServers(final XDNotification.ServerList notification) {
        XDHTTPService.post("servers", XDLoginService.tokenParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // history is never null because it goes through list(), but all is null when the
                // reply has no object under that key.
                notification.loaded(list(response, "history"), response.optJSONObject("all"));
            }
        });
    }

    public static void getOrdersHistory(final XDNotification.OrderHistory notification) {
        XDHTTPService.post("orders", XDLoginService.tokenParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                notification.loaded(list(response, "orders"));
            }
        });
    }

    /** Whether the player has a role on server sid; liquanId (null from the Alipay page) names a coupon to look up. */
    public static void checkUserPlayed(final XDNotification.CheckUserPlayed notification, String sid, String liquanId, String app) {
        RequestParams params = XDLoginService.tokenParams();
        params.put("sid", sid);
        params.put("liquan_id", liquanId);
        params.put("app", app);
        XDHTTPService.post("played", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                notification.loaded(response.optJSONObject("isPlayed"), response.optJSONObject("liquan"));
            }
        });
    }

    public static void getLiquans(final XDNotification.LiquanList notification) {
        XDHTTPService.post("liquans", XDLoginService.tokenParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                notification.loaded(list(response, "liquans"));
            }
        });
    }

    public static void liquanPay(final XDNotification.LiquanPay notification, JSONObject liquan, String sid) {
        RequestParams params = XDLoginService.tokenParams();
        // A coupon without an id is sent with liquan_id set to the empty string, because optString
        // defaults to it.
        params.put("liquan_id", liquan.optString("id"));
        params.put("sid", sid);
        XDHTTPService.post("liquan/pay", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // The whole reply, including any error field, goes to the caller to interpret.
                notification.loaded(response);
            }
        });
    }

    private static JSONArray list(JSONObject response, String name) {
        // A missing key and a non-array value both give an empty array, e.g. {"orders":5} yields
        // [], so callers can loop without a null check.
        JSONArray list = response.optJSONArray(name);
        return list == null ? new JSONArray() : list;
    }
}
