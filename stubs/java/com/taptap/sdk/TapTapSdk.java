// Stand-in for the TapTap SDK's set-up call (the TapTap SDK is not served by Maven Central).
package com.taptap.sdk;

import android.content.Context;

public class TapTapSdk {
    static String clientId;

    public static void sdkInitialize(Context context, String clientId) {
        TapTapSdk.clientId = clientId;
    }
}
