/*
 * Shows a confirmation dialog that Back cannot cancel. It displays a title, a message and two text
 * buttons taken from dialog_message. The setters return this, so
 * build(context).setTitle(...).setContent(...).setConfirm(...).show() can be chained. Each button
 * runs its optional callback and then dismisses the dialog. A button whose setter was never called
 * has no click listener, so tapping it does nothing; the dialog then closes only through the other
 * button or a dismiss() call.
 */
package com.edu.interest.learncar.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.edu.interest.learncar.R;
import com.edu.interest.learncar.utils.DeviceUtil;

public class MessageDialog extends Dialog {

    private TextView tv_title, tv_content, tv_cancel, tv_confirm;

    public MessageDialog(Context context) {
        super(context, R.style.DialogTheme);
        setCancelable(false);
        getWindow().getDecorView().setPadding(0, 0, 0, 0);

        setContentView(R.layout.dialog_message);

        tv_title = (TextView) findViewById(R.id.tv_title);
        int deviceWidth = DeviceUtil.deviceWidth(context);
        ViewGroup.LayoutParams layoutParams = tv_title.getLayoutParams();
        // Sets the title to 80% of the device width, for example 864 px on a 1080 px screen. The
        // other views' widths follow from the layout.
        layoutParams.width = (int) (deviceWidth * 0.8);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);

    }

    public static MessageDialog build(Context context) {
        return new MessageDialog(context);
    }

    public MessageDialog setTitle(String title) {
        tv_title.setText(title);
        return this;
    }

    public MessageDialog setContent(String content) {
        tv_content.setText(content);
        return this;
    }

    /**
     * l may be null, in which case the click only dismisses. The callback runs before dismiss, so
     * it sees the dialog still showing.
     */
    public MessageDialog setCancel(String cancel, OnCancelLister l) {
        tv_cancel.setText(cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != l) {
                    l.onCancel();
                }
                dismiss();
            }
        });
        return this;
    }

    /**
     * Works like setCancel: runs the callback if one was given, then dismisses.
     */
    public MessageDialog setConfirm(String confirm, OnConfirmLister l) {
        tv_confirm.setText(confirm);
        tv_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != l) {
                    l.onConfirm();
                }
                dismiss();
            }
        });
        return this;
    }

    public interface OnCancelLister {
        void onCancel();
    }

    public interface OnConfirmLister {
        void onConfirm();
    }
}
