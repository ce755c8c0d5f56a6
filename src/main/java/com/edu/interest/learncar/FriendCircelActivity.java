/*
 * Reuses ReportActivity's layout, text field, photo upload and message handler, and changes only
 * the titles and what the top-right button does. A tap on that button checks the input, shows the
 * progress dialog and posts the uid, text and image address to the FriendCircle endpoint on a
 * worker thread. The result goes back through the inherited REPORT_SUCCESS and REPORT_FAIL
 * messages.
 */
package com.edu.interest.learncar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.edu.interest.learncar.http.HttpUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 发表考友圈说说: the same form as ReportActivity (text and a photo from gallery or camera,
 * uploaded to file/img), posted to the friend circle.
 */
public class FriendCircelActivity extends ReportActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.tv_top_title)).setText("发表说说");
		((TextView) findViewById(R.id.tv_top_right)).setText("发布");
	}

	@Override
	public void onClick(View v) {
		// Every click other than the top-right button goes to ReportActivity's handler.
		if (v.getId() != R.id.tv_top_right) {
			super.onClick(v);
			return;
		}
		//点击发布
		String text = content.getText().toString();
		// Text alone or an image alone is enough; only a post with both empty is refused.
		if (TextUtils.isEmpty(text) && TextUtils.isEmpty(imageUrl)) {
			Toast.makeText(this, "发布内容不能为空", Toast.LENGTH_SHORT).show();
			content.requestFocus();
		} else {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			send(sp.getString("id", ""), text, imageUrl);
		}
	}

	private void send(final String uid, final String text, final String imgurl) {
		showProgress();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Both values are URL-encoded as UTF-8 because they are free text in the query
					// string; the server's msg is shown when present, otherwise 发布失败.
					String result = HttpUtils.post("http://app.drivehub.example:8080/drive-api/api/FriendCircle?uid=" + uid
							+ "&content=" + URLEncoder.encode(text, "utf8") + "&imgurl=" + URLEncoder.encode(imgurl, "utf8"));
					JSONObject json = new JSONObject(result);
					if ("00".equals(json.getString("code"))) {
						mHandler.obtainMessage(REPORT_SUCCESS, "发布成功！").sendToTarget();
					} else {
						String msg = json.optString("msg");
						mHandler.obtainMessage(REPORT_FAIL, TextUtils.isEmpty(msg) ? "发布失败！" : msg).sendToTarget();
					}
				} catch (Exception e) {
					mHandler.obtainMessage(REPORT_FAIL, "发布失败！").sendToTarget();
				}
			}
		}).start();
	}
}
