/*
 * Holds the one logged-in user in a static slot that wraps the server's JSON reply; setUser
 * replaces it and logout clears it, and each getter reads one field with optString, so a missing
 * field comes back as the empty string.
 */
package com.xd.sdklib.helper;

import org.json.JSONObject;

/**
 * The logged-in account, as the server's user reply describes it. site "0" is a guest, "1" an
 * account of our own, other values third-party accounts.
 */
public class XDUser {
    private static XDUser user;

    private final JSONObject json;

    private XDUser(JSONObject json) {
        this.json = json;
    }

    /** null when nobody is logged in. */
    public static XDUser getUser() {
        return user;
    }

    /**
     * Package-private, so only code in this package can log someone in.
     */
    static void setUser(JSONObject json) {
        user = new XDUser(json);
    }

    public static String getUserName() {
        return user == null ? "" : user.json.optString("name");
    }

    public static void logout() {
        user = null;
        XDLoginService.autoLoginUrl = null;
    }

    public String getToken() {
        return json.optString("access_token");
    }

    public boolean isGuester() {
        return "0".equals(getSite());
    }

    public String getXdId() {
        return json.optString("xd_id");
    }

    public String getID() {
        return json.optString("id");
    }

    public String getSite() {
        return json.optString("site");
    }
}
