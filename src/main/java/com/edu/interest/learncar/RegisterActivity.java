/*
 * Registration screen: it collects phone, SMS code, password (entered twice), school name and
 * school number, checks them on the UI thread and sends network requests on background threads.
 * getCode and register each show a progress dialog, post to the server on a new thread, parse a
 * JSON reply in which code "00" means success, and report the result as a Message to mHandler.
 * mHandler runs on the main thread, where it toasts, dismisses the progress dialog and closes the
 * screen once registration succeeds. The same handler drives the resend countdown through the
 * shared time field.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.HitUtils;

import org.json.JSONObject;

import java.net.URLEncoder;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{

	private EditText et_phone;
	private EditText et_code;
	private EditText et_pwd;
	private EditText et_pwd2;
	private EditText et_school;
	private EditText et_school_code;
	private ImageView iv_back;
	private Button btn_getcode;
	private Button btn_register;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		((TextView)findViewById(R.id.tv_top_title)).setText("注册");
		initView();
	}

	private void initView() {
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_code = (EditText) findViewById(R.id.et_code);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_pwd2 = (EditText) findViewById(R.id.et_pwd2);
		et_school = (EditText) findViewById(R.id.et_school);
		et_school_code = (EditText) findViewById(R.id.et_school_code);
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
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_getcode:
			String phone = et_phone.getText().toString();
			if(TextUtils.isEmpty(phone)){
				HitUtils.toast(this, "请输入手机号");
				et_phone.requestFocus();
				return;
			}
			// The button is disabled and the countdown starts as soon as the request thread is
			// launched, whether or not the SMS is later sent, so a failed send still locks the
			// button until the countdown ends.
			getCode(phone);
			
			btn_getcode.setEnabled(false);
			// The first tick is sent at once and decrements before displaying, so the button shows
			// 59 immediately, then 58 and so on each second; when time reaches 0 after 59 more
			// ticks the label and enabled state are restored.
			time = 60;
			mHandler.sendEmptyMessage(CODE_DISSABLE);
			
			break;
		case R.id.btn_register:
			final String pho = et_phone.getText().toString();
			String code = et_code.getText().toString();
			String pwd = et_pwd.getText().toString();
			String pwd2 = et_pwd2.getText().toString();
			String shcool = et_school.getText().toString();
			String schoolNum = et_school_code.getText().toString();
			// Checks run in this order and stop at the first failure: phone, code, password, then
			// whether the two passwords match. The school fields are never checked and may be sent
			// as empty values.
			if(TextUtils.isEmpty(pho)){
				HitUtils.toast(this, "请输入手机号");
				et_phone.requestFocus();
				return;
			} else if(TextUtils.isEmpty(code)){
				HitUtils.toast(this, "请输入验证码");
				et_code.requestFocus();
				return;
			}else if(TextUtils.isEmpty(pwd)){
				HitUtils.toast(this, "请输入密码");
				et_pwd.requestFocus();
				return;
			} else if(!pwd.equals(pwd2)){
				HitUtils.toast(this, "两次密码输入不一致");
				et_pwd2.requestFocus();
				return;
			}
			register(pho,code,pwd,shcool,schoolNum);
			break;
		}
	}

	private void register(final String phone,final String code,final String pwd, final String schoolStr,final String schoolNum) {
		showProgress();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Form body in which each value is URL-encoded as UTF-8, so characters such as
					// & or = inside a password cannot split or corrupt the fields.
					String post = HttpUtils.post("http://app.learncar-api.example:8080/drive-api/api/WebUser", "mobile=" + URLEncoder.encode(phone, "utf-8")
							+ "&password=" + URLEncoder.encode(pwd, "utf-8") + "&smsCode=" + URLEncoder.encode(code, "utf-8") + "&schoolStr="
							+ URLEncoder.encode(schoolStr, "utf-8") + "&schoolNum=" + URLEncoder.encode(schoolNum, "utf-8"), null, HttpUtils.FORM);
					JSONObject json = new JSONObject(post);
					// getString throws when "code" is missing, which lands in the catch below and
					// reports the generic failure.
					String code = json.getString("code");
					if("00".equals(code)){
						mHandler.obtainMessage(REGISTER_SUCCESS).sendToTarget();
					}else{
						// A missing "msg" key also throws and ends in the generic failure. An
						// empty msg sends no obj, so the handler falls back to its default text.
						String msg = json.getString("msg");
						if(TextUtils.isEmpty(msg)){
							mHandler.obtainMessage(REGISTER_FAIL).sendToTarget();
						}else{
							mHandler.obtainMessage(REGISTER_FAIL, msg).sendToTarget();
						}
					}
				} catch (Exception e) {
					mHandler.obtainMessage(REGISTER_FAIL).sendToTarget();
				}
				
			}
		}).start();
	}
	private void getCode(final String phone) {
		showProgress();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The phone number is appended to the path as typed, with no encoding.
				String post = HttpUtils.post("http://app.learncar-api.example:8080/drive-api/api/WebUser/SMSCode/" + phone);
				try {
					JSONObject json = new JSONObject(post);
					String code = json.getString("code");
					if("00".equals(code)){
						mHandler.obtainMessage(SMS_SEND_SUCCESS).sendToTarget();
					}else{
						String msg = json.getString("msg");
						if(TextUtils.isEmpty(msg)){
							mHandler.obtainMessage(SMS_SEND_FAIL).sendToTarget();
						}else{
							mHandler.obtainMessage(SMS_SEND_FAIL, msg).sendToTarget();
						}
					}
				} catch (Exception e) {
					mHandler.obtainMessage(SMS_SEND_FAIL).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * CODE_DISSABLE is the countdown tick; the other four carry worker-thread results back to the
	 * main thread.
	 */
	private static final int CODE_DISSABLE = 1;
	private static final int SMS_SEND_SUCCESS = 2;
	private static final int SMS_SEND_FAIL = 3;
	private static final int REGISTER_SUCCESS = 4;
	private static final int REGISTER_FAIL = 5;
	/**
	 * Seconds left before the code button is re-enabled. It is written only from onClick and
	 * mHandler, both on the main thread.
	 */
	private int time = 0;
	/**
	 * Created without an explicit Looper, so it binds to the thread that builds the activity (the
	 * main thread); this is what lets the worker threads' messages touch views.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CODE_DISSABLE:
				time--;
				if(time > 0){
					btn_getcode.setText(time + "\u3000S"); 
					sendEmptyMessageDelayed(CODE_DISSABLE, 1000);
				}else{
					btn_getcode.setText("获取验证码"); 
					btn_getcode.setEnabled(true);
				}
				break;
			case SMS_SEND_SUCCESS:
				HitUtils.toast(RegisterActivity.this, "验证码已发送");
				dismissProgress();
				break;
			case SMS_SEND_FAIL:
				// obj is set only when the server sent a non-empty msg; otherwise the fixed
				// failure text is shown.
				HitUtils.toast(RegisterActivity.this, msg.obj == null ? "验证码发送失败" : msg.obj.toString());
				dismissProgress();
				break;
			case REGISTER_SUCCESS:
				HitUtils.toast(RegisterActivity.this, "注册成功");
				dismissProgress();
				// Closing the screen on success returns the user to whatever launched
				// registration.
				finish();
				break;
			case REGISTER_FAIL:
				HitUtils.toast(RegisterActivity.this, msg.obj == null ? "注册失败" : msg.obj.toString());
				dismissProgress();
				break;
			}
		};
	};
	

	// the countdown re-posts itself every second; it stops with the screen
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops every tick and result message queued at this moment, so none of them later touches
		// views of the destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
	}
}
