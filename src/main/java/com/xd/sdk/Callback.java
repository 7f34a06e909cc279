/*
 * Two-way result of an asynchronous call; each caller decides what the data arguments hold, and
 * they may be empty.
 */
package com.xd.sdk;

public interface Callback {
    void onSuccess(Object... data);

    void onFailure(Object... data);
}
