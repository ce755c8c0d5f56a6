/*
 * Shows a modal progress dialog with a looping animation and a changeable line of text. Back and
 * taps outside never close it; pressing Back calls the listener given to show(l). onKeyDown calls
 * that listener without a null check, so open the dialog through show(l) with a non-null listener.
 */
package com.edu.interest.learncar.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.edu.interest.learncar.R;

public class DownLoadProgressDialog extends Dialog {

    private TextView tv_name;

    public DownLoadProgressDialog(Context context) {
        super(context, R.style.DialogTheme);

        setContentView(R.layout.dlg_download_progress);

        ImageView iv_icon = (ImageView) findViewById(R.id.iv_icon);
        tv_name = (TextView) findViewById(R.id.tv_name);
        // The image in dlg_download_progress must be an AnimationDrawable, or this cast throws in
        // the constructor.
        AnimationDrawable drawable = (AnimationDrawable) iv_icon.getDrawable();
        drawable.start();

        // With both set to false, only dismiss() closes the dialog, for example from inside the
        // back-key listener.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private OnBackKeyListener mBackKeyListener;

    public void show(OnBackKeyListener l) {
        mBackKeyListener = l;
        show();
    }

    public void setShowText(String s) {
        tv_name.setText(s);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isProcessed = false;
        // Back is consumed by returning true, so Dialog's default Back handling, cancelling the
        // dialog, never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mBackKeyListener.onBackKey();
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
