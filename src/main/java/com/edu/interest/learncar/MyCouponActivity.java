/*
 * Shows the user's valid coupons in a pull-to-refresh list, loaded page by page from the server.
 * getData fetches the page held in currPage on a background thread, parses each coupon with its
 * school, and posts the list to mHandler together with that page number. The handler replaces the
 * adapter data for page 1 and appends for later pages, rolling currPage back when a page fails or
 * comes back empty. Pulling down or resuming the screen restarts at page 1, and pulling up asks
 * for the next page. Tapping a row marks it as the single selected coupon, and each row shows
 * whether it is used, expired or selectable.
 */
package com.edu.interest.learncar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpUtils;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCouponActivity extends BaseActivity {
	private static final int GET_DATA_SUCCESS = 3;
	private static final int GET_DATA_FAILED = 4;
	private PullToRefreshListView lv_tc_order;
	private LinearLayout ll_no_coupon;
	/**
	 * The 1-based page being requested; pull-up advances it before the reply is known, and
	 * mHandler moves it back if that page yields nothing.
	 */
	private int currPage = 1;
	private TeacherAdapter adapter;
	private DecimalFormat df = new DecimalFormat("0.00");
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_DATA_FAILED:
				// Undoes the advance so the next pull-up retries the same page, e.g. a failed page
				// 3 leaves currPage at 2; page 1 is never lowered.
				if (currPage != 1) {
					currPage = currPage - 1;
				}
				lv_tc_order.onRefreshComplete();
				break;
			case GET_DATA_SUCCESS:
				coupons = (List<Coupon>) msg.obj;
				// arg1 carries the page the request was made for, not currPage, so each reply is
				// handled as the page it belongs to even if currPage changed meanwhile.
				if (msg.arg1 == 1) {
					adapter.resetData(coupons);
					// The empty view is decided only from page 1; an empty later page just means
					// the end of the list.
					if (coupons.size() == 0) {
						ll_no_coupon.setVisibility(View.VISIBLE);
					} else {
						ll_no_coupon.setVisibility(View.GONE);
					}
				} else {
					if (coupons.size() == 0) {
						// Past the last page, e.g. an empty page 4 sets currPage to 3, so nothing
						// is appended and the next pull-up asks for 4 again.
						currPage = msg.arg1 - 1;
					} else {
						adapter.addData(coupons);
					}
				}
				// Called on both outcomes so the refresh indicator stops.
				lv_tc_order.onRefreshComplete();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_coupon);
		TextView tv = (TextView) findViewById(R.id.tv_top_right);
		TextView title = (TextView) findViewById(R.id.tv_top_title);
		title.setText("我的卡券");
		tv.setText("领券");
		tv.setVisibility(View.VISIBLE);
		findViewById(R.id.iv_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.tv_baoming).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(MyCouponActivity.this,
								TcOrderActivity.class));
					}
				});
		findViewById(R.id.btn_submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(MyCouponActivity.this,
								CouponActivity.class));
					}
				});
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyCouponActivity.this,
						CouponActivity.class));
			}
		});

		ll_no_coupon = (LinearLayout) findViewById(R.id.ll_no_coupon);
		lv_tc_order = (PullToRefreshListView) findViewById(R.id.lv_tc_order);
		// BOTH enables pull-down, wired below to reload page 1, and pull-up, wired to load the
		// next page.
		lv_tc_order.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = lv_tc_order.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel("正在下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
		startLabels.setReleaseLabel("放开以刷新");// 下来达到一定距离时，显示的提示

		// 设置上拉刷新文本
		ILoadingLayout endLabels = lv_tc_order.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("正在上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在玩命加载中...");// 刷新时
		endLabels.setReleaseLabel("放开以刷新");// 上拉达到一定距离时，显示的提示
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
						currPage++;
						getData();
					}
				});
		lv_tc_order
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The click position is one more than the adapter index here, so position
						// 3 selects adapter item 2.
						adapter.select(position - 1);
					}
				});
		adapter = new TeacherAdapter();
		lv_tc_order.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		// Runs on first show and on every return to this screen, so the list is reloaded from page
		// 1 each time.
		currPage = 1;
		getData();
		super.onResume();
	}

	private List<Coupon> coupons = new ArrayList<Coupon>();

	private void getData() {
		// Hidden on every request; only a successful page-1 reply can show it again.
		ll_no_coupon.setVisibility(View.GONE);
		// Copied into a final local so the request and the page reported in arg1 stay fixed even
		// if a pull changes currPage before the thread runs.
		final int page = currPage;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String uid = PreferenceManager.getDefaultSharedPreferences(
						MyCouponActivity.this).getString("id", "");
				String url = "http://backend.drive-school.example:8080/drive-api"
						+ "/api/UserCoupon?currentPage="
						+ page
						+ "&uid="
						+ uid
						+ "&valid=true";
				String result = HttpUtils.get(url);
				try {
					JSONObject object = new JSONObject(result);
					String status = object.getString("code");
					if ("00".equals(status)) {
						List<Coupon> coupons = new ArrayList<Coupon>();
						JSONArray jsarray = object.getJSONArray("data");// 将返回的json数据解析成JSONArray
						for (int i = 0; i < jsarray.length(); i++) {
							// An item missing any of these fields or its school object makes
							// getString or getJSONObject throw, which fails the whole page rather
							// than skipping that item.
							JSONObject item = jsarray.getJSONObject(i);
							Coupon coupon = new Coupon();
							coupon.id = item.getString("id");
							coupon.startTime = item.getString("startTime");
							coupon.endTime = item.getString("endTime");
							coupon.amount = item.getString("amount");
							coupon.name = item.getString("name");
							// used and valid are kept as text; getString turns JSON booleans into
							// "true" or "false", which getView compares against.
							coupon.used = item.getString("used");
							coupon.valid = item.getString("valid");

							JSONObject school = item
									.getJSONObject("school");
							coupon.schoolName = school.getString("name");
							coupon.schoolId = school.getString("id");
							coupons.add(coupon);
						}
						// arg1 is the requested page and obj the parsed list; arg2 is unused.
						Message.obtain(mHandler, GET_DATA_SUCCESS, page, 0, coupons).sendToTarget();
					} else {
						Message.obtain(mHandler, GET_DATA_FAILED).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message.obtain(mHandler, GET_DATA_FAILED).sendToTarget();
				}

			}
		}).start();
	}

	private class TeacherAdapter extends BaseAdapter {
		private List<Coupon> data = new ArrayList<Coupon>();

		/**
		 * Ignores null; otherwise replaces the rows with the given items, which also drops any
		 * selection.
		 */
		public void resetData(List<Coupon> data) {
			if (data == null)
				return;
			this.data.clear();
			this.data.addAll(data);
			notifyDataSetChanged();
		}

		/**
		 * Leaves exactly one item selected, or none when position is outside the list, e.g. -1.
		 */
		public void select(int position) {
			for (int i = 0; i < this.data.size(); i++) {
				this.data.get(i).isSelect = i == position ? true : false;
			}
			notifyDataSetChanged();
		}

		/**
		 * Appends after the existing rows and keeps the current selection.
		 */
		public void addData(List<Coupon> data) {
			if (data == null)
				return;
			this.data.addAll(data);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Coupon getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Coupon item = getItem(position);
			ViewHolder viewHolder = null;
			// Child views are looked up once per inflated row and cached in the tag; recycled rows
			// reuse them.
			if (convertView == null) {
				convertView = LayoutInflater.from(MyCouponActivity.this)
						.inflate(R.layout.item_my_coupon, null);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);
				viewHolder.tv_amount = (TextView) convertView
						.findViewById(R.id.tv_amount);
				viewHolder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				viewHolder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				viewHolder.tv_school = (TextView) convertView
						.findViewById(R.id.tv_school);
				viewHolder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				viewHolder.iv_select = (ImageView) convertView
						.findViewById(R.id.iv_select);
				viewHolder.tv_unuseable = (TextView) convertView
						.findViewById(R.id.tv_unuseable);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_amount.setText(item.amount);
			viewHolder.tv_name.setText("元" + item.name);
			viewHolder.tv_school.setText(item.schoolName);
			viewHolder.tv_time.setText("有效期： " + item.endTime);

			// The end date is parsed as yyyy.MM.dd, giving midnight at the start of that day; if
			// parsing fails, endDate keeps its value, created just after curDate, so the coupon is
			// not treated as expired.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
			Date curDate = new Date();// 获取当前时间
			Date endDate = new Date();
			try {
				endDate = sdf.parse(item.endTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// A used coupon is labelled used even if it has also expired, and it never shows the
			// select icon.
			if ("true".equals(item.used)) {// 判断是否被使用过
				viewHolder.iv_select.setVisibility(View.GONE);
				viewHolder.tv_unuseable.setVisibility(View.VISIBLE);
				viewHolder.tv_unuseable.setText("已使用");
			} else {
				// Expired when the server says valid is false or now is past the end date's
				// midnight, so a coupon whose end date is today already shows as expired during
				// that day.
				if ("false".equals(item.valid)
						|| (curDate.getTime() - endDate.getTime()) > 0) {// 判断是否过期
					viewHolder.iv_select.setVisibility(View.GONE);
					viewHolder.tv_unuseable.setVisibility(View.VISIBLE);
					viewHolder.tv_unuseable.setText("已过期");
				} else {
					viewHolder.iv_select.setVisibility(View.VISIBLE);
					viewHolder.tv_unuseable.setVisibility(View.GONE);
					// Only selectable coupons show the icon, which reflects the isSelect flag set
					// by select().
					viewHolder.iv_select
							.setImageResource(item.isSelect ? R.drawable.btn_coupon_select
									: R.drawable.btn_coupon_unselect);
				}
			}

			return convertView;
		}

		private class ViewHolder {
			public TextView tv_amount;
			public TextView tv_name;
			public TextView tv_content;
			public TextView tv_school;
			public TextView tv_time;
			public ImageView iv_select;
			public TextView tv_unuseable;
		}
	}

	private class Coupon {
		/**
		 * Set only by select(); coupons parsed from the server start unselected.
		 */
		private boolean isSelect = false;
		private String id;
		private String startTime;
		private String endTime;
		private String amount;
		private String name;
		private String schoolName;
		private String schoolId;
		private String used;// 是否使用
		private String valid;// 是否有效期内
	}

}
