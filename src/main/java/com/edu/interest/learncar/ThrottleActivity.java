/*
 * Shows a fixed throttle screen with its title; the back button finishes the activity.
 */
package com.edu.interest.learncar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ThrottleActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_throttle);
		((TextView)findViewById(R.id.tv_top_title)).setText("油门");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			};
		});
	}
}
