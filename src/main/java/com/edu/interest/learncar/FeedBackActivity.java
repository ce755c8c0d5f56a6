/*
 * Shows the stored user's avatar and nickname above a text box, then posts the typed text to the
 * server together with the stored user id. onClick checks the text, and send runs the request on a
 * background thread. That thread reports back only through mHandler messages, which run on the
 * main thread to hide the progress indicator and show a toast. A success closes the screen, while
 * a failure leaves the text in place so it can be sent again.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.edu.interest.learncar.http.HttpUtils;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;

import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity  implements OnClickListener{
	
	private EditText et_msg;
	private ImageView iv_head;
	private TextView tv_name;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		((TextView)findViewById(R.id.tv_top_title)).setText("意见反馈");
		
		iv_head = (ImageView)findViewById(R.id.iv_head);
		tv_name = (TextView)findViewById(R.id.tv_name);
		et_msg = (EditText) findViewById(R.id.et_msg);

		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		initData();
	
	}

	/**
	 * Both values come from the default shared preferences. With no image path the layout's own
	 * image stays, and an empty nickname is replaced by a fixed placeholder name.
	 */
	private void initData() {
		SharedPreferences sdp = PreferenceManager.getDefaultSharedPreferences(this);
		String nickname = sdp.getString("nickname", "");
		String imgurl = sdp.getString("imgurl", "");
		if(!TextUtils.isEmpty(imgurl)){
			Picasso.with(this).load("http://app.server.example:8080/storage/"+imgurl).placeholder(R.drawable.userhead).error(R.drawable.userhead).into(iv_head, null);
		}
		
		tv_name.setText(TextUtils.isEmpty(nickname)?"测试用户":nickname);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_ok:{
			String text = et_msg.getText().toString();
			if(TextUtils.isEmpty(text)){
				Toast.makeText(this, "发布内容不能为空", Toast.LENGTH_SHORT).show();
				et_msg.requestFocus();
				return;
			}
			SharedPreferences sdp = PreferenceManager.getDefaultSharedPreferences(this);
			// An absent id gives an empty uid, which is still sent.
			String uid = sdp.getString("id", "");
			send(uid,text);
			}
			break;
		default:
			break;
		}
		
	}

	private void send(final String uid, final String content) {
	   showProgress();
	   new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Only the content is URL-encoded, so typed text containing & or = cannot
					// split the query. The uid goes in exactly as stored.
					String path = "http://app.server.example:8080/drive-api/api/FriendCircle?uid="+uid+"&content="+URLEncoder.encode(content,"utf8");
					String result = HttpUtils.post(path);
					JSONObject jo = new JSONObject(result);
					// getString throws when code is absent, and a reply that is not JSON also
					// throws. Both cases land in the catch and count as failure, the same as any
					// code other than 00.
					String code = jo.getString("code");
					if ("00".equals(code)) {
						Message.obtain(mHandler, 1,"反馈成功！").sendToTarget();
					} else {
						Message.obtain(mHandler, 2,"反馈失败！").sendToTarget();
					}

				} catch (Exception e) {
					Message.obtain(mHandler, 2,"反馈失败！").sendToTarget();
				}
			}
		}).start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 发送成功
				dismissProgress();
				Toast.makeText(FeedBackActivity.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 2: // 发送失败
				dismissProgress();
				Toast.makeText(FeedBackActivity.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
}
