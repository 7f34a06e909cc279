/*
 * Keeps one guest id per app id, with the app id as the key, in the private "xdsdk_guest"
 * preferences file.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

/** The guest account of this device for one app id, kept between starts. */
public class GuestId {
    private final SharedPreferences preferences;
    private final String appId;

    public GuestId(Context context, String appId) {
        this.preferences = context.getSharedPreferences("xdsdk_guest", Context.MODE_PRIVATE);
        this.appId = appId;
    }

    /** "" when no guest is stored. */
    public String getGuestId() {
        return preferences.getString(appId, "");
    }

    public void setGuestId(String guestId) {
        // apply() writes to disk in the background; a read right after it already sees the new
        // value.
        preferences.edit().putString(appId, guestId).apply();
    }
}
