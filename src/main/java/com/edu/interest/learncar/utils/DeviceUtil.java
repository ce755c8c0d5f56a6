/*
 * Converts dp to pixels and reads the screen size from the context's display metrics.
 */
package com.edu.interest.learncar.utils;

import android.content.Context;

public class DeviceUtil {

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 rounds the result: at density 1.5, 15 dp gives 22.5 + 0.5, so 23 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int deviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int deviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
