/*
 * Wraps android.util.Log under the tag "INTEREST", gated by the constant LogLevel. At 2, D, i, E
 * and W all print. At 1, only E and W print. V ignores the level and always prints.
 */
package com.edu.interest.learncar.utils;

import android.util.Log;

public class LogUtil {

    public static final int LogLevel = 2;
    public static final String TAG = "INTEREST";

    public static void D(String content) {
        if (LogLevel >= 2)
            Log.d(TAG, content);
    }

    public static void i(String content) {
        if (LogLevel >= 2)
            Log.i(TAG, content);
    }

    public static void E(String content) {
        if (LogLevel >= 1)
            Log.e(TAG, content);
    }

    public static void W(String content) {
        if (LogLevel >= 1)
            Log.w(TAG, content);
    }

    public static void V(String content) {
        Log.v(TAG, content);
    }
}
