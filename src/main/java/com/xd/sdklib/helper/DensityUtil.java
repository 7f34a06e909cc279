/*
 * Converts dp to whole pixels, rounded: 10 dp at density 1.5 gives (int) 15.5 = 15.
 */
package com.xd.sdklib.helper;

import android.content.Context;

public class DensityUtil {
    public static int dp2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
