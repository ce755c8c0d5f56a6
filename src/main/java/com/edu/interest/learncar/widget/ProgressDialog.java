/*
 * Shows a modal progress dialog with a looping animation from dlg_progress. Neither Back nor an
 * outside tap closes it. Back is always consumed; it calls the listener passed to show(l), and
 * does nothing if the dialog was opened with plain show() and so has no listener.
 */
package com.edu.interest.learncar.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.edu.interest.learncar.R;

public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.dlg_progress);

        ImageView iv_icon = (ImageView) findViewById(R.id.iv_icon);
        // The image in dlg_progress must be an AnimationDrawable, or this cast throws in the
        // constructor.
        AnimationDrawable drawable = (AnimationDrawable) iv_icon.getDrawable();
        drawable.start();


        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private OnBackKeyListener mBackKeyListener;

    public void show(OnBackKeyListener l) {
        mBackKeyListener = l;
        show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isProcessed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true stops Dialog's default cancel on Back, even when no listener is set.
            if (mBackKeyListener != null) mBackKeyListener.onBackKey();
            isProcessed = true;
        } else {
            isProcessed = super.onKeyDown(keyCode, event);
        }
        return isProcessed;
    }

    public interface OnBackKeyListener {
        void onBackKey();
    }
}
