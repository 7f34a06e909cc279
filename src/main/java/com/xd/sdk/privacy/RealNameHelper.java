/*
 * Posts a real-name check to the server and turns the JSON reply into a Callback result.
 */
package com.xd.sdk.privacy;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xd.sdk.Callback;
import com.xd.sdklib.helper.XDHTTPService;

import org.json.JSONObject;

public class RealNameHelper {
    /**
     * Asks the server to check the name and ID number for the account of accessToken. onSuccess()
     * when it passed; onFailure(message) with the server's message when it did not, onFailure() when
     * the server could not be reached.
     */
    public static void fetch(String name, String idNumber, String accessToken, boolean isTmp, final Callback callback) {
        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("id_number", idNumber);
        params.put("access_token", accessToken);
        // Sent as the string "true" or "false".
        params.put("is_tmp", String.valueOf(isTmp));
        XDHTTPService.post("realname", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // A reply with an error field counts as refused, whatever else it holds. Its text
                // is the single argument to onFailure, while a transport failure calls onFailure
                // with no arguments, so callers can tell the two apart by data.length.
                if (response.has("error")) {
                    callback.onFailure(response.optString("error"));
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure();
            }
        });
    }
}
