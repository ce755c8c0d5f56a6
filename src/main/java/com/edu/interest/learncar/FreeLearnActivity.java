/*
 * Collects a trial-lesson booking: name, ID number, phone with an SMS code, a date picked from a
 * calendar dialog, and a driving school picked from a list loaded from the server. Clicks land in
 * onClick, which either opens a picker, starts a request, or validates the form and calls
 * sendFreeLearn. Every request runs on a new thread and reports back only by posting codes to
 * mHandler. mHandler runs on the main thread, updates views and dialogs, and closes the screen
 * after a successful submit. The chosen school is kept as a School object so its id can be sent
 * along with its name.
 */
package com.edu.interest.learncar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.HitUtils;
import com.edu.interest.learncar.widget.CalenderCard;
import com.edu.interest.learncar.widget.CommonDialog;
import com.edu.interest.learncar.widget.SelectDialog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeLearnActivity extends BaseActivity  implements OnClickListener {
	/**
	 * Message codes for mHandler: 1 is the code-button countdown, 2 and 3 the SMS request, 4 and 5
	 * the submission, and 6 and 7 the school list.
	 */
	private static final int CODE_DISSABLE = 1;// 使获取验证码按钮不可用

	private static final int SMS_SEND_SUCCESS = 2;  //发送成功
	private static final int SMS_SEND_FAIL = 3;  //发送失败
	private static final int SEND_SUCCESS = 4;  //提交成功
	private static final int SEND_FAIL = 5;  //提交失败
	private static final int GET_SCHOOL_SUCCESS = 6;  //获取驾校成功
	private static final int GET_SCHOOL_FAIL = 7;  //获取驾校失败
	
	private Button free_learn_get_code;
	private Button free_learn_submit;
	private TextView free_learn_time;
	private EditText et_name;
	private EditText et_sfz;
	private EditText et_phone;
	private EditText et_code;
	private TextView tv_school;
	/**
	 * School picked in the list dialog; it stays null until a pick is made, and submission is
	 * refused while it is null.
	 */
	private School selectSchool;
	/**
	 * Seconds left on the code button's countdown, set to 60 per request and decremented only by
	 * mHandler.
	 */
	private int time = 0; // 验证码获取时间
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CODE_DISSABLE: // 重置获取验证码按钮
				// Decrement then test. Starting from 60, the first immediate tick shows 59, and
				// the button is re-enabled on the tick that reaches 0, about 59 seconds later.
				time--;
				if (time > 0) {
					free_learn_get_code.setText(time + "　S");
					sendEmptyMessageDelayed(CODE_DISSABLE, 1000);
				} else {
					free_learn_get_code.setText("获取验证码");
					free_learn_get_code.setEnabled(true);
				}
				break;
			case SMS_SEND_FAIL: // 验证码发送失败
				HitUtils.toast(FreeLearnActivity.this, msg.obj==null?"验证码发送失败":msg.obj.toString());
				dismissProgress();
				break;
			case SMS_SEND_SUCCESS: // 验证码发送成功
				HitUtils.toast(FreeLearnActivity.this, "验证码已发送");
				dismissProgress();
				break;
			case SEND_FAIL: // 提交失败
				HitUtils.toast(FreeLearnActivity.this, msg.obj==null?"提交失败":msg.obj.toString());
				dismissProgress();
			    break;
			case SEND_SUCCESS: // 提交成功
				HitUtils.toast(FreeLearnActivity.this, "提交成功");
				dismissProgress();
				finish();
			    break;
			case GET_SCHOOL_SUCCESS:{ // 获取驾校成功
				// msg.obj is the list built by getSchool. It replaces schoolList so that the
				// selection callback below searches the same entries the dialog shows.
				schoolList = (List<School>) msg.obj;
				List<String> data = new ArrayList<String>();
				for (School sc : schoolList) {
					data.add(sc.name);
				}
				final SelectDialog dialog = SelectDialog.build(FreeLearnActivity.this);
				dialog.setListData(data,new SelectDialog.OnSelectClickListener() {
							@Override
							public void onSelectClick(String name) {
							   // The pick comes back as a name, so the first school with that name
							   // wins when names repeat. With no match the previous selection
							   // stays, but the dialog still closes.
							   for (School sc: schoolList) {
								   if(sc.name.equals(name)){
									   selectSchool = sc;
									   tv_school.setText(name);
									   break;
								   }
							   }
							   dialog.dismiss();
							}
						}).show();
				}
				break;		
			case GET_SCHOOL_FAIL: // 获取驾校失败
				// Any server msg attached to this message is not shown; the same fixed text always
				// appears. No progress indicator was shown for this request, so none is dismissed.
				HitUtils.toast(FreeLearnActivity.this,"驾校信息获取失败");
				break;
			default:
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_learn);
		((TextView)findViewById(R.id.tv_top_title)).setText("免费试学");
		findViewById(R.id.iv_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et_name = (EditText)findViewById(R.id.et_name);
		et_sfz = (EditText)findViewById(R.id.et_sfz);
		et_phone = (EditText)findViewById(R.id.et_phone);
	    et_code = (EditText)findViewById(R.id.et_code);
		tv_school = (TextView)findViewById(R.id.tv_school);
		
		free_learn_get_code = (Button)findViewById(R.id.free_learn_get_code);
		free_learn_time = (TextView)findViewById(R.id.free_learn_time);
		free_learn_submit = (Button)findViewById(R.id.free_learn_submit);
		
		free_learn_get_code.setOnClickListener(this);
		free_learn_time.setOnClickListener(this);
		free_learn_submit.setOnClickListener(this);
		tv_school.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.free_learn_get_code: // 获取验证码
			String phoneNumber = et_phone.getText().toString();
			if (TextUtils.isEmpty(phoneNumber)) {
				HitUtils.toast(this, "请输入手机号");
				et_phone.requestFocus();
				return;
			}
			getCode(phoneNumber);
			// The countdown starts together with the request and does not depend on its result.
			free_learn_get_code.setEnabled(false);
			time = 60;
			mHandler.sendEmptyMessage(CODE_DISSABLE);
			break;
		case R.id.free_learn_time: // 选择时间
			final CommonDialog commonDialog = CommonDialog.build(this);
			CalenderCard view = new CalenderCard(this);
			view.setStartDate(new Date(new Date().getTime()));
			view.setOnItemClickListener(new CalenderCard.onCalenderItemClickListener() {
				@Override
				public void OnItemClick(Date date) {
					commonDialog.dismiss();
					// The picked date is written as year, month and day joined by dashes. This
					// view text is what submission later reads and sends as learnTime.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					free_learn_time.setText(sdf.format(date));
				}
				@Override
				public void onMouthChange(int year, int month) {
					
				}
			});
			commonDialog.initView(view);
			commonDialog.getWindow().setGravity(Gravity.BOTTOM);
			commonDialog.show();
			
			break;
		case R.id.tv_school: // 选择驾校
		    // Every tap refetches the list and opens a new dialog once it arrives; nothing is
		    // cached between taps.
		    getSchool();
			break;
		case R.id.free_learn_submit: // 提交
			String name = et_name.getText().toString();
			String sfz = et_sfz.getText().toString();
			String phone = et_phone.getText().toString();
			String code = et_code.getText().toString();
			// This local time is the chosen date text, and it hides the countdown field of the
			// same name inside this case.
			String time = free_learn_time.getText().toString();
			String school = tv_school.getText().toString();
			String schoolID = selectSchool == null ? null : selectSchool.id;
			if (TextUtils.isEmpty(name)) {
				HitUtils.toast(this, "请输入姓名");
				et_name.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(sfz)) {
				HitUtils.toast(this, "请输入身份证号码");
				et_sfz.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(phone)) {
				HitUtils.toast(this, "请输入联系方式");
				et_phone.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(code)) {
				HitUtils.toast(this, "请输入短信验证码");
				et_code.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(time)) {
				HitUtils.toast(this, "请选择试学时间");
				return;
			}
			// Both the label text and selectSchool must be set. The null check also guarantees
			// schoolID is not null when it is URL-encoded in sendFreeLearn.
			if (TextUtils.isEmpty(school) || selectSchool == null) {
				HitUtils.toast(this, "请选择试学驾校");
				return;
			}
			sendFreeLearn(name,sfz,phone,code,time,schoolID,school);
			break;
		default:
			break;
		}
	}
	
	private void sendFreeLearn(final String name, final String sfz, final String phone, 
			final String code, final String time, final String schoolID, final String school) {
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The user id is read on the worker thread; a missing id is sent as an empty uid.
				SharedPreferences sdp = PreferenceManager.getDefaultSharedPreferences(FreeLearnActivity.this);
				String id = sdp.getString("id", "");
				try {
					String path = "http://app.server.example:8080/drive-api/api/UserTrial";
					// Every value is URL-encoded for a form body, and status is always sent as 0.
					String form = "uid="+URLEncoder.encode(id, "utf-8")+"&name="+URLEncoder.encode(name, "utf-8")+
							"&idcard="+URLEncoder.encode(sfz, "utf-8")+"&mobile="+URLEncoder.encode(phone, "utf-8")+
							"&learnTime="+URLEncoder.encode(time, "utf-8")+"&schoolid="+URLEncoder.encode(schoolID, "utf-8")+
							"&schoolName="+URLEncoder.encode(school, "utf-8")+"&status=0&smsCode="+URLEncoder.encode(code, "utf-8");
					String result = HttpUtils.post(path, form, null, HttpUtils.FORM);
					JSONObject jo = new JSONObject(result);
					String resultCode = jo.getString("code");
					if ("00".equals(resultCode)) {
						Message.obtain(mHandler, SEND_SUCCESS).sendToTarget();
					} else {
						// A reply without a msg key throws and reaches the catch. An empty msg
						// sends no text, and the handler then falls back to its fixed failure
						// text.
						String msg = jo.getString("msg");
						if (TextUtils.isEmpty(msg)) {
							Message.obtain(mHandler, SEND_FAIL).sendToTarget();
						} else {
							Message.obtain(mHandler, SEND_FAIL, msg).sendToTarget();
						}
					}

				} catch (Exception e) {
					Message.obtain(mHandler, SEND_FAIL).sendToTarget();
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
					// Only a 00 code counts as success; otherwise msg is passed on when present
					// and non-empty.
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
	
	private void getSchool(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the first page of schools is requested, so the dialog lists just what that
				// page returns.
				String path = "http://app.server.example:8080/drive-api/api/DrivingSchool/Page?currentPage=1";
				String result = HttpUtils.get(path);
				try {
					JSONObject jo = new JSONObject(result);
					String code = jo.getString("code");
					if ("00".equals(code)) {
						List<School> schoolList = new ArrayList<School>();
						JSONArray array = jo.getJSONArray("data");
						// Each entry must have both id and name. One missing key throws, and the
						// whole list is then reported as a failure.
						for (int i = 0; i < array.length(); i++) {
							JSONObject school = array.getJSONObject(i);
							School sc = new School();
							sc.id = school.getString("id");
							sc.name = school.getString("name");
							schoolList.add(sc);
						}
						Message.obtain(mHandler, GET_SCHOOL_SUCCESS, schoolList).sendToTarget();
					} else {
						String msg = jo.getString("msg");
						if(TextUtils.isEmpty(msg)){
							Message.obtain(mHandler, GET_SCHOOL_FAIL).sendToTarget();
						}else{
							Message.obtain(mHandler, GET_SCHOOL_FAIL,msg).sendToTarget();
						}
					}
				} catch (Exception e) {
					Message.obtain(mHandler, GET_SCHOOL_FAIL).sendToTarget();
				}

			}
		}).start();
	}
	/**
	 * Written only on the main thread by mHandler, and read there by the selection callback.
	 */
	private List<School> schoolList = new ArrayList<School>();
	
	/**
	 * Holds the id sent to the server and the name shown in the list and matched on selection.
	 */
	private class School{
		private String id;
		private String name;
	}

	// the countdown re-posts itself every second; it stops with the screen
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
	}
}
