/*
 * Shows saved questions of one type, one per ViewPager page, lets the user answer each page once
 * with right or wrong marks, and lets the current question be deleted. The type comes from the
 * launching intent, "1" by default, and is passed to queryAll and deleteById. Those two methods
 * and getTopTitle are protected, so a subclass can change the data source and title. Pages are
 * built by initPage and refreshView from each TrainItem. Option taps reach onAnswer, which saves
 * the answer through TrainDB, updates the right and wrong tallies and, after a correct answer,
 * moves on a second later. currView follows the page the pager marks as primary, and taps act on
 * it.
 */
package com.edu.interest.learncar;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.edu.interest.learncar.bean.TrainItem;
import com.edu.interest.learncar.database.ErrorDB;
import com.edu.interest.learncar.database.TrainDB;
import com.edu.interest.learncar.utils.SecurityUtil;

import java.util.ArrayList;

public class ErrorTrainActivity extends BaseActivity implements View.OnClickListener {

	private ViewPager viewpager;
	private ArrayList<TrainItem> datas;
	private PagerAdapter adapter;
	private TextView tv_right, tv_error, tv_account;
	private ImageView iv_back, iv_delete;
	private int rightCount = 0;
	private int errorCount = 0;
	/**
	 * Updated in setPrimaryItem, so option taps from any inflated page act on the page now shown.
	 */
	private View currView;
	/**
	 * Used only for the delayed move to the next page after a correct answer.
	 */
	private Handler mHandler = new Handler();
	private String type = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			type = extra.getString("type", "1");
		}
		setContentView(R.layout.activity_error_train);
		((TextView) findViewById(R.id.tv_top_title)).setText(getTopTitle());
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_error = (TextView) findViewById(R.id.tv_error);
		tv_account = (TextView) findViewById(R.id.tv_account);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_delete = (ImageView) findViewById(R.id.iv_top_right);
		iv_delete.setVisibility(View.VISIBLE);
		iv_delete.setImageResource(R.drawable.delete);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		tv_right.setText(Integer.toString(rightCount));
		tv_error.setText(Integer.toString(errorCount));
		iv_delete.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		// This list backs the adapter directly; deleting a question removes it here and then
		// notifies the adapter.
		datas = queryAll(type);
		adapter = new PagerAdapter() {
			public View getView(int position) {
				return initPage(getLayoutInflater(), datas.get(position));
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				super.setPrimaryItem(container, position, object);
				currView = (View) object;
				if (datas.size() == 0) {
					tv_account.setText("0/0");
				} else {
					tv_account.setText((position + 1) + "/" + datas.size());
				}
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return datas.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Log.d("ViewPager", "position = " + position);
				View view = getView(position);
				Log.d("ViewPager", "view = " + view);
				container.addView(view, 0);
				return (view);
			}

			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}
		};
		viewpager.setAdapter(adapter);
		viewpager.setPageTransformer(true, new ViewPager.PageTransformer() {

			@Override
			public void transformPage(View view, float position) {
				int pageWidth = view.getWidth();
				// Pages outside [-1, 1] are off screen and left untouched.
				if (!(position < -1) && position <= 1) { // [-1,1]

					// Example: with a page width of 1080 and position 0.5, tx is 540 and the page
					// is shifted back by 540, cancelling the pager's own slide for that page.
					float tx = pageWidth * position;

					// Keep the incoming page in place so the current page slides over it
					if (position > 0)
						view.setTranslationX(0.0f - tx);
					else
						view.setTranslationX(0);

				}
			}
		});
	}

	/**
	 * Fills a page from the item. Options 3 and 4 are hidden when their text is empty, and the
	 * image is loaded from IMAGE_PATH plus the MD5 of its URL. Answers "1" to "4" map to options A
	 * to D. If a saved answer exists, the page opens already marked as answered.
	 */
	private void refreshView(View view, TrainItem item) {
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText(item.getQuestion());
		TextView tv_a = (TextView) view.findViewById(R.id.tv_a);
		LinearLayout ll_a = (LinearLayout) view.findViewById(R.id.ll_a);
		tv_a.setText(item.getItem1());
		TextView tv_b = (TextView) view.findViewById(R.id.tv_b);
		LinearLayout ll_b = (LinearLayout) view.findViewById(R.id.ll_b);
		tv_b.setText(item.getItem2());
		TextView tv_c = (TextView) view.findViewById(R.id.tv_c);
		LinearLayout ll_c = (LinearLayout) view.findViewById(R.id.ll_c);
		if (TextUtils.isEmpty(item.getItem3())) {
			ll_c.setVisibility(View.GONE);
		} else {
			tv_c.setText(item.getItem3());
		}
		TextView tv_d = (TextView) view.findViewById(R.id.tv_d);
		LinearLayout ll_d = (LinearLayout) view.findViewById(R.id.ll_d);
		if (TextUtils.isEmpty(item.getItem4())) {
			ll_d.setVisibility(View.GONE);
		} else {
			tv_d.setText(item.getItem4());
		}
		TextView tv_explains = (TextView) view.findViewById(R.id.tv_explains);
		tv_explains.setText(item.getExplains());
		ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
		if (!TextUtils.isEmpty(item.getUrl())) {
			iv_img.setImageBitmap(BitmapFactory.decodeFile(Constants.IMAGE_PATH + SecurityUtil.md5(item.getUrl())));
		}
		ImageView iv_a = (ImageView) view.findViewById(R.id.iv_a);
		ImageView iv_b = (ImageView) view.findViewById(R.id.iv_b);
		ImageView iv_c = (ImageView) view.findViewById(R.id.iv_c);
		ImageView iv_d = (ImageView) view.findViewById(R.id.iv_d);
		LinearLayout ll_explains = (LinearLayout) view.findViewById(R.id.ll_explains);
		String answer = item.getAnswer();
		String myAnswer = item.getMyAnswer();
		// Resets all four option icons to the unanswered look before any mark is applied.
		iv_a.setImageResource(R.drawable.a_no);
		iv_b.setImageResource(R.drawable.b_no);
		iv_c.setImageResource(R.drawable.c_no);
		iv_d.setImageResource(R.drawable.d_no);
		// A visible explanation also serves as the answered flag that onAnswer checks.
		if (!TextUtils.isEmpty(myAnswer)) {
			ll_explains.setVisibility(View.VISIBLE);
			if (myAnswer.equals(answer)) {
				if ("1".equals(answer)) {
					iv_a.setImageResource(R.drawable.yes);
				} else if ("2".equals(answer)) {
					iv_b.setImageResource(R.drawable.yes);
				} else if ("3".equals(answer)) {
					iv_c.setImageResource(R.drawable.yes);
				} else if ("4".equals(answer)) {
					iv_d.setImageResource(R.drawable.yes);
				}
			} else {
				// On a wrong answer the chosen option is crossed first, then the correct one is
				// ticked.
				if ("1".equals(myAnswer)) {
					iv_a.setImageResource(R.drawable.no);
				} else if ("2".equals(myAnswer)) {
					iv_b.setImageResource(R.drawable.no);
				} else if ("3".equals(myAnswer)) {
					iv_c.setImageResource(R.drawable.no);
				} else if ("4".equals(myAnswer)) {
					iv_d.setImageResource(R.drawable.no);
				}
				if ("1".equals(answer)) {
					iv_a.setImageResource(R.drawable.yes);
				} else if ("2".equals(answer)) {
					iv_b.setImageResource(R.drawable.yes);
				} else if ("3".equals(answer)) {
					iv_c.setImageResource(R.drawable.yes);
				} else if ("4".equals(answer)) {
					iv_d.setImageResource(R.drawable.yes);
				}
			}
		}
		// Option rows send clicks to onClick, which applies them to currView rather than to this
		// particular view.
		ll_a.setOnClickListener(this);
		ll_b.setOnClickListener(this);
		ll_c.setOnClickListener(this);
		ll_d.setOnClickListener(this);
	}

	private View initPage(LayoutInflater inflater, TrainItem item) {
		View view = inflater.inflate(R.layout.layout_mock, null);
		refreshView(view, item);
		return view;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_a:
			onAnswer(currView, "1");
			break;
		case R.id.ll_b:
			onAnswer(currView, "2");
			break;
		case R.id.ll_c:
			onAnswer(currView, "3");
			break;
		case R.id.ll_d:
			onAnswer(currView, "4");
			break;
		case R.id.iv_back:
			finish();
			break;
		// Removes the question from the database before the list, and keeps the old index for
		// reselecting. Example: deleting index 4 of 5 leaves 4 items, so index 3, the new last
		// page, is selected.
		case R.id.iv_top_right:
			if (datas.isEmpty()) {
				break;
			}
			deleteById(datas.get(viewpager.getCurrentItem()).getId(), type);
			int lastIndex = viewpager.getCurrentItem();
			datas.remove(viewpager.getCurrentItem());
			adapter.notifyDataSetChanged();
			if (lastIndex < datas.size()) {
				viewpager.setCurrentItem(lastIndex);
			} else {
				viewpager.setCurrentItem(datas.size() - 1);
			}
			break;
		}
	}

	protected String getTopTitle() {
		return "我的错题";
	}

	protected ArrayList<TrainItem> queryAll(String type) {
		return new ErrorDB(this).queryAll(type);
	}

	protected void deleteById(String id, String type) {
		new ErrorDB(this).deleteById(id, type);
	}

	/**
	 * Moves one page to the right; on the last page there is no further page to reach.
	 */
	private void showNextPage() {
		viewpager.arrowScroll(View.FOCUS_RIGHT);
	}

	/**
	 * Acts only while the explanation is hidden, so each page can be answered once, including
	 * pages that refreshView already marked from a saved answer. The answer is written through
	 * TrainDB, not through deleteById's source.
	 */
	private void onAnswer(View view, String answer) {
		LinearLayout ll_explains = (LinearLayout) view.findViewById(R.id.ll_explains);
		ImageView iv_a = (ImageView) view.findViewById(R.id.iv_a);
		ImageView iv_b = (ImageView) view.findViewById(R.id.iv_b);
		ImageView iv_c = (ImageView) view.findViewById(R.id.iv_c);
		ImageView iv_d = (ImageView) view.findViewById(R.id.iv_d);
		if (ll_explains.getVisibility() != View.VISIBLE) {
			// The item is taken from the pager's current index, which is expected to match the
			// page in view.
			TrainItem item = datas.get(viewpager.getCurrentItem());
			item.setMyAnswer(answer);
			TrainDB db = new TrainDB(this);
			db.update(item);
			if (item.getAnswer().equals(answer)) {
				rightCount++;
				if ("1".equals(answer)) {
					iv_a.setImageResource(R.drawable.yes);
				} else if ("2".equals(answer)) {
					iv_b.setImageResource(R.drawable.yes);
				} else if ("3".equals(answer)) {
					iv_c.setImageResource(R.drawable.yes);
				} else if ("4".equals(answer)) {
					iv_d.setImageResource(R.drawable.yes);
				}
				// Only a correct answer moves on by itself, after 1000 ms; after a wrong answer
				// the user stays to read the explanation.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						showNextPage();
					}
				}, 1000);
			} else {
				errorCount++;
				if ("1".equals(answer)) {
					iv_a.setImageResource(R.drawable.no);
				} else if ("2".equals(answer)) {
					iv_b.setImageResource(R.drawable.no);
				} else if ("3".equals(answer)) {
					iv_c.setImageResource(R.drawable.no);
				} else if ("4".equals(answer)) {
					iv_d.setImageResource(R.drawable.no);
				}
				if ("1".equals(item.getAnswer())) {
					iv_a.setImageResource(R.drawable.yes);
				} else if ("2".equals(item.getAnswer())) {
					iv_b.setImageResource(R.drawable.yes);
				} else if ("3".equals(item.getAnswer())) {
					iv_c.setImageResource(R.drawable.yes);
				} else if ("4".equals(item.getAnswer())) {
					iv_d.setImageResource(R.drawable.yes);
				}
			}

			// The tallies count only answers given on this screen since it opened; both start at
			// 0.
			tv_right.setText(Integer.toString(rightCount));
			tv_error.setText(Integer.toString(errorCount));
			ll_explains.setVisibility(View.VISIBLE);
		}
	}
}
