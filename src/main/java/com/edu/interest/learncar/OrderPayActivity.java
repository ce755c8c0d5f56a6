/*
 * Extras from the launching intent fill the four fields, and the school name and amount are shown
 * as given. Tapping pay checks that a school and a combo are present, shows the progress dialog
 * and posts the order on a worker thread. mHandler closes the dialog, then either finishes the
 * screen on success or toasts the server's message.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpURL;
import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.HitUtils;

import org.json.JSONObject;

/**
 * 提交报名订单: shows the school and the combo's amount passed by SchoolActivity, and posts the
 * order. No payment service is named, so the order is stored unpaid.
 */
public class OrderPayActivity extends BaseActivity {

	private static final int ORDER_SUCCESS = 1;
	private static final int ORDER_FAILED = 2;

	/**
	 * All four default to empty. A missing schoolId or comboId is caught by the pay button's
	 * check, but a missing amount is sent as an empty price.
	 */
	private String comboId = "";
	private String amount = "";
	private String schoolId = "";
	private String schoolName = "";

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs for both outcomes and closes the dialog opened in postOrder.
			dismissProgress();
			switch (msg.what) {
			case ORDER_SUCCESS:
				HitUtils.toast(OrderPayActivity.this, "订单提交成功");
				// On success the screen closes and returns to the one that opened it.
				finish();
				break;
			case ORDER_FAILED:
				HitUtils.toast(OrderPayActivity.this, msg.obj == null ? "订单提交失败" : msg.obj.toString());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_pay);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			comboId = bundle.getString("comboId", "");
			amount = bundle.getString("amount", "");
			schoolId = bundle.getString("schoolId", "");
			schoolName = bundle.getString("schoolName", "");
		}

		((TextView) findViewById(R.id.tv_top_title)).setText("确认订单");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_school)).setText(schoolName);
		((TextView) findViewById(R.id.tv_pay_amount)).setText(amount);

		findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(schoolId) || TextUtils.isEmpty(comboId)) {
					HitUtils.toast(OrderPayActivity.this, "请先选择套餐");
					return;
				}
				postOrder();
			}
		});
	}

	private void postOrder() {
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String uid = PreferenceManager.getDefaultSharedPreferences(OrderPayActivity.this).getString("id", "");
				String path = HttpURL.POST_USER_ORDER + "?uid=" + uid + "&schoolId=" + schoolId
						+ "&comboId=" + comboId + "&price=" + amount;
				String result = HttpUtils.post(path);
				try {
					JSONObject jo = new JSONObject(result);
					// Only code "00" counts as success; an empty msg becomes null so the handler
					// falls back to 订单提交失败.
					if ("00".equals(jo.getString("code"))) {
						Message.obtain(mHandler, ORDER_SUCCESS).sendToTarget();
					} else {
						String msg = jo.optString("msg");
						Message.obtain(mHandler, ORDER_FAILED, TextUtils.isEmpty(msg) ? null : msg).sendToTarget();
					}
				} catch (Exception e) {
					Message.obtain(mHandler, ORDER_FAILED).sendToTarget();
				}
			}
		}).start();
	}
}
