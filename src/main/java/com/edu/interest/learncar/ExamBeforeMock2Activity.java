/*
 * Shows a static pre-exam preparation screen titled "考前备战" from its layout, with the back icon
 * closing it through finish().
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ExamBeforeMock2Activity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_before_mock2);
		
		TextView tv_title = (TextView)findViewById(R.id.tv_top_title);
		tv_title.setText("考前备战");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
