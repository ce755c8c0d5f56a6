/*
 * Chooses its layout and title from the type extra before any view lookup, so the back arrow is
 * found in whichever layout was set.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the exam rules of the chosen subject: activity_exam_rule for subject 1, and
 * activity_exam_rule_mock4 for subject 4 (type "4").
 */
public class ExamRuleActivity extends BaseActivity {

	/**
	 * Defaults to "1"; any value other than "4", including a missing extra, gives the subject-one
	 * screen.
	 */
	private String type = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			type = extra.getString("type", "1");
		}
		if ("4".equals(type)) {
			setContentView(R.layout.activity_exam_rule_mock4);
			((TextView) findViewById(R.id.tv_top_title)).setText("科目四考试规则");
		} else {
			setContentView(R.layout.activity_exam_rule);
			((TextView) findViewById(R.id.tv_top_title)).setText("科目一考试规则");
		}
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
