/*
 * Lets the user edit their nickname: the field is prefilled from default shared preferences, and
 * Save posts the new name with the stored id, imgurl, sex and idcard values on a background
 * thread. The worker parses the JSON reply and reports through mHandler, which shows a toast,
 * hides the progress that save showed, and on success stores the name and closes the screen.
 */
package com.edu.interest.learncar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.edu.interest.learncar.http.HttpUtils;
import com.edu.interest.learncar.utils.HitUtils;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 昵称修改页面
 *
 */
public class NickNameActivity extends BaseActivity implements OnClickListener {
	private EditText et_nickname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nickname);
		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("昵称修改");
		initView();
	}
	
	private void initView() {
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is the nickname field, which is still null here because only onClick assigns
		// it, so a missing preference gives null and the placeholder text is shown.
		String name = dsp.getString("nickname", nickname);
		et_nickname.setText(TextUtils.isEmpty(name) ? "测试用户" : name);
	}

	private static final int EDIT_SUCCESS = 1;
	private static final int EDIT_FAIL = 2;
	private String nickname;
	/**
	 * Created during construction on the main thread, so it binds to the main Looper and the
	 * worker's messages are handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EDIT_SUCCESS:
				HitUtils.toast(NickNameActivity.this, "昵称修改成功");
				dismissProgress();
				SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(NickNameActivity.this);
				// Stores the field set in onClick, not the save parameter of the same name; commit
				// writes synchronously before finish.
				dsp.edit().putString("nickname", nickname).commit();
				finish();
				break;
			case EDIT_FAIL:
				// obj holds the server's msg only when it was non-empty; parse errors and empty
				// messages arrive with null obj and show the default text.
				HitUtils.toast(NickNameActivity.this, msg.obj == null ? "昵称修改失败" : msg.obj.toString());
				dismissProgress();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_save:
			nickname = et_nickname.getText().toString();
			if(TextUtils.isEmpty(nickname)) {
				HitUtils.toast(this, "请输入昵称");
				et_nickname.requestFocus();
				break;
			}
			SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(this);
			String id = dsp.getString("id", "");
			String imgurl = dsp.getString("imgurl", "");
			String sex = dsp.getString("sex", "");
			String idcard = dsp.getString("idcard", "");
			save(id, nickname, imgurl, sex, idcard);
			break;
		}
	}

	// URL-encodes a query/path value so user input cannot alter the request
	private static String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	private void save(final String id, final String nickname, final String imgurl, final String sex, final String idcard) {
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each value is encoded, so a name like "a&b c" is sent as a%26b+c; the request
				// blocks, which is why it runs off the UI thread.
				String result = HttpUtils.post("http://app.drive.example:8080/drive-api/api/WebUser/Info/" + encode(id) + "?nickname=" + encode(nickname) + "&imgurl=" + encode(imgurl) + "&sex=" + encode(sex) + "&idcard=" + encode(idcard));
				try {
					JSONObject data = new JSONObject(result);
					String code = data.getString("code");
					// Only code "00" counts as success; any other code, a missing code or msg key,
					// or a reply that is not JSON ends in EDIT_FAIL.
					if ("00".equals(code)) {
						Message.obtain(mHandler, EDIT_SUCCESS).sendToTarget();
					} else {
						String msg = data.getString("msg");
						if(TextUtils.isEmpty(msg)){
							Message.obtain(mHandler, EDIT_FAIL).sendToTarget();
						} else {
							Message.obtain(mHandler, EDIT_FAIL, msg).sendToTarget();
						}
					}
				} catch (Exception e) {
					Message.obtain(mHandler, EDIT_FAIL).sendToTarget();
				}
			}
		}).start();
	}
}
