/*
 * Entry screen. A stored user id means a session exists, so it goes straight to MainActivity and
 * closes. Otherwise the login button checks both fields, shows the progress dialog and posts the
 * credentials as a form on a worker thread. On code "00", each field named in USER_KEYS is copied
 * from the response into default SharedPreferences, where other screens read "id". mHandler then
 * closes the dialog and either opens MainActivity or shows the failure.
 */
package com.edu.interest.learncar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpURL;
import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.HitUtils;

import org.json.JSONObject;

import java.net.URLEncoder;

public class LoginActivity extends BaseActivity implements OnClickListener {

	/**
	 * Keys copied from the login response's data object into default SharedPreferences; each one
	 * must be present in the response.
	 */
	private static final String[] USER_KEYS = {"id", "mobile", "name", "nickname", "imgurl", "idcard", "sex", "type", "teacherid", "status"};

	private EditText et_phone;
	private EditText et_psw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sdp = PreferenceManager.getDefaultSharedPreferences(this);
		// A non-empty stored id skips the form entirely; the method returns before setContentView,
		// so none of the views below are looked up.
		if (!TextUtils.isEmpty(sdp.getString("id", ""))) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_login);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_psw = (EditText) findViewById(R.id.et_psw);
		((ImageView) findViewById(R.id.iv_clear_phone)).setOnClickListener(this);
		((ImageView) findViewById(R.id.iv_clear_pwd)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_login)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_register)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_forgetpwd)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_clear_phone:
			et_phone.setText("");
			break;
		case R.id.iv_clear_pwd:
			et_psw.setText("");
			break;
		case R.id.tv_register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.tv_forgetpwd:
			startActivity(new Intent(this, ForgetPwdActivity.class));
			break;
		case R.id.btn_login:
			String phone = et_phone.getText().toString();
			String pwd = et_psw.getText().toString();
			// The phone is checked first, so when both fields are empty only the phone prompt
			// shows.
			if (TextUtils.isEmpty(phone)) {
				HitUtils.toast(this, "请输入手机号");
				et_phone.requestFocus();
				return;
			} else if (TextUtils.isEmpty(pwd)) {
				HitUtils.toast(this, "请输入密码");
				et_psw.requestFocus();
				return;
			}
			login(phone, pwd);
			break;
		}
	}

	private void login(final String phone, final String pwd) {
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Both values are URL-encoded as UTF-8 and sent as a form body, not in the
					// URL.
					String post = HttpUtils.post(HttpURL.LOGIN, "mobile=" + URLEncoder.encode(phone, "utf-8") + "&password="
							+ URLEncoder.encode(pwd, "utf-8"), null, HttpUtils.FORM);
					JSONObject json = new JSONObject(post);
					if ("00".equals(json.getString("code"))) {
						JSONObject userInfo = json.getJSONObject("data");
						SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
						for (String key : USER_KEYS) {
							edit.putString(key, userInfo.getString(key));
						}
						// commit runs only after every key was read, so a missing key throws first
						// and leaves the stored profile unchanged.
						edit.commit();
						mHandler.obtainMessage(LOGIN_SUCCESS).sendToTarget();
					} else {
						// getString throws if msg is missing; that lands in the catch and shows
						// the default text.
						String msg = json.getString("msg");
						mHandler.obtainMessage(LOGIN_FAIL, TextUtils.isEmpty(msg) ? null : msg).sendToTarget();
					}
				} catch (Exception e) {
					mHandler.obtainMessage(LOGIN_FAIL).sendToTarget();
				}
			}
		}).start();
	}

	private static final int LOGIN_SUCCESS = 1;
	private static final int LOGIN_FAIL = 2;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Every outcome closes the progress dialog opened by login.
			dismissProgress();
			switch (msg.what) {
			case LOGIN_SUCCESS:
				HitUtils.toast(LoginActivity.this, "登录成功");
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
				break;
			case LOGIN_FAIL:
				HitUtils.toast(LoginActivity.this, msg.obj == null ? "登录失败" : msg.obj.toString());
				break;
			}
		};
	};
}
