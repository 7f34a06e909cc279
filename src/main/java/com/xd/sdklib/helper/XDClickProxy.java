/*
 * Debounces clicks per proxy instance, timed by uptime so that changes to the wall clock have no
 * effect.
 */
package com.xd.sdklib.helper;

import android.os.SystemClock;
import android.view.View;

/**
 * Hands clicks on to the wrapped listener, dropping a click that comes less than MIN_INTERVAL after
 * the last one handed on, so a double tap does not start a flow twice.
 */
public class XDClickProxy implements View.OnClickListener {
    private static final long MIN_INTERVAL = 500;

    private final View.OnClickListener listener;
    /**
     * Starting at -MIN_INTERVAL lets the first click through even at uptime 0. Taps at 1000, 1300
     * and 1600 ms pass, drop and pass: 300 < 500, and a dropped tap does not move last, so 1600 −
     * 1000 = 600.
     */
    private long last = -MIN_INTERVAL;

    public XDClickProxy(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (now - last < MIN_INTERVAL) {
            return;
        }
        last = now;
        listener.onClick(v);
    }
}
