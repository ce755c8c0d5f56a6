/*
 * Shows the text of string resource jjss under a traffic-police hand-signal title. It reuses the
 * activity_train_dtjq layout, and the back button finishes the activity.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class TrainJjssActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_dtjq);
		findViewById(R.id.iv_back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					};
				});
		((TextView) findViewById(R.id.tv_top_title)).setText("交警手势");

		TextView tv = (TextView) findViewById(R.id.content);
		tv.setText(getResources().getString(R.string.jjss));
	}

}
