/*
 * Creates a borderless, untitled dialog on the Holo light dialog theme. Its content is any view
 * the caller passes in, so build(context).initView(view).show() can be chained, because initView
 * returns the same dialog.
 */
package com.edu.interest.learncar.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

public class CommonDialog extends Dialog {

    public CommonDialog(Context context) {
        super(context, android.R.style.Theme_Holo_Light_Dialog);
        // Must run before any content is set; setContentView happens later, in initView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
    }

    public static CommonDialog build(Context context) {
        return new CommonDialog(context);
    }

    public CommonDialog initView(View view) {
        setContentView(view);

        return this;
    }

}
