/*
 * The booking is fetched once in onCreate on a worker thread. That thread stores the newest record
 * in the trial field and then signals mHandler, and the handler on the UI thread reads the field
 * to choose between the details panel and the notice. trial is null when the server returns an
 * empty list, which shows the notice instead of the details. A failure only raises a toast and
 * leaves the views as laid out.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpURL;
import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.HitUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 试学订单: the user's latest free trial booking (name, id card, phone, school, date and state).
 */
public class FreeLearnOrderActivity extends BaseActivity {

	/**
	 * Message codes from the loader to mHandler; only these two are sent here.
	 */
	private static final int GET_DATA_SUCCESS = 3;
	private static final int GET_DATA_FAILED = 4;

	private LinearLayout ll_content;
	private TextView tv_notice;
	private TextView tv_name;
	private TextView tv_sfz;
	private TextView tv_phone;
	private TextView tv_school;
	private TextView tv_time;
	private TextView tv_state;

	/**
	 * Written by the loader thread before it sends GET_DATA_SUCCESS, and read by the handler when
	 * that message arrives.
	 */
	private Trial trial;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA_SUCCESS:
				// No booking: hide the details and show the notice.
				if (trial == null) {
					ll_content.setVisibility(View.GONE);
					tv_notice.setVisibility(View.VISIBLE);
				} else {
					tv_notice.setVisibility(View.GONE);
					ll_content.setVisibility(View.VISIBLE);
					tv_name.setText(trial.name);
					tv_sfz.setText(trial.idcard);
					tv_phone.setText(trial.mobile);
					tv_school.setText(trial.schoolName);
					tv_time.setText(trial.learnTime);
					// status "0" is the state a new booking is posted with.
					tv_state.setText("1".equals(trial.status) ? "已确认" : "待确认");
				}
				break;
			case GET_DATA_FAILED:
				HitUtils.toast(FreeLearnOrderActivity.this, "数据获取失败！");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_freelearn);
		((TextView) findViewById(R.id.tv_top_title)).setText("试学订单");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_sfz = (TextView) findViewById(R.id.tv_sfz);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_school = (TextView) findViewById(R.id.tv_school);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_state = (TextView) findViewById(R.id.tv_state);
		// Runs once per creation; the screen does not reload afterwards.
		getData();
	}

	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String uid = PreferenceManager.getDefaultSharedPreferences(FreeLearnOrderActivity.this).getString("id", "");
				String result = HttpUtils.get(HttpURL.GET_USER_TRIAL + "?uid=" + uid);
				try {
					JSONObject obj = new JSONObject(result);
					if ("00".equals(obj.getString("code"))) {
						// The list is newest first; the screen shows the latest booking.
						JSONArray data = obj.getJSONArray("data");
						// Stays null for an empty list, so the handler shows the notice.
						Trial latest = null;
						if (data.length() > 0) {
							JSONObject item = data.getJSONObject(0);
							latest = new Trial();
							latest.name = item.getString("name");
							latest.idcard = item.getString("idcard");
							latest.mobile = item.getString("mobile");
							latest.schoolName = item.getString("schoolName");
							latest.learnTime = item.getString("learnTime");
							// A missing field throws and skips the assignment below, so a failure
							// leaves trial as it was and reports GET_DATA_FAILED.
							latest.status = item.getString("status");
						}
						// Assigned before the message is sent, so the handler sees the new value.
						trial = latest;
						mHandler.sendEmptyMessage(GET_DATA_SUCCESS);
					} else {
						mHandler.sendEmptyMessage(GET_DATA_FAILED);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(GET_DATA_FAILED);
				}
			}
		}).start();
	}

	private class Trial {
		private String name;
		private String idcard;
		private String mobile;
		private String schoolName;
		private String learnTime;
		private String status;
	}
}
