/*
 * Shows the text of string resource qjkj in the shared activity_train_dtjq layout under a fixed
 * title; the back button finishes the activity.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class TrainQjkjActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_dtjq);
		((TextView)findViewById(R.id.tv_top_title)).setText("巧记口诀");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			};
		});
		TextView tv = (TextView) findViewById(R.id.content);
		tv.setText(getResources().getString(R.string.qjkj));
	}

}
