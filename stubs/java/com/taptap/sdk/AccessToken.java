// Stand-in for the TapTap SDK's access token (the TapTap SDK is not served by Maven Central).
package com.taptap.sdk;

public class AccessToken {
    static AccessToken current;

    public String kid;
    public String access_token;
    public String token_type;
    public String mac_key;
    public String mac_algorithm;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }
}
