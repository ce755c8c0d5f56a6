/*
 * Shows pages of reviews for the coach given by the "techId" intent extra. Pulling down reloads
 * page 1 and pulling up requests the next page. Each pull sets currPage, then getData fetches that
 * page on a worker thread, parses the JSON into Evaluate objects and posts the result to mHandler.
 * On the main thread, mHandler replaces the adapter contents for page 1 or appends later pages. It
 * rolls currPage back when a later page comes back empty or fails. EvaluateAdapter owns the
 * displayed list and fills each row with avatar, name, time, text and stars.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpUtils;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvaluateListActivity extends BaseActivity {

    /**
     * Message codes sent from the worker thread in getData to mHandler.
     */
    private static final int GET_DATA_SUCCESS = 3;
    private static final int GET_DATA_FAILED = 4;

    private PullToRefreshListView lv_evaluate;
    private EvaluateAdapter adapter;
    /**
     * One-based number of the page last requested, shared by the refresh listener, the getData
     * thread that reads it into the URL, and mHandler that rolls it back. Example: after page 2
     * has loaded, a pull-up sets 3; an empty answer resets it to 2, so the next pull-up asks for
     * page 3 again.
     */
    private int currPage = 1;
    private String techId;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Page 1 always replaces the list, even with zero items, so a refresh clears old
                // rows. onRefreshComplete runs on every branch to hide the header or footer
                // spinner.
                case GET_DATA_SUCCESS:
                    List<Evaluate> evaluates = (List<Evaluate>) msg.obj;
                    if (currPage == 1) {
                        adapter.resetData(evaluates);
                    } else if (evaluates.size() == 0) {
                        // 没有更多数据，页码回退
                        currPage = currPage - 1;
                    } else {
                        adapter.addData(evaluates);
                    }
                    lv_evaluate.onRefreshComplete();
                    break;
                case GET_DATA_FAILED:
                    // A failed page 1 keeps the rows already shown and leaves currPage at 1.
                    if (currPage != 1) {
                        currPage = currPage - 1;
                    }
                    lv_evaluate.onRefreshComplete();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        techId = getIntent().getExtras().getString("techId");
        setContentView(R.layout.activity_evaluate_list);
        ((TextView) findViewById(R.id.tv_top_title)).setText("评价");
        // 设置下拉加载或上提加载
        lv_evaluate = (PullToRefreshListView) findViewById(R.id.lv_evaluate);
        // BOTH enables pull-down at the top and pull-up at the bottom, which OnRefreshListener2
        // routes to two separate callbacks.
        lv_evaluate.setMode(PullToRefreshBase.Mode.BOTH);
        // (true, false) addresses only the header labels and (false, true) only the footer labels.
        ILoadingLayout startLabels = lv_evaluate.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");
        startLabels.setRefreshingLabel("正在玩命加载中...");
        startLabels.setReleaseLabel("放开以刷新");
        ILoadingLayout endLabels = lv_evaluate.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");
        endLabels.setRefreshingLabel("正在玩命加载中...");
        endLabels.setReleaseLabel("放开以刷新");
        lv_evaluate.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                currPage = 1;
                getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                currPage = currPage + 1;
                getData();
            }
        });
        adapter = new EvaluateAdapter();
        lv_evaluate.setAdapter(adapter);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EvaluateListActivity.this.finish();
            }
        });
        // Loads the first page as soon as the screen opens, without waiting for a pull.
        currPage = 1;
        getData();
    }

    /**
     * currPage is read when the worker thread builds the URL, not when getData is called.
     */
    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Evaluate> evaluates = new ArrayList<Evaluate>();
                // 获取评价列表
                String url = "http://service.example:8080/drive-api/api/UserPj?"
                        + "currentPage=" + currPage
                        + "&teachId=" + techId;
                String result = HttpUtils.get(url);
                System.out.println(result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.getString("code");
                    if ("00".equals(code)) {
                        evaluates.clear();
                        JSONArray data = jsonObject.getJSONArray("data");
                        // Each element must contain all eight keys; one missing key makes
                        // getString throw and fails the whole page instead of skipping that item.
                        // Every value is kept as a string, including starCount, which getView
                        // parses later.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jo = data.getJSONObject(i);
                            Evaluate evaluate = new Evaluate();
                            evaluate.id = jo.getString("id");
                            evaluate.uid = jo.getString("uid");
                            evaluate.teachId = jo.getString("teachId");
                            evaluate.nickname = jo.getString("nickname");
                            evaluate.imgurl = jo.getString("imgurl");
                            evaluate.content = jo.getString("content");
                            evaluate.starCount = jo.getString("starCount");
                            evaluate.createtime = jo.getString("createtime");
                            evaluates.add(evaluate);
                        }
                        // The list is passed to the main thread as msg.obj, and the worker thread
                        // does not use it afterwards.
                        mHandler.obtainMessage(GET_DATA_SUCCESS, evaluates).sendToTarget();
                    } else {
                        mHandler.sendEmptyMessage(GET_DATA_FAILED);
                    }
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(GET_DATA_FAILED);
                }
            }
        }).start();
    }

    /**
     * One review as returned by the server, every field kept as a raw string; the outer class can
     * read the private fields because the class is nested.
     */
    private class Evaluate {
        private String id;
        private String uid;
        private String teachId;
        private String nickname;
        private String imgurl;
        private String content;
        private String starCount;
        private String createtime;
    }

    private class EvaluateAdapter extends BaseAdapter {
        /**
         * The adapter's own list; resetData and addData copy elements into it, and a null argument
         * leaves it unchanged.
         */
        private List<Evaluate> data;

        public EvaluateAdapter() {
            data = new ArrayList<Evaluate>();
        }

        /**
         * Called from mHandler on the main thread; notifyDataSetChanged makes the ListView redraw
         * with the new contents.
         */
        public void resetData(List<Evaluate> data) {
            if (data != null) {
                this.data.clear();
                this.data.addAll(data);
                this.notifyDataSetChanged();
            }
        }

        public void addData(List<Evaluate> data) {
            if (data != null) {
                this.data.addAll(data);
                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Evaluate getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Evaluate item = getItem(position);
            ViewHolder viewHolder;
            // A row is inflated only when the ListView offers none to recycle. Its ViewHolder is
            // stored as the tag, so recycled rows skip the findViewById calls. Every field below
            // is therefore set on every call, overwriting the previous item's values.
            if (convertView == null) {
                convertView = LayoutInflater.from(EvaluateListActivity.this).inflate(R.layout.items_evaluate, null);
                viewHolder = new ViewHolder();
                viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.iv_star1 = (ImageView) convertView.findViewById(R.id.iv_star1);
                viewHolder.iv_star2 = (ImageView) convertView.findViewById(R.id.iv_star2);
                viewHolder.iv_star3 = (ImageView) convertView.findViewById(R.id.iv_star3);
                viewHolder.iv_star4 = (ImageView) convertView.findViewById(R.id.iv_star4);
                viewHolder.iv_star5 = (ImageView) convertView.findViewById(R.id.iv_star5);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tv_name.setText(item.nickname);
            // A non-empty imgurl is treated as a path under the storage base URL. Picasso shows
            // userhead while loading and on error. An empty value sets userhead directly so that a
            // recycled row does not keep another user's avatar.
            if (!TextUtils.isEmpty(item.imgurl)) {
                Picasso.with(EvaluateListActivity.this)
                        .load("http://app.learncar.example:8080/storage/" + item.imgurl)
                        .placeholder(R.drawable.userhead)
                        .error(R.drawable.userhead).into(viewHolder.iv_head, null);
            } else {
                viewHolder.iv_head.setImageResource(R.drawable.userhead);
            }
            viewHolder.tv_time.setText(item.createtime);
            viewHolder.tv_content.setText(item.content);
            // Falls back to five stars when parsing fails. For example, "abc" or null throws, is
            // caught and shows five stars; "3" shows three; "0" or "7" parses but reaches the
            // default branch of setStar and shows none.
            int starCount = 5;
            try {
                starCount = Integer.parseInt(item.starCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setStar(viewHolder, starCount);
            return convertView;
        }

        /**
         * Same fall-through as in EvaluateActivity, applied to a row's holder. The hollow reset
         * matters because a recycled row may still show the previous item's solid stars.
         */
        private void setStar(ViewHolder viewHolder, int starCount) {
            viewHolder.iv_star1.setImageResource(R.drawable.star_hollow);
            viewHolder.iv_star2.setImageResource(R.drawable.star_hollow);
            viewHolder.iv_star3.setImageResource(R.drawable.star_hollow);
            viewHolder.iv_star4.setImageResource(R.drawable.star_hollow);
            viewHolder.iv_star5.setImageResource(R.drawable.star_hollow);
            // 有意贯穿：从第 starCount 颗星起依次点亮到第 1 颗
            switch (starCount) {
                case 5:
                    viewHolder.iv_star5.setImageResource(R.drawable.star_solid);
                case 4:
                    viewHolder.iv_star4.setImageResource(R.drawable.star_solid);
                case 3:
                    viewHolder.iv_star3.setImageResource(R.drawable.star_solid);
                case 2:
                    viewHolder.iv_star2.setImageResource(R.drawable.star_solid);
                case 1:
                    viewHolder.iv_star1.setImageResource(R.drawable.star_solid);
                    break;
                default:
                    break;
            }
        }

        /**
         * Caches the views of one inflated row so getView can refill it without looking them up
         * again.
         */
        private class ViewHolder {
            public ImageView iv_head;
            public TextView tv_name;
            public TextView tv_time;
            public TextView tv_content;
            public ImageView iv_star1;
            public ImageView iv_star2;
            public ImageView iv_star3;
            public ImageView iv_star4;
            public ImageView iv_star5;
        }
    }

}
