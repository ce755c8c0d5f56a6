/*
 * Shows a cancelable dialog listing strings in a ListView set to 80% of the device width.
 * setListData copies the given strings into the dialog's own list, refreshes the adapter and
 * stores the click listener. Tapping a row passes that row's string to the listener, looked up by
 * position in the copied list. The dialog stays open after a tap, so the listener or the caller
 * must dismiss it. Each row is drawn as a new TextView with 16 dp text and 15 dp padding on every
 * side.
 */
package com.edu.interest.learncar.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.interest.learncar.R;
import com.edu.interest.learncar.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * The dialog's own copy of the rows, so later changes to the caller's list do not affect what
     * is shown.
     */
    private List<String> datas = new ArrayList<>();
    private ListView lv_dialog;
    private SelectAdapter adapter;

    private OnSelectClickListener mOnSelectClickListener;


    public static final int padding = 0;

    public SelectDialog(Context context) {
        super(context, R.style.DialogTheme);
        setCancelable(true);
        getWindow().getDecorView().setPadding(0, 0, 0, 0);

        setContentView(R.layout.dialog_select);

        lv_dialog = (ListView) findViewById(R.id.lv_dialog);

        int deviceWidth = DeviceUtil.deviceWidth(context);
        ViewGroup.LayoutParams layoutParams = lv_dialog.getLayoutParams();
        layoutParams.width = (int) (deviceWidth * 0.8);

        adapter = new SelectAdapter();
        lv_dialog.setAdapter(adapter);
        lv_dialog.setOnItemClickListener(this);

    }

    public static SelectDialog build(Context context) {
        return new SelectDialog(context);
    }

    /**
     * If data is null, the current rows are kept, but the listener is still replaced. Passing a
     * null listener therefore turns row taps into no-ops.
     */
    public  SelectDialog setListData(List<String> data, OnSelectClickListener l) {
        if (null != data) {
            datas.clear();
            datas.addAll(data);
            adapter.notifyDataSetChanged();
        }
        mOnSelectClickListener = l;
        return this;
    }

    private class SelectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public String getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built on every call; convertView is never used.
            TextView tv = new TextView(getContext());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tv.setTextColor(getContext().getResources().getColor(R.color.text_black));
            tv.setBackgroundResource(R.color.white);
            int padding = DeviceUtil.dp2px(getContext(), 15);
            tv.setPadding(padding, padding, padding, padding);
            tv.setText(getItem(position));
            return tv;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mOnSelectClickListener) {
            // position indexes datas directly, which holds because the ListView has no header
            // rows; the dialog is not dismissed here.
            mOnSelectClickListener.onSelectClick(datas.get(position));
        }
    }

    public interface OnSelectClickListener {
        void onSelectClick(String data);
    }
}
