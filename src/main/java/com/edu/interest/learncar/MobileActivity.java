/*
 * Lets the user rebind their phone number. One button requests an SMS code for the entered number
 * and starts a 60-second countdown on that button; another submits the number plus the code to
 * change the mobile. Both requests run on plain background threads and report back only by posting
 * messages to mHandler. mHandler runs on the main thread and updates the toasts, the progress
 * dialog and the countdown label. The user id sent with the change comes from the default shared
 * preferences.
 */
package com.edu.interest.learncar;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.HitUtils;

import org.json.JSONObject;

public class MobileActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_back;
	private EditText et_phone;
	private EditText et_code;
	private Button btn_getcode;
	private Button btn_register;

	/**
	 * Message codes handled by mHandler: the worker threads post the result codes, while the
	 * countdown posts CODE_DISSABLE to itself.
	 */
	private static final int CODE_DISSABLE = 1;
	private static final int SMS_SEND_SUCCESS = 2;
	private static final int SMS_SEND_FAIL = 3;

	private static final int RESET_MOBILE_SUCCESS = 4;
	private static final int RESET_MOBILE_FAIL = 5;

	/**
	 * Seconds left on the code-button countdown; it is set to 60 on each request and only changed
	 * on the main thread.
	 */
	private int time = 0;

	/**
	 * Created on the main thread, so it is bound to the main looper and every case can update
	 * views directly.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CODE_DISSABLE:
				// Each tick decrements first: starting from 60 the button shows 59 down to 1, and
				// the tick that reaches 0 restores the label and re-enables the button, about 60
				// seconds after the click.
				time--;
				if (time > 0) {
					btn_getcode.setText(time + "　S");
					sendEmptyMessageDelayed(CODE_DISSABLE, 1000);
				} else {
					btn_getcode.setText("获取验证码");
					btn_getcode.setEnabled(true);
				}
				break;
			case SMS_SEND_FAIL:
				// Shows the server's msg when the worker attached one, otherwise a generic failure
				// text.
				HitUtils.toast(MobileActivity.this, msg.obj == null ? "验证码发送失败" : msg.obj.toString());
				dismissProgress();
				break;
			case SMS_SEND_SUCCESS:
				HitUtils.toast(MobileActivity.this, "验证码已发送");
				dismissProgress();
				break;
			case RESET_MOBILE_SUCCESS:
				HitUtils.toast(MobileActivity.this, "手机号重置成功！");
				dismissProgress();
				// Only a successful change closes the screen; a failure leaves the inputs filled
				// for another try.
				finish();
				break;
			case RESET_MOBILE_FAIL:
				HitUtils.toast(MobileActivity.this, msg.obj == null ? "手机号重置失败！" : msg.obj.toString());
				dismissProgress();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_mobile);

		TextView title = (TextView) findViewById(R.id.tv_top_title);
		title.setText("绑定手机号");
		initView();
	}

	private void initView() {
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_code = (EditText) findViewById(R.id.et_code);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		btn_getcode = (Button) findViewById(R.id.btn_getcode);
		btn_register = (Button) findViewById(R.id.btn_register);
		iv_back.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		btn_getcode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_getcode:
			String phone = et_phone.getText().toString();
			if (TextUtils.isEmpty(phone)) {
				HitUtils.toast(this, "请输入手机号");
				et_phone.requestFocus();
			} else {
				getCode(phone);
				// The button is disabled before any reply arrives, and the countdown runs whether
				// or not the SMS request succeeds.
				btn_getcode.setEnabled(false);
				time = 60;
				mHandler.sendEmptyMessage(CODE_DISSABLE);
			}
			break;
		case R.id.btn_register:

			String phoneNum = et_phone.getText().toString();
			String code = et_code.getText().toString();
			// Validation only checks for non-empty input; the number's format is left to the
			// server.
			if (TextUtils.isEmpty(phoneNum)) {
				HitUtils.toast(this, "请输入手机号");
				et_phone.requestFocus();
			} else if (TextUtils.isEmpty(code)) {
				HitUtils.toast(this, "请输入验证码");
				et_code.requestFocus();
			} else {
				resetMobile(phoneNum, code);
			}
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}

	private void resetMobile(final String phone, final String code) {
		showProgress();
		new Thread(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// An empty id is sent when none was stored under "id".
				String uid = PreferenceManager.getDefaultSharedPreferences(
						MobileActivity.this).getString("id", "");
				String url = "http://backend.drive-school.example:8080/drive-api"
						+ "/api/WebUser/ChangeMobile";
				// Each value is URL-encoded before being joined into the form body, so an & or =
				// typed by the user cannot split or add fields.
				String result = HttpUtils.post(url, "mobile=" + Uri.encode(phone)
						+ "&smsCode=" + Uri.encode(code) + "&uid=" + Uri.encode(uid), null, HttpUtils.FORM);
				try {
					// A reply counts as success only when its code field is the string 00; an
					// unparsable body or a missing msg makes the JSON calls throw and lands in the
					// generic failure.
					JSONObject object = new JSONObject(result);
					String status = object.getString("code");
					if ("00".equals(status)) {
						Message.obtain(mHandler, RESET_MOBILE_SUCCESS).sendToTarget();
					} else {
						String errorMsg = object.getString("msg");
						if (TextUtils.isEmpty(errorMsg)) {
							Message.obtain(mHandler, RESET_MOBILE_FAIL).sendToTarget();
						} else {
							Message.obtain(mHandler, RESET_MOBILE_FAIL, errorMsg).sendToTarget();
						}
					}
				} catch (Exception e) {
					Message.obtain(mHandler, RESET_MOBILE_FAIL).sendToTarget();
				}

			}
		}).start();
	}

	// 获取验证码
	private void getCode(final String phone) {
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The phone number becomes a URL path segment, which is why it is encoded here.
				String url = "http://backend.drive-school.example:8080/drive-api"
						+ "/api/WebUser/SMSCode/" + Uri.encode(phone);
				String result = HttpUtils.post(url);
				try {
					JSONObject object = new JSONObject(result);
					String status = object.getString("code");
					if ("00".equals(status)) {
						Message.obtain(mHandler, SMS_SEND_SUCCESS).sendToTarget();
					} else {
						String errorMsg = object.getString("msg");
						if (TextUtils.isEmpty(errorMsg)) {
							Message.obtain(mHandler, SMS_SEND_FAIL).sendToTarget();
						} else {
							Message.obtain(mHandler, SMS_SEND_FAIL, errorMsg).sendToTarget();
						}
					}
				} catch (Exception e) {
					Message.obtain(mHandler, SMS_SEND_FAIL).sendToTarget();
				}

			}
		}).start();
	}

	// the countdown re-posts itself every second; it stops with the screen
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping the queued messages also discards any result already posted by a worker, so it
		// is not shown after the screen is gone.
		mHandler.removeCallbacksAndMessages(null);
	}
}
