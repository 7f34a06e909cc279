/*
 * Callback interfaces, one per server request, that XDServerService and XDPlatform call with parts
 * of the JSON reply; each has a single method, so a caller can pass an anonymous class.
 */
package com.xd.sdklib.helper;

import org.json.JSONArray;
import org.json.JSONObject;

/** Callbacks of the server calls; each runs on the UI thread. */
public class XDNotification {
    public interface Logout {
        void done();
    }

    public interface OrderHistory {
        void loaded(JSONArray orders);
    }

    public interface CheckUserPlayed {
        void loaded(JSONObject isPlayed, JSONObject liquan);
    }

    public interface LiquanPay {
        void loaded(JSONObject result);
    }

    public interface ServerList {
        void loaded(JSONArray history, JSONObject all);
    }

    public interface LiquanList {
        void loaded(JSONArray liquans);
    }
}
