/*
 * Maps int keys to callbacks so that an activity started by Intent can reach its caller's
 * callback. Each callback can be taken only once.
 */
package com.xd.sdk;

import java.util.HashMap;
import java.util.Map;

/** Keeps a Callback under a number that an Intent can carry to another activity. */
public class Callbacks {
    private static final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();
    private static int lastKey = 0;

    public static synchronized int register(Callback callback) {
        // The pre-increment makes the first key 1, so 0 never names a callback.
        callbacks.put(++lastKey, callback);
        return lastKey;
    }

    /** The callback kept under that key, forgotten from now on; null when there is none. */
    public static synchronized Callback take(int key) {
        return callbacks.remove(key);
    }
}
