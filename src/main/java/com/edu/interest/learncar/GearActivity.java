/*
 * Static guide screen for gear operation: it shows activity_gear under the shared top bar and
 * finishes when the back arrow is tapped.
 */
package com.edu.interest.learncar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class GearActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gear);
		TextView tv_title = (TextView) findViewById(R.id.tv_top_title);
		tv_title.setText("档位操作");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
}
