/*
 * Offers two contact routes besides Back: one opens the dialer prefilled with a fixed number
 * without placing a call, the other opens a chat through a custom URI scheme handled by an
 * installed app.
 */
package com.edu.interest.learncar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.edu.interest.learncar.utils.HitUtils;

/**
 * 在线咨询
 *
 */
public class OnlineConsultActivity extends BaseActivity implements OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_consult);
		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("在线咨询");
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.online_consult_call).setOnClickListener(this);
		findViewById(R.id.online_consult_message).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.online_consult_call:
				Intent intent = new Intent(Intent.ACTION_DIAL);
				Uri data = Uri.parse("tel:" + "05500000000");
				intent.setData(data);
				startActivity(intent);
				break;
			case R.id.online_consult_message:
				// startActivity throws ActivityNotFoundException when no app handles the scheme,
				// and the catch turns that into a toast asking the user to install the app.
				try {
					String url="mqqwpa://im/chat?chat_type=wpa&uin=100000000";//uin是发送过去的qq号码
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					HitUtils.toast(this, "请先安装QQ");
				}
				
				break;
		}
	}
}
