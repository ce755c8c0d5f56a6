/*
 * Lists the users passed in the "users" parcelable extra, one row each with avatar, display name
 * and phone number. onCreate reads the extra and replaces a missing list with an empty one. It
 * then binds StudentAdapter, which reads the activity's users field directly, so the adapter only
 * works once that field is set.
 */
package com.edu.interest.learncar;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.interest.learncar.bean.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * 教练查看约了某节课的学员：列出传入的 users（昵称和手机号）。
 */
public class StudentActivity extends BaseActivity {

	private ListView lv_student;
	private StudentAdapter adapter;
	private ArrayList<User> users;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student);
		((TextView) findViewById(R.id.tv_top_title)).setText("约课学员");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The extra needs User to be Parcelable; the result is null when the sender put no such
		// extra.
		users = getIntent().getParcelableArrayListExtra("users");
		// An empty list instead of null keeps getCount from throwing, and the screen shows an
		// empty list.
		if (users == null) {
			users = new ArrayList<User>();
		}
		lv_student = (ListView) findViewById(R.id.lv_student);
		adapter = new StudentAdapter();
		lv_student.setAdapter(adapter);
	}

	private class StudentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public User getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			ViewHolder holder;
			User item = getItem(position);
			// Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only
			// when cv is null; otherwise the cached holder is reused.
			if (cv == null) {
				cv = LayoutInflater.from(StudentActivity.this).inflate(R.layout.item_student, null);
				holder = new ViewHolder();
				holder.iv_head = (ImageView) cv.findViewById(R.id.iv_head);
				holder.tv_name = (TextView) cv.findViewById(R.id.tv_name);
				holder.tv_phone = (TextView) cv.findViewById(R.id.tv_phone);
				cv.setTag(holder);
			} else {
				holder = (ViewHolder) cv.getTag();
			}
			String nickname = item.getNickname();
			// An empty or null nickname falls back to "测试用户" plus the uid, e.g. uid "7" shows
			// 测试用户7.
			holder.tv_name.setText(TextUtils.isEmpty(nickname) ? "测试用户" + item.getUid() : nickname);
			holder.tv_phone.setText(item.getMobile());
			// The else branch matters with recycling: without it, a reused row would keep the
			// previous user's picture.
			if (!TextUtils.isEmpty(item.getImgurl())) {
				Picasso.with(StudentActivity.this)
						.load("http://app.learncar.example:8080/storage/" + item.getImgurl())
						.placeholder(R.drawable.userhead)
						.error(R.drawable.userhead).into(holder.iv_head, null);
			} else {
				holder.iv_head.setImageResource(R.drawable.userhead);
			}
			return cv;
		}

		private class ViewHolder {
			public ImageView iv_head;
			public TextView tv_name;
			public TextView tv_phone;
		}
	}
}
