/*
 * Implemented by the game; the kit reports each result through onResult.
 */
package com.xd.xdsdk;

/**
 * The game's listener: every outcome of the kit arrives here as a result code (see README).
 */
public interface OnResultListener {
    void onResult(int code, String msg);
}
