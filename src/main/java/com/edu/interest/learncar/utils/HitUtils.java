/*
 * Shows msg as a short Toast; call it from the UI thread.
 */
package com.edu.interest.learncar.utils;

import android.content.Context;
import android.widget.Toast;

public class HitUtils {

    public static void toast(final Context context, final String msg) {
        Toast.makeText(context, msg , Toast.LENGTH_SHORT).show();
    }
}
