/*
 * Introduces the mock exam before it starts. It reads the exam type from the intent, "1" by
 * default, and shows the matching subject and rules. It also shows the user's avatar and nickname
 * from the default SharedPreferences. The start button opens ExamActivity with the same type and
 * closes this screen.
 */
package com.edu.interest.learncar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class TrainActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView iv_head_img;
	private TextView tv_username;
	private TextView tv_exam_title;
	private TextView tv_exam_rule;
	private String type = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The default also covers a bundle that lacks the "type" key.
			type = extras.getString("type", "1");
		}
		setContentView(R.layout.activity_train);
		((TextView) findViewById(R.id.tv_top_title)).setText("全真模拟考试");
		iv_head_img = (ImageView) this.findViewById(R.id.iv_head_img);
		tv_username = (TextView) this.findViewById(R.id.tv_username);
		tv_exam_title = (TextView) this.findViewById(R.id.tv_exam_title);
		tv_exam_rule = (TextView) this.findViewById(R.id.tv_exam_rule);
		// Only an exact "4" selects subject four (50 questions); every other value, including "1",
		// shows subject one (100 questions).
		tv_exam_title.setText(("4".equals(type)) ? "考试科目----科目四理论考试" : "考试科目----科目一理论考试");
		tv_exam_rule.setText(("4".equals(type)) ? "考试标准----50题，45分钟"
				: "考试标准----100题，45分钟");
		this.findViewById(R.id.iv_back).setOnClickListener(this);
		this.findViewById(R.id.btn_start).setOnClickListener(this);
		SharedPreferences sdp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String imgurl = sdp.getString("imgurl", "");
		String nickname = sdp.getString("nickname", "");
		// The avatar is loaded only when a path is stored; the stored value is appended to the
		// storage base URL, and the default head image shows while loading or on error.
		if (!TextUtils.isEmpty(imgurl)) {
			Picasso.with(this).load("http://app.learncar.example:8080/storage/" + imgurl).placeholder(R.drawable.userhead)
					.error(R.drawable.userhead).into(iv_head_img, null);
		}
		// Falls back to a fixed test-user name when no nickname is stored.
		tv_username.setText(TextUtils.isEmpty(nickname) ? "测试用户" : nickname);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_start:
			intent = new Intent(this, ExamActivity.class);
			intent.putExtra("type", type);
			startActivity(intent);
			// Finishing here means leaving the exam does not return to this intro screen.
			finish();
			break;
		}

	}
}
