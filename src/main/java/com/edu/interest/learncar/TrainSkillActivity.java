/*
 * Menu screen whose three text entries open TrainQjkjActivity, TrainDtjqActivity and
 * TrainJjssActivity. The activity itself is the single click listener for all four views and
 * dispatches on the view id.
 */
package com.edu.interest.learncar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class TrainSkillActivity extends BaseActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_skill);
		((TextView)findViewById(R.id.tv_top_title)).setText("答题技巧");
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.tv_qjkj).setOnClickListener(this);
		findViewById(R.id.tv_dtjq).setOnClickListener(this);
		findViewById(R.id.tv_jjss).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// The entry screens start on top without finishing this menu, so going back returns here;
		// ids not listed are ignored.
		switch(v.getId()){
		case R.id.tv_qjkj:
			intent = new Intent(this, TrainQjkjActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_dtjq:
			intent = new Intent(this, TrainDtjqActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_jjss:
			intent = new Intent(this, TrainJjssActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_back:
			finish();
			break;
		}
		
	}
}
