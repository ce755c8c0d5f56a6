/*
 * Subclasses call showProgress before a background request and dismissProgress when its result
 * arrives; each activity builds one dialog on first use and reuses it afterwards.
 */
package com.edu.interest.learncar;

import android.app.Activity;

import com.edu.interest.learncar.widget.ProgressDialog;

/** The screens' base: a progress dialog that the back key closes. */
public class BaseActivity extends Activity {

    private ProgressDialog mProgressDialog;

    public void showProgress() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.show(new ProgressDialog.OnBackKeyListener() {
            @Override
            public void onBackKey() {
                dismissProgress();
            }
        });
    }

    /**
     * Does nothing if showProgress has never run.
     */
    public void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
