/*
 * Coupons load page by page on worker threads, which hand the parsed results to mHandler; the
 * handler updates the list on the UI thread. currPage is shared by the pull listeners, the loader
 * and the handler: pulling down resets it to 1 and replaces the rows, and pulling up advances it
 * and appends. Claiming a coupon posts to the server off the UI thread. On success the handler
 * flags the same Coupon object as claimed, so its row redraws with a disabled button. The user id
 * comes from the default SharedPreferences key "id", which LoginActivity writes.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpURL;
import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.HitUtils;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 领券: lists the coupons on offer (only the school's own when opened from SchoolActivity with a
 * schoolId) and claims one for the user on a tap of its get button.
 */
public class CouponActivity extends BaseActivity {
	/**
	 * Codes carried in Message.what from the worker threads to mHandler; GET_* are for claiming a
	 * coupon and GET_DATA_* for loading a page.
	 */
	private static final int GET_SUCCESS = 1;
	private static final int GET_FAILED = 2;
	private static final int GET_DATA_SUCCESS = 3;
	private static final int GET_DATA_FAILED = 4;

	private PullToRefreshListView lv_tc_order;
	private CouponAdapter adapter;
	/**
	 * Page requested by the next getData call, starting at 1; the handler rolls it back when a
	 * later page comes back empty or fails.
	 */
	private int currPage = 1;
	/**
	 * Empty unless the launching intent carries a schoolId extra; it is sent as the schoolId query
	 * value either way.
	 */
	private String schoolId = "";

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA_SUCCESS:
				List<Coupon> coupons = (List<Coupon>) msg.obj;
				// Page 1 replaces the list, so a pull-down refresh drops the rows from earlier
				// pages.
				if (currPage == 1) {
					adapter.resetData(coupons);
				} else {
					// An empty later page means the end was passed. For example, if page 3 returns
					// nothing, currPage goes back to 2 and the next pull up asks for page 3 again.
					if (coupons.size() == 0) {
						currPage--;
					} else {
						adapter.addData(coupons);
					}
				}
				// Ends the pull indicator for every load outcome; without it the list stays in its
				// refreshing state.
				lv_tc_order.onRefreshComplete();
				break;
			case GET_DATA_FAILED:
				// A failed first page leaves currPage at 1, so it never drops below 1.
				if (currPage != 1) {
					currPage--;
				}
				lv_tc_order.onRefreshComplete();
				HitUtils.toast(CouponActivity.this, "数据获取失败！");
				break;
			case GET_SUCCESS:
				((Coupon) msg.obj).isGet = true;
				adapter.notifyDataSetChanged();
				HitUtils.toast(CouponActivity.this, "领取成功");
				break;
			case GET_FAILED:
				// obj is the server's msg text, or null when that text was empty or the response
				// could not be parsed.
				HitUtils.toast(CouponActivity.this, msg.obj == null ? "领取失败" : msg.obj.toString());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			schoolId = bundle.getString("schoolId", "");
		}

		((TextView) findViewById(R.id.tv_top_title)).setText("领取优惠券");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lv_tc_order = (PullToRefreshListView) findViewById(R.id.lv_tc_order);
		// BOTH turns on pull-down for refresh and pull-up for the next page, which map to the two
		// callbacks below.
		lv_tc_order.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = lv_tc_order.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("正在下拉刷新...");
		startLabels.setRefreshingLabel("正在玩命加载中...");
		startLabels.setReleaseLabel("放开以刷新");
		ILoadingLayout endLabels = lv_tc_order.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("正在上拉刷新...");
		endLabels.setRefreshingLabel("正在玩命加载中...");
		endLabels.setReleaseLabel("放开以刷新");
		lv_tc_order.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				currPage = 1;
				getData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				currPage++;
				getData();
			}
		});
		adapter = new CouponAdapter();
		lv_tc_order.setAdapter(adapter);
		// The first load asks for page 1, so the handler shows it by replacing the rows.
		currPage = 1;
		getData();
	}

	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Read on the worker thread for each load, so the id stored at that moment is
				// used.
				String uid = PreferenceManager.getDefaultSharedPreferences(CouponActivity.this).getString("id", "");
				String result = HttpUtils.get(HttpURL.GET_COUPON + "?currentPage=" + currPage + "&uid=" + uid
						+ "&schoolId=" + schoolId);
				try {
					JSONObject obj = new JSONObject(result);
					// Only code "00" counts as success. Any other code, bad JSON or a missing
					// field in any item drops the whole page and reports GET_DATA_FAILED.
					if ("00".equals(obj.getString("code"))) {
						List<Coupon> coupons = new ArrayList<Coupon>();
						JSONArray data = obj.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);
							Coupon coupon = new Coupon();
							coupon.id = item.getString("id");
							coupon.name = item.getString("name");
							coupon.amount = item.getString("amount");
							coupon.endTime = item.getString("endTime");
							// isGet tells whether this user has claimed the coupon already.
							coupon.isGet = "true".equals(item.getString("isGet"));
							// Each item must carry a nested school object with a name, or
							// getJSONObject throws.
							coupon.schoolName = item.getJSONObject("school").getString("name");
							coupons.add(coupon);
						}
						// The list travels in msg.obj, and the handler reads it on the UI thread.
						mHandler.obtainMessage(GET_DATA_SUCCESS, coupons).sendToTarget();
					} else {
						mHandler.sendEmptyMessage(GET_DATA_FAILED);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(GET_DATA_FAILED);
				}
			}
		}).start();
	}

	private void getCoupon(final Coupon coupon) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String uid = PreferenceManager.getDefaultSharedPreferences(CouponActivity.this).getString("id", "");
				// couponId comes from the row's Coupon, and the same object is passed back on
				// success.
				String result = HttpUtils.post(HttpURL.GET_USER_COUPON + "?uid=" + uid + "&couponId=" + coupon.id);
				try {
					JSONObject obj = new JSONObject(result);
					if ("00".equals(obj.getString("code"))) {
						Message.obtain(mHandler, GET_SUCCESS, coupon).sendToTarget();
					} else {
						// optString returns "" when msg is absent; that is turned into null so the
						// handler shows its default text.
						String msg = obj.optString("msg");
						Message.obtain(mHandler, GET_FAILED, TextUtils.isEmpty(msg) ? null : msg).sendToTarget();
					}
				} catch (Exception e) {
					Message.obtain(mHandler, GET_FAILED).sendToTarget();
				}
			}
		}).start();
	}

	private class Coupon {
		private String id;
		private String name;
		private String amount;
		private String endTime;
		private String schoolName;
		private boolean isGet;
	}

	private class CouponAdapter extends BaseAdapter {
		private List<Coupon> data = new ArrayList<Coupon>();

		/**
		 * A null list is ignored and the current rows stay in place.
		 */
		public void resetData(List<Coupon> data) {
			if (data != null) {
				this.data.clear();
				this.data.addAll(data);
				notifyDataSetChanged();
			}
		}

		public void addData(List<Coupon> data) {
			if (data != null) {
				this.data.addAll(data);
				notifyDataSetChanged();
			}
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
			// The row position doubles as the id, since rows have no stable id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Coupon item = getItem(position);
			ViewHolder viewHolder;
			// Rows are recycled: a new row is inflated only when convertView is null, and its
			// views are cached in a ViewHolder set as the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(CouponActivity.this).inflate(R.layout.item_coupon, null);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);
				viewHolder.tv_amount = (TextView) convertView.findViewById(R.id.tv_amount);
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tv_school = (TextView) convertView.findViewById(R.id.tv_school);
				viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.iv_get = (ImageView) convertView.findViewById(R.id.iv_get);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_amount.setText(item.amount);
			viewHolder.tv_name.setText("元" + item.name);
			viewHolder.tv_school.setText(item.schoolName);
			viewHolder.tv_time.setText("有效期： " + item.endTime);
			viewHolder.iv_get.setImageResource(item.isGet ? R.drawable.btn_coupon_get_disable : R.drawable.btn_coupon_get);
			// The button is disabled and the click handler also checks the flag, so a claimed
			// coupon does not send a second request from this row.
			viewHolder.iv_get.setEnabled(!item.isGet);
			// A new listener is set on every bind because a recycled row shows a different Coupon
			// each time.
			viewHolder.iv_get.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.isGet) {
						HitUtils.toast(CouponActivity.this, "已领取");
						return;
					}
					getCoupon(item);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			public TextView tv_amount;
			public TextView tv_name;
			public TextView tv_school;
			public TextView tv_time;
			public ImageView iv_get;
		}
	}
}
