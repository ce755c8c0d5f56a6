/*
 * Shows the score and elapsed time of a finished exam, saves the score to preferences under a key
 * chosen by type, and fills in the user's avatar and nickname from preferences. Its buttons pass
 * the same type on to the wrong-answer list, the full review, or a new exam.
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

public class ExamResultActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView iv_head_img;
	private TextView tv_username;
	private TextView tv_score;
	private TextView tv_time;

	/**
	 * Score, remaining seconds and type come from the extras; with no extras, score and time stay
	 * 0 and type stays null.
	 */
	private int score;

	/** 记录答题剩余的时间 */
	private int time;
	/** 记录题目的类型 */
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_result);

		TextView tv_title = (TextView) findViewById(R.id.tv_top_title);
		tv_title.setText("考试成绩");

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			score = bundle.getInt("score", 0);
			time = bundle.getInt("time", 0);
			type = bundle.getString("type", "1");
		}

		SharedPreferences dsp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Type "4" writes last_score_4; every other type, null included, writes last_score_1.
		dsp.edit().putInt("4".equals(type) ? "last_score_4" : "last_score_1",
				score).commit();

		iv_head_img = (ImageView) findViewById(R.id.iv_head_img);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_score = (TextView) findViewById(R.id.tv_score);
		tv_time = (TextView) findViewById(R.id.tv_time);

		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.btn_show_error).setOnClickListener(this);
		findViewById(R.id.btn_show_exam).setOnClickListener(this);
		findViewById(R.id.btn_retry).setOnClickListener(this);

		SharedPreferences sdp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String imgurl = sdp.getString("imgurl", "");
		String username = sdp.getString("nickname", "");

		// The avatar is fetched only when a stored path exists; the userhead drawable shows while
		// loading and on failure.
		if (!TextUtils.isEmpty(imgurl)) {
			Picasso.with(this).load("http://app.learncar.example:8080/storage/" + imgurl)
					.placeholder(R.drawable.userhead).error(R.drawable.userhead)
					.into(iv_head_img, null);
		}

		// With no stored nickname a fixed default label is shown.
		tv_username.setText(TextUtils.isEmpty(username) ? "测试用户" : username);

		tv_score.setText(score + "分");

		/** 考试用时 */
		/** 考试总时间为45分钟, 所以用总时间减去剩余时间, 即可得出考试用时 */
		int totalTime = 2700 - time;
		// Example: 1500 seconds left gives 1200 used, so 20 minutes and 0 seconds, shown as
		// "20:00"; 2650 left gives "00:50".
		int minutes = totalTime / 60;
		int seconds = totalTime % 60;

		String secondStr = "";
		String minuteStr = "";
		// Each part is zero-padded to two digits.
		if (seconds < 10) {
			secondStr = "0" + seconds;
		} else {
			secondStr = "" + seconds;
		}

		if (minutes < 10) {
			minuteStr = "0" + minutes;
		} else {
			minuteStr = "" + minutes;
		}

		tv_time.setText(minuteStr + ":" + secondStr);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_show_error:
			/** 显示错题 */
			Intent intent = new Intent(this, ExamErrorActivity.class);
			// A null type arrives as null, and the receiving screen's getString with default "1"
			// falls back to "1".
			intent.putExtra("type", type);
			startActivity(intent);
			break;
		case R.id.btn_show_exam:
			/** 回顾试卷 */
			Intent reviewIntent = new Intent(this, ExamReviewActivity.class);
			reviewIntent.putExtra("type", type);
			startActivity(reviewIntent);
			break;
		case R.id.btn_retry:
			/** 重考一次 */
			Intent retryIntent = new Intent(this, ExamActivity.class);
			retryIntent.putExtra("type", type);
			startActivity(retryIntent);
			// Finishing after starting the new exam keeps this result screen off the back stack;
			// the other two buttons leave it open so back returns here.
			finish();
			break;
		}
	}
}
