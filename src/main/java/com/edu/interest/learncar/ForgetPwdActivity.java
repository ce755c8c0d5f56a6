/*
 * Resets a password through a phone verification code. Tapping the code button asks the server to
 * text a code and starts a 60-second countdown on that button. Tapping confirm checks the four
 * fields and posts the phone, the new password and the code. Both requests run on their own
 * threads and report back by posting message codes to mHandler, which updates the UI on the main
 * thread. The countdown reuses the same handler by re-posting CODE_DISSABLE to itself, and only a
 * successful reset closes the screen.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.HitUtils;

import org.json.JSONObject;

import java.net.URLEncoder;

public class ForgetPwdActivity extends BaseActivity implements OnClickListener {

	/**
	 * Message codes for mHandler: 1 drives the countdown, 2 and 3 report the code request, and 4
	 * and 5 report the reset request.
	 */
	private static final int CODE_DISSABLE = 1;// 使获取验证码按钮不可用

	private static final int SMS_SEND_SUCCESS = 2;  //发送成功
	private static final int SMS_SEND_FAIL = 3;  //发送失败
	private static final int RESETPWD_SUCCESS = 4;  //找回密码成功
	private static final int RESETPWD_FAIL = 5;  //找回密码失败
	private Button btn_getcode;// 获取验证码
	private Button btn_register; //确定
	private EditText et_phone;  //手机号
	private EditText et_code; //验证码
	private EditText et_pwd;  //密码
	private EditText et_pwd2;  //密码2
	private ImageView iv_back;
	/**
	 * Seconds left before the code button is enabled again; it is set to 60 on each request and
	 * counted down only by mHandler.
	 */
	private int time = 0; // 验证码获取时间
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpwd);
		((TextView)findViewById(R.id.tv_top_title)).setText("忘记密码");
		initView();
	}

	private void initView() {
		et_phone  = (EditText)findViewById(R.id.et_phone);
		et_code  = (EditText)findViewById(R.id.et_code);
		et_pwd  = (EditText)findViewById(R.id.et_pwd);
		et_pwd2  = (EditText)findViewById(R.id.et_pwd2);
		iv_back  = (ImageView)findViewById(R.id.iv_back);
		btn_getcode = (Button) findViewById(R.id.btn_getcode);
		btn_register  = (Button)findViewById(R.id.btn_register);
		iv_back.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		btn_getcode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_getcode: // 获取验证码
			
			String phoneCode = et_phone.getText().toString();
			if (TextUtils.isEmpty(phoneCode)) {
				HitUtils.toast(this, "请输入手机号");
				et_phone.requestFocus();
				return;
			}
			// The countdown starts at once and restarts even if the request fails. Disabling the
			// button keeps a second tap from starting a second countdown chain. Setting 60 and
			// sending an immediate message shows 59, and one tick per second then shows 58 down to
			// 1. The button comes back about 59 seconds after the tap.
			getCode(phoneCode);
			btn_getcode.setEnabled(false);
			time = 60;
			mHandler.sendEmptyMessage(CODE_DISSABLE);
			break;
		case R.id.btn_register: //确定
			String phone = et_phone.getText().toString();
			String code = et_code.getText().toString();
			String pwd = et_pwd.getText().toString();
			String pwd2 = et_pwd2.getText().toString();
			if (TextUtils.isEmpty(phone)) {
				HitUtils.toast(this, "请输入手机号");
				et_phone.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(code)) {
				HitUtils.toast(this, "请输入验证码");
				et_code.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(pwd)) {
				HitUtils.toast(this, "请输入密码");
				et_pwd.requestFocus();
				return;
			}
			// Only the two passwords are compared; no length or format rule is applied before
			// sending.
			if(!pwd.equals(pwd2)){
				HitUtils.toast(this, "两次密码输入不一致");
				et_pwd2.requestFocus();
				return;
			}
			resetPwd(phone,code,pwd);
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void resetPwd(final String phone,final String code, final String pwd) {
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = "http://app.server.example:8080/drive-api/api/WebUser/ResetPassword";
				try {
					// The parameter code is used here, while the local code declared just below
					// holds the server's result code instead.
					String result = HttpUtils.post(path, "mobile=" + URLEncoder.encode(phone, "utf-8") + "&password="
							+ URLEncoder.encode(pwd, "utf-8") + "&smsCode=" + URLEncoder.encode(code, "utf-8"), null, HttpUtils.FORM);
					JSONObject jo = new JSONObject(result);
					String code = jo.getString("code");
					if ("00".equals(code)) {
						Message.obtain(mHandler, RESETPWD_SUCCESS).sendToTarget();
					} else {
						// A non-00 reply with no msg key throws and falls to the catch. An empty
						// msg sends no text, so the handler shows its default failure text in both
						// cases.
						String msg = jo.getString("msg");
						if (TextUtils.isEmpty(msg)) {
							Message.obtain(mHandler, RESETPWD_FAIL).sendToTarget();
						} else {
							Message.obtain(mHandler, RESETPWD_FAIL, msg).sendToTarget();
						}
					}

				} catch (Exception e) {
					Message.obtain(mHandler, RESETPWD_FAIL).sendToTarget();
				}
			}
		}).start();
	}
	private void getCode(final String phone) {
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = "http://app.server.example:8080/drive-api/api/WebUser/SMSCode/"+phone;
				String result = HttpUtils.post(path);
				try {
					// Only a 00 code counts as success; otherwise the server's msg is forwarded
					// when present and non-empty.
					JSONObject jo = new JSONObject(result);
					String code = jo.getString("code");
					if ("00".equals(code)) {
						Message.obtain(mHandler, SMS_SEND_SUCCESS).sendToTarget();
					} else {
						String msg = jo.getString("msg");
						if (TextUtils.isEmpty(msg)) {
							Message.obtain(mHandler, SMS_SEND_FAIL).sendToTarget();
						} else {
							Message.obtain(mHandler, SMS_SEND_FAIL, msg).sendToTarget();
						}
					}

				} catch (Exception e) {
					Message.obtain(mHandler, SMS_SEND_FAIL).sendToTarget();
				}
			}
		}).start();
	}
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CODE_DISSABLE: // 重置获取验证码按钮
				time--;
				if (time > 0) {
					btn_getcode.setText(time + "　S");
					sendEmptyMessageDelayed(CODE_DISSABLE, 1000);
				} else {
					btn_getcode.setText("获取验证码");
					btn_getcode.setEnabled(true);
				}
				break;
			case SMS_SEND_FAIL: // 验证码发送失败
				// msg.obj is null after an exception or a reply without text, which selects the
				// fixed failure text.
				HitUtils.toast(ForgetPwdActivity.this, msg.obj==null?"验证码发送失败":msg.obj.toString());
				dismissProgress();
				break;
			case SMS_SEND_SUCCESS: // 验证码发送成功
				HitUtils.toast(ForgetPwdActivity.this, "验证码已发送");
				dismissProgress();
				break;
			case RESETPWD_SUCCESS: // 找回密码成功
				HitUtils.toast(ForgetPwdActivity.this, "找回密码成功");
				dismissProgress();
				finish();
				break;
			case RESETPWD_FAIL: // 找回密码失败
				HitUtils.toast(ForgetPwdActivity.this, msg.obj==null?"找回密码失败":msg.obj.toString());
				dismissProgress();
				break;
			default:
				break;
			}
		};
	};

	// the countdown re-posts itself every second; it stops with the screen
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
	}
}
