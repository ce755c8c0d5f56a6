/*
 * Shows a paged list of packages fetched from a web API. Pulling down reloads page 1 and pulling
 * up loads the next page. getData fetches on a worker thread, parses the JSON into Combo objects
 * and posts the result to mHandler. On the main thread, mHandler replaces or appends the adapter's
 * rows, or rolls currPage back when a fetch fails or a later page comes back empty. currPage is
 * shared by the refresh listeners, the worker thread (which builds the URL from it) and mHandler.
 * Tapping a row opens SchoolActivity with that package's fields.
 */
package com.edu.interest.learncar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpUtils;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TcOrderActivity extends BaseActivity{

	private PullToRefreshListView lv_tc_order;//套餐列表

	private int currPage = 1;
	/**
	 * Formats amounts with exactly two decimals, e.g. "1200" becomes "1200.00" and "99.5" becomes
	 * "99.50".
	 */
	private DecimalFormat df = new DecimalFormat("0.00");

	private static final int GET_DATA_SUCCESS = 3;
	private static final int GET_DATA_FAILED = 4;
	/**
	 * Created during activity construction, so it is bound to the main looper; adapter and list
	 * view calls therefore run on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_DATA_FAILED:
				// Undoes the increment from a pull-up so the next pull-up asks for the same page
				// again, e.g. a failed page 3 sets currPage back to 2; page 1 is left as is.
				if(currPage != 1) currPage--;
				lv_tc_order.onRefreshComplete();
				break;
			case GET_DATA_SUCCESS:
				combos = (List<Combo>) msg.obj;
				// Page 1 comes from the first load or a pull-down, so it replaces all rows instead
				// of appending.
				if (currPage == 1) {
					adapter.resetData(combos);
				} else {
					// An empty later page means there is nothing further to load, so the page
					// number is rolled back rather than advanced.
					if(combos.size() == 0){
						currPage--;
					}else{
						adapter.addData(combos);
					}
				}
				// Called in every outcome so the header or footer loading indicator is dismissed.
				lv_tc_order.onRefreshComplete();
				break;
			}
		}
	};

	/**
	 * Holds only the most recently received page; the adapter keeps its own accumulated copy.
	 */
	private List<Combo> combos = new ArrayList<Combo>(); 
	private ComboAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tc_order);

		((TextView)findViewById(R.id.tv_top_title)).setText("选择套餐");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}

		});

		lv_tc_order = (PullToRefreshListView) findViewById(R.id.lv_tc_order);
		// BOTH enables pull-down refresh and pull-up loading on the same list.
		lv_tc_order.setMode(PullToRefreshBase.Mode.BOTH);
		// The (true, false) proxy sets the header labels for pull-down; the (false, true) proxy
		// below sets the footer labels for pull-up.
		ILoadingLayout startLabels = lv_tc_order
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("正在下拉刷新..."); // 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在玩命加载中..."); // 刷新时
		startLabels.setReleaseLabel("放开以刷新"); // 下来到一定程度，提示释放刷新
		ILoadingLayout endLabels = lv_tc_order.getLoadingLayoutProxy(
				false, true);
		endLabels.setPullLabel("正在上拉刷新..."); // 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在玩命加载中..."); // 刷新时
		endLabels.setReleaseLabel("放开以刷新"); // 上拉到一定程度，提示释放刷新

		lv_tc_order
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				currPage = 1;
				getData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Advanced before the fetch; mHandler undoes it if the page fails or is empty.
				currPage++;
				getData();
			}
		});
		lv_tc_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The click position is one ahead of the adapter index, so position 1 maps to the
				// first package.
				Combo combo = adapter.getItem(position -1);
				Intent intent = new Intent(TcOrderActivity.this, SchoolActivity.class);
				intent.putExtra("comboId", combo.id);
				intent.putExtra("comboAmount", combo.amount);
				intent.putExtra("schoolId", combo.schoolId);
				intent.putExtra("schoolName", combo.schoolName);
				intent.putExtra("feecomment", combo.feecomment);
				startActivity(intent);
			}
		});
		// The adapter is created before the first getData, so it exists when mHandler first
		// touches it.
		adapter = new ComboAdapter();
		lv_tc_order.setAdapter(adapter);
		currPage = 1;
		getData();
	}

	/**
	 * Each call starts a new thread; currPage is read when the URL is built inside that thread,
	 * not when getData is called.
	 */
	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = HttpUtils.get("http://app.driving-school.example:8080/drive-api/api/Combo?currentPage="+currPage);
				try {
					JSONObject obj = new JSONObject(result);
					String code = obj.getString("code");
					// Only code "00" counts as success; any other code, or any exception while
					// fetching or parsing, is reported as GET_DATA_FAILED.
					if ("00".equals(code)) {
						List<Combo> combos = new ArrayList<Combo>();
						JSONArray data = obj.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);
							Combo combo = new Combo();
							combo.id = item.getString("id");
							combo.title = item.getString("title");
							combo.content = item.getString("content");
							combo.amount = item.getString("amount");
							combo.type = item.getString("type");
							combo.feecomment = item.getString("feecomment");
							// Every item needs a nested school object with id and name. If any key
							// is missing, the whole page is reported as failed, not just that
							// item.
							JSONObject school = item.getJSONObject("school");
							combo.schoolId = school.getString("id");
							combo.schoolName = school.getString("name");
							combos.add(combo);
						}
						// The parsed list travels as msg.obj and is cast back to List<Combo> in
						// mHandler.
						mHandler.obtainMessage(GET_DATA_SUCCESS, combos).sendToTarget();
					}else{
						mHandler.sendEmptyMessage(GET_DATA_FAILED);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(GET_DATA_FAILED);
				}
			}
		}).start();
	}

	/**
	 * 套餐
	 */
	private class Combo {
		private String id;
		private String title;
		private String content;
		private String amount;
		private String type;
		private String schoolId;
		private String schoolName;
		private String feecomment;
	}

	/**
	 * 套餐适配器
	 */
	private class ComboAdapter extends BaseAdapter {
		private List<Combo> data = new ArrayList<Combo>();
		/**
		 * Replaces all rows. A null list is ignored and leaves the current rows in place.
		 */
		public void resetData(List<Combo> data) {
			if (data != null) {
				this.data.clear();
				this.data.addAll(data);
				this.notifyDataSetChanged();
			}
		}

		/**
		 * Appends a page after the existing rows and refreshes the list; null is ignored.
		 */
		public void addData(List<Combo> data) {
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
		public Combo getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row's position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Combo item = getItem(position);
			ViewHolder viewHolder = null;
			// New rows are inflated once and get a ViewHolder stored as the tag; recycled rows
			// reuse it and skip the findViewById lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(TcOrderActivity.this).inflate(R.layout.item_tc_order, null);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);

				viewHolder.tv_title = (TextView)convertView.findViewById(R.id.tv_title);
				viewHolder.tv_amount = (TextView) convertView.findViewById(R.id.tv_amount);
				viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.tv_school = (TextView) convertView.findViewById(R.id.tv_school);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_title.setText(item.title);
			// The amount string is parsed as a double before formatting, e.g. "300" is shown as
			// "300.00".
			viewHolder.tv_amount.setText(df.format(Double.parseDouble(item.amount)));
			viewHolder.tv_content.setText(item.content);
			viewHolder.tv_school.setText(item.schoolName);
			return convertView;
		}
		private class ViewHolder{
			public TextView tv_title;
			public TextView tv_amount;
			public TextView tv_content;
			public TextView tv_school;
		}
	}
}
