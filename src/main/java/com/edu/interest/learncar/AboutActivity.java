/*
 * Static about screen: it inflates activity_aboutapp, sets the shared top-bar title and closes
 * itself when the back arrow is tapped.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 关于我们
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutapp);
		((TextView) findViewById(R.id.tv_top_title)).setText("关于我们");
		findViewById(R.id.iv_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back arrow is given this listener, so other ids fall through and do nothing.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}
}
