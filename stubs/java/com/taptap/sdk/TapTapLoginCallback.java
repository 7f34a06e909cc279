// Stand-in for the TapTap SDK's login callback (the TapTap SDK is not served by Maven Central).
package com.taptap.sdk;

public interface TapTapLoginCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(Throwable throwable);
}
