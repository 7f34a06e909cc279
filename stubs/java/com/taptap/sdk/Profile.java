// Stand-in for the TapTap SDK's player profile (the TapTap SDK is not served by Maven Central).
package com.taptap.sdk;

public class Profile {
    static Profile current;

    public String openid;

    public static Profile getCurrentProfile() {
        return current;
    }
}
