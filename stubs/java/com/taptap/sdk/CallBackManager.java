// Stand-in for the TapTap SDK's activity-result dispatcher (the TapTap SDK is not served by Maven Central).
package com.taptap.sdk;

import android.content.Intent;

public class CallBackManager {
    public static class Factory {
        public static CallBackManager create() {
            return new CallBackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The stand-in login answers by itself, so no activity result belongs to it.
        return false;
    }
}
