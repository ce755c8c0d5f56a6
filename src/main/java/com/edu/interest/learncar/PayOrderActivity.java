/*
 * Shows the signed-in user's orders (school, time, price, paid state) as a paged pull-to-refresh
 * list. Pull-down sets currPage to 1 and reloads, pull-up increments currPage and loads the next
 * page. getData runs on a worker thread, reads the user id from default shared preferences, parses
 * each order and fills in its school name from a shared cache or a per-school request. Results
 * return through mHandler, which replaces or appends the adapter rows and steps currPage back when
 * a later page is empty or fails, so the next pull-up asks for the same page again.
 */
package com.edu.interest.learncar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.HitUtils;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayOrderActivity extends BaseActivity{
    private static final int GET_DATA_SUCCESS = 3;
    private static final int GET_DATA_FAILED = 4;
    private PullToRefreshListView lv_yc_order;
    private OrderAdapter adapter;
    /**
     * One-based page number sent as currentPage; the pull listeners change it before getData reads
     * it, and the handler may undo that change.
     */
    private int currPage = 1;
    /**
     * Created during activity construction, so it is bound to the main looper and handleMessage
     * may touch the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case GET_DATA_SUCCESS:
                    orders = (List<PayOrder>) msg.obj;
                    // Page 1 replaces every row, so a pull-down refresh drops all pages that were
                    // appended before.
                    if (currPage==1) {
                        adapter.resetData(orders);
                    }else{
                        // An empty later page undoes the increment: with currPage 3 and no rows,
                        // currPage returns to 2, and the next pull-up requests page 3 again.
                        if (orders.size() == 0) {
                            currPage--;
                        }else {
                            adapter.addData(orders);
                        }
                    }
                    // Called in every outcome so the pull spinner always stops.
                    lv_yc_order.onRefreshComplete();
                    break;
                case GET_DATA_FAILED:
                    // A failed later page rolls back like an empty one; a failed page 1 keeps
                    // currPage at 1.
                    if (currPage!=1){
                        currPage--;
                    }
                    lv_yc_order.onRefreshComplete();
                    HitUtils.toast(PayOrderActivity.this, "数据获取失败！");
                    break;
            }
        }
    };
    /**
     * Holds only the last page delivered; the adapter keeps the accumulated rows.
     */
    private List<PayOrder> orders = new ArrayList<PayOrder>();
    /**
     * Maps schoolId to school name for the life of the activity; synchronized because worker
     * threads read and fill it.
     */
    private Map<String, String> schoolMap = Collections.synchronizedMap(new HashMap<String, String>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_yc);
        TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
        tv_top_title.setText("报名订单");
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayOrderActivity.this.finish();
            }
        });
        lv_yc_order = (PullToRefreshListView) findViewById(R.id.lv_yc_order);
        // BOTH enables pull-down and pull-up, which map to the two listener methods below.
        lv_yc_order.setMode(PullToRefreshBase.Mode.BOTH);
        ILoadingLayout startLabels = lv_yc_order.getLoadingLayoutProxy(true, false);// 设置下拉
        startLabels.setPullLabel("正在下拉刷新...");// 刚下拉时
        startLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        startLabels.setReleaseLabel("放开以刷新");// 下来达到一定距离时
        ILoadingLayout endLabels = lv_yc_order.getLoadingLayoutProxy(false, true);// 设置上拉
        endLabels.setPullLabel("正在上拉刷新...");// 刚上拉时
        endLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
        endLabels.setReleaseLabel("放开以刷新");// 上拉达到一定距离时
        lv_yc_order.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                currPage = 1;
                getData();
            }
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Incremented before the fetch; the handler rolls it back on an empty or failed
                // page.
                currPage++;
                getData();
            }

        });
        adapter = new OrderAdapter();
        lv_yc_order.setAdapter(adapter);
        currPage = 1;
        getData();
    }
    /**
     * Each call starts a new thread; currPage is read when the URL is built.
     */
    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(PayOrderActivity.this);
                String uid = dsp.getString("id", "");
                // A null or non-JSON reply makes the JSONObject constructor throw, which ends in
                // the catch and posts GET_DATA_FAILED.
                String result = HttpUtils.get("http://api.drivecoach.example:8080/drive-api/api/UserOrder?currentPage="+currPage+"&uid="+uid);
                try {
                    JSONObject obj = new JSONObject(result);
                    String code = obj.getString("code");
                    // "00" is the only code treated as success; any other code posts
                    // GET_DATA_FAILED.
                    if ("00".equals(code)) {
                        List<PayOrder> orders = new ArrayList<PayOrder>();
                        JSONArray data = obj.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jsonObject = data.getJSONObject(i);
                            PayOrder order = new PayOrder();
                            // getString throws on any missing key, so one malformed order fails
                            // the whole page.
                            order.id = jsonObject.getString("id");
                            order.uid = jsonObject.getString("uid");
                            order.orderNum = jsonObject.getString("orderNum");
                            order.schoolId = jsonObject.getString("schoolId");
                            order.price = jsonObject.getString("price");
                            order.createtime = jsonObject.getString("createtime");
                            order.status = jsonObject.getString("status");
                            order.coupon = jsonObject.getString("coupon");
                            // Added before the name lookup; the object is still filled in
                            // afterwards because the list is not posted until the loop ends.
                            orders.add(order);
                            //获取驾校名字
                            if (schoolMap.containsKey(order.schoolId)) {
                                order.schoolName = schoolMap.get(order.schoolId);
                            }else{
                                // One blocking request per school id not yet cached; a non-"00"
                                // reply leaves schoolName unset and uncached, so a later load asks
                                // again.
                                String schoolResult = HttpUtils.get("http://api.drivecoach.example:8080/drive-api/api/DrivingSchool/"+order.schoolId);
                                JSONObject schoolObj = new JSONObject(schoolResult);
                                String schoolCode = schoolObj.getString("code");
                                if ("00".equals(schoolCode)) {
                                    JSONObject school = schoolObj.getJSONObject("data");
                                    order.schoolName = school.getString("name");
                                    schoolMap.put(order.schoolId, order.schoolName);
                                }
                            }

                        }
                        // The new list travels to the main thread as msg.obj.
                        mHandler.obtainMessage(GET_DATA_SUCCESS, orders).sendToTarget();
                        return;
                    }
                    mHandler.sendEmptyMessage(GET_DATA_FAILED);
                }catch (Exception e) {
                    mHandler.sendEmptyMessage(GET_DATA_FAILED);
                }
            }
        }).start();
    }
    /**
     * Holds the order fields as the strings the server returned; schoolName comes from the
     * separate school lookup.
     */
    private class PayOrder{
        private String id;
        private String uid;
        private String orderNum;
        private String schoolId;
        protected String schoolName;
        private String price;
        private String createtime;
        private String status;
        private String coupon;
    }
    /**
     * Keeps its own list, so resetData and addData copy the given rows rather than keeping the
     * caller's list.
     */
    private class OrderAdapter extends BaseAdapter {
        private List<PayOrder> data = new ArrayList<PayOrder>();
        public void resetData(List<PayOrder> datas){
            // A null list is ignored and the rows stay as they were.
            if (datas!=null){
                data.clear();
                data.addAll(datas);
                notifyDataSetChanged();
            }
        }

        public void addData(List<PayOrder> datas){
            if (datas!=null){
                data.addAll(datas);
                notifyDataSetChanged();
            }
        }
        @Override
        public int getCount() {
            return data.size();
        }
        @Override
        public PayOrder getItem(int position) {
            return data.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            PayOrder item = getItem(position);
            if (convertView==null){
                convertView = LayoutInflater.from(PayOrderActivity.this).inflate(R.layout.item_pay_order, null);
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.tv_school = (TextView) convertView.findViewById(R.id.tv_school);
                viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.tv_amount = (TextView) convertView.findViewById(R.id.tv_amount);
                viewHolder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tv_school.setText(item.schoolName);
            viewHolder.tv_time.setText(item.createtime);
            viewHolder.tv_amount.setText(item.price);
            // Only status "1" shows the paid label; any other value, including null, shows unpaid.
            viewHolder.tv_state.setText("1".equals(item.status)?"已支付":"未支付");
            return convertView;
        }
        private class ViewHolder{
            public TextView tv_school;
            public TextView tv_time;
            public TextView tv_amount;
            public TextView tv_state;
        }
    }
}
