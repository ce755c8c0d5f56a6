/*
 * Runs sequential practice over every TrainDB question of one type, taken from the intent extra
 * "type" and defaulting to "1", with one ViewPager page per question. The adapter's setPrimaryItem
 * records the visible page in currView, saves its position under a type-specific preference key so
 * the next launch resumes there, and reads the favourite state from CollectionDB. A tap on an
 * option goes through onClick to onAnswer, which stores the choice in TrainDB, updates the
 * counters, copies wrong items to ErrorDB and advances after a correct answer. refreshView redraws
 * an answered page from the stored choice when the pager rebuilds it.
 */
package com.edu.interest.learncar;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.PageTransformer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.edu.interest.learncar.bean.TrainItem;
import com.edu.interest.learncar.database.CollectionDB;
import com.edu.interest.learncar.database.ErrorDB;
import com.edu.interest.learncar.database.TrainDB;
import com.edu.interest.learncar.utils.SecurityUtil;

import java.util.ArrayList;

/**
 * 顺序练习
 *
 */
public class OrderTrainActivity extends BaseActivity implements OnClickListener {
	private TextView tv_right, tv_error, tv_account;
	private ImageView iv_back, iv_collection;
	/**
	 * Start from TrainDB's stored totals for this type, then onAnswer increments them in memory;
	 * they feed the two counter labels.
	 */
	public int rightCount = 0, errorCount = 0;
	public ArrayList<TrainItem> datas;
	private ViewPager viewpager;
	private int index = 0;
	private Handler mHandler = new Handler();
	/**
	 * Mirrors whether the current page's item is in CollectionDB; setPrimaryItem sets it from the
	 * database and the star click flips it.
	 */
	private boolean isCollection = false;
	/**
	 * Page view the ViewPager last made primary; onAnswer reads its option icons and explanation
	 * from it, so answer clicks act on this page.
	 */
	private View currView;
	private String type = "1";
    private SharedPreferences dsp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_train);
		Bundle extras = getIntent().getExtras();
		if (null != extras) {
			type = extras.getString("type", "1");
		}
		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("顺序练习");
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_error = (TextView) findViewById(R.id.tv_error);
		tv_account = (TextView) findViewById(R.id.tv_account);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_collection = (ImageView) findViewById(R.id.iv_top_right);
		iv_collection.setVisibility(View.VISIBLE);
		iv_collection.setImageResource(R.drawable.star_hollow);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		iv_collection.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		dsp = PreferenceManager.getDefaultSharedPreferences(this);
		TrainDB db = new TrainDB(this);
		rightCount = db.queryRightCount(type);
		errorCount = db.queryErrorCount(type);
		datas = db.queryAll(type);
		// The resume key includes type, so each practice type keeps its own saved position.
		index = dsp.getInt("last_train_index_" + type, 0);
		tv_right.setText(Integer.toString(rightCount));
		tv_error.setText(Integer.toString(errorCount));
		PagerAdapter adapter = new PagerAdapter() {
			public View getView(int position) {
				return initPage(getLayoutInflater(), datas.get(position));
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				super.setPrimaryItem(container, position, object);
				currView = (View) object;
				//保存最后一个阅读的位置
				dsp.edit().putInt("last_train_index_" + type, position).commit();
				tv_account.setText(position+1 + "/" + datas.size());
				CollectionDB db = new CollectionDB(OrderTrainActivity.this);
				TrainItem item = db.queryById(datas.get(position).getId(), type);
				isCollection = null != item;
				iv_collection.setImageResource(isCollection ? R.drawable.star_solid : R.drawable.star_hollow);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getCount() {
				return datas.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Log.d("ViewPager", "position = " + position);
				View view = getView(position);
				Log.d("ViewPager", "view = " + view);
				container.addView(view, 0);
				return view;
			}
			
			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}
		};
		viewpager.setAdapter(adapter);
		// With reverse drawing order, lower pages draw over higher ones. A page entering from the
		// right, with position in (0,1], gets a translation that cancels its slide, e.g. width
		// 1080 at position 0.5 gives -540, so it stays put under the outgoing page, which moves
		// normally because positions at or below 0 get no offset.
		viewpager.setPageTransformer(true, new PageTransformer() {
			public void transformPage(View view, float position) {
				int pageWidth = view.getWidth();
				if (position < -1) { // [-Infinity,-1)
					// This page is way off-screen to the left.
				} else if (position <= 1) { // [-1,1]
					float tx = pageWidth * position;
					if (position > 0) {
						view.setTranslationX(-tx);
					} else {
						view.setTranslationX(0);
					}
				}
			}
		});
		// false jumps straight to the saved page with no scroll animation; ViewPager clamps an
		// index beyond the list to the last page.
		viewpager.setCurrentItem(index, false);
	}

	private void showNextPage() {
		viewpager.arrowScroll(ViewPager.FOCUS_RIGHT);
	}

	private void showPrePage() {
		viewpager.setCurrentItem(viewpager.getCurrentItem() - 1, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_top_right:
			CollectionDB collectionDB = new CollectionDB(this);
			// The star uses isCollection, so the insert or delete targets the item on the current
			// page and the icon changes without a new database query.
			if (isCollection) {
				collectionDB.deleteById(datas.get(viewpager.getCurrentItem()).getId(), type);
				iv_collection.setImageResource(R.drawable.star_hollow);
				isCollection = false;
			} else {
				collectionDB.insert(datas.get(viewpager.getCurrentItem()));
				iv_collection.setImageResource(R.drawable.star_solid);
				isCollection = true;
			}
			break;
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
		}
	}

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
		// An empty third or fourth option hides its row, leaving a two- or three-option question.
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
		// The picture is read from a local file named by the MD5 of the URL under
		// Constants.IMAGE_PATH; decodeFile returns null when the file is missing or unreadable,
		// which leaves the view empty.
		if (!TextUtils.isEmpty(item.getUrl())) {
			iv_img.setImageBitmap(BitmapFactory.decodeFile(Constants.IMAGE_PATH
					+ SecurityUtil.md5(item.getUrl())));
		}
		ImageView iv_a = (ImageView) view.findViewById(R.id.iv_a);
		ImageView iv_b = (ImageView) view.findViewById(R.id.iv_b);
		ImageView iv_c = (ImageView) view.findViewById(R.id.iv_c);
		ImageView iv_d = (ImageView) view.findViewById(R.id.iv_d);
		LinearLayout ll_explains = (LinearLayout) view
				.findViewById(R.id.ll_explains);
		String answer = item.getAnswer();
		String myAnswer = item.getMyAnswer();
		// All four icons start unmarked. With a stored choice the explanation shows; a right
		// choice marks only that option with the yes icon, a wrong one gets the no icon and the
		// correct option the yes icon, e.g. answer "3" and choice "1" mark A no and C yes.
		iv_a.setImageResource(R.drawable.a_no);
		iv_b.setImageResource(R.drawable.b_no);
		iv_c.setImageResource(R.drawable.c_no);
		iv_d.setImageResource(R.drawable.d_no);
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
		ll_a.setOnClickListener(this);
		ll_b.setOnClickListener(this);
		ll_c.setOnClickListener(this);
		ll_d.setOnClickListener(this);
	}

	private View initPage(LayoutInflater inflater, TrainItem data) {
		View view = inflater.inflate(R.layout.layout_mock, null);
		refreshView(view, data);
		return view;
	}

	private void onAnswer(View view, String answer) {
		LinearLayout ll_explains = (LinearLayout) view
				.findViewById(R.id.ll_explains);
		ImageView iv_a = (ImageView) view.findViewById(R.id.iv_a);
		ImageView iv_b = (ImageView) view.findViewById(R.id.iv_b);
		ImageView iv_c = (ImageView) view.findViewById(R.id.iv_c);
		ImageView iv_d = (ImageView) view.findViewById(R.id.iv_d);
		// A visible explanation means the question is already answered, so further taps do
		// nothing; since refreshView shows the explanation whenever a choice is stored, this holds
		// even after the page is rebuilt.
		if (ll_explains.getVisibility() != View.VISIBLE) {
			TrainItem item = datas.get(viewpager.getCurrentItem());
			// The choice is saved to TrainDB before marking, so refreshView can restore the marks
			// when this page is rebuilt.
			item.setMyAnswer(answer);
			TrainDB db = new TrainDB(this);
			db.update(item);
			if (item.getAnswer().equals(answer)) {
				//回答正确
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
				//回答正确,自动滚动下一页
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showNextPage();
					}
				}, 1000);
			} else {
				//回答错误
				errorCount++;
				ErrorDB errorDB = new ErrorDB(this);
				errorDB.insert(item);
				if ("1".equals(answer)) {
					iv_a.setImageResource(R.drawable.no);
				} else if ("2".equals(answer)) {
					iv_b.setImageResource(R.drawable.no);
				} else if ("3".equals(answer)) {
					iv_c.setImageResource(R.drawable.no);
				} else if ("4".equals(answer)) {
					iv_d.setImageResource(R.drawable.no);
				}
				//显示正确答案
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
			// Labels come from the in-memory counters; the database totals are read only in
			// onCreate.
			tv_right.setText(Integer.toString(rightCount));
			tv_error.setText(Integer.toString(errorCount));
			ll_explains.setVisibility(View.VISIBLE);
		}
	}
}
