// Stand-in for the TapTap SDK's login answer (the TapTap SDK is not served by Maven Central).
package com.taptap.sdk;

public class LoginResponse {
    public AccessToken token;

    LoginResponse(AccessToken token) {
        this.token = token;
    }
}
