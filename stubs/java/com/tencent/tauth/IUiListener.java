// Stand-in for the QQ SDK's login listener interface (the QQ SDK is not served by Maven Central).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
