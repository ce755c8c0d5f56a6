/*
 * Shows the practice questions of one question type that the user has not yet answered, one per
 * swipeable page, and records answers as options are tapped. onCreate loads the list from TrainDB
 * using the "type" extra. An inline PagerAdapter builds each page through initPage and
 * refreshView, and its setPrimaryItem stores the visible page in currView and updates the counter
 * and the star icon from CollectionDB. Option taps reach onClick, which passes currView and an
 * option number from "1" to "4" to onAnswer. onAnswer saves the choice, updates the right and
 * error tallies, logs a wrong answer to ErrorDB and, after a correct one, moves on a page one
 * second later.
 */
package com.edu.interest.learncar;

import android.content.SharedPreferences;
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
import com.edu.interest.learncar.database.CollectionDB;
import com.edu.interest.learncar.database.ErrorDB;
import com.edu.interest.learncar.database.TrainDB;
import com.edu.interest.learncar.utils.SecurityUtil;

import java.util.ArrayList;

/**
 * The activity itself is the click listener for the back button, the star and the four option rows
 * of every page.
 */
public class UndoTrainActivity extends BaseActivity implements
		View.OnClickListener {
	private ViewPager viewpager;
	/**
	 * Filled once in onCreate; a pager position is used directly as an index into it, both by the
	 * adapter and by onAnswer and onClick through getCurrentItem.
	 */
	public ArrayList<TrainItem> datas;
	/**
	 * The tallies start at zero each time the activity is created and count only answers given
	 * during this session.
	 */
	public int rightCount = 0;
	public int errorCount = 0;
	private SharedPreferences dsp;
	private TextView tv_right, tv_error, tv_account;
	private ImageView iv_back, iv_collection;

	/**
	 * Set by setPrimaryItem to the page on screen; onAnswer finds its markers through this view,
	 * so an option tap always acts on the visible page.
	 */
	private View currView;
	/**
	 * Only read by the final setCurrentItem in onCreate, so the pager opens on the first question.
	 */
	private int index = 0;
	private Handler mHandler = new Handler();
	/**
	 * Mirrors whether the current question is in CollectionDB; it is refreshed on each page
	 * change, and the star click uses it to choose between delete and insert.
	 */
	private boolean isCollection = false;
	/**
	 * Stays "1" when the intent has no extras or no "type" key; passed to every TrainDB and
	 * CollectionDB query here.
	 */
	private String type = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_train);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			type = extras.getString("type", "1");
		}
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_error = (TextView) findViewById(R.id.tv_error);
		tv_account = (TextView) findViewById(R.id.tv_account);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_collection = (ImageView) findViewById(R.id.iv_top_right);
		iv_collection.setVisibility(View.VISIBLE);
		iv_collection.setImageResource(R.drawable.star_hollow);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		tv_right.setText(Integer.toString(rightCount));
		tv_error.setText(Integer.toString(errorCount));
		iv_collection.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_top_title)).setText("未做练习");

		TrainDB db = new TrainDB(UndoTrainActivity.this);
		datas = db.queryAllUndo(type);
		PagerAdapter adapter = new PagerAdapter() {
			public View getView(int position) {
				return initPage(
						UndoTrainActivity.this.getLayoutInflater(),
						datas.get(position));
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position,
					Object object) {
				super.setPrimaryItem(container, position, object);
				currView = (View) object;
				// With no questions there is nothing to collect, so the counter reads 0/0 and the
				// star is hidden.
				if (datas.size() == 0) {
					tv_account.setText("0/0");
					iv_collection.setVisibility(View.GONE);
				} else {
					// The counter is 1-based, e.g. position 2 of ten questions shows "3/10".
					tv_account.setText((position + 1) + "/" + datas.size());
					CollectionDB db = new CollectionDB(UndoTrainActivity.this);
					TrainItem item = db.queryById(datas.get(position).getId(),type);
					isCollection = item == null ? false : true;
					iv_collection
							.setImageResource(isCollection ? R.drawable.star_solid
									: R.drawable.star_hollow);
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
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// Pages that scroll out of range are dropped and rebuilt later by instantiateItem,
				// where refreshView restores any saved answer from the item.
				container.removeView((View) object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Log.d("ViewPager", "position = " + position);
				View view = getView(position);
				Log.d("ViewPager", "view = " + view);
				// The same view object is returned, so isViewFromObject can match it by identity.
				container.addView(view, 0);
				return view;
			}

			// Reporting POSITION_UNCHANGED keeps existing pages when the data set is marked
			// changed.
			public int getItemPosition(Object object) {
				return POSITION_UNCHANGED;
			}
		};
		viewpager.setAdapter(adapter);
		viewpager.setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View view, float position) {
				// A page to the right (position in (0,1]) is shifted back by pageWidth*position,
				// e.g. width 1080 at position 0.5 gives -540, which pins it in place while the
				// current page slides away above it.
				int pageWidth = view.getWidth();

				if (position < -1) { // [-Infinity,-1)
					// This page is way off-screen to the left.
				} else if (position <= 1) { // [-1,1]
					// Keep the incoming page in place instead of sliding it in
					float moveFactor = pageWidth * position;

					if (position > 0) {
						view.setTranslationX(-moveFactor);
					} else {
						view.setTranslationX(0);
					}
				}
			}
		});
		// Jumps to index 0 without animation.
		viewpager.setCurrentItem(index, false);
	}

	private void showNextPage() {
		// arrowScroll moves to the next page with the pager's normal scroll.
		viewpager.arrowScroll(View.FOCUS_RIGHT);
	}

	private void showPrePage() {
		viewpager.setCurrentItem(viewpager.getCurrentItem() - 1, false);
	}

	/**
	 * Fills a freshly inflated page from the item, including its stored myAnswer, so a question
	 * answered earlier reappears marked and with its explanation.
	 */
	private void refreshView(View view, final TrainItem item) {
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText(item.getQuestion());

		final TextView tv_a = (TextView) view.findViewById(R.id.tv_a);
		final LinearLayout ll_a = (LinearLayout) view.findViewById(R.id.ll_a);
		tv_a.setText(item.getItem1());
		final TextView tv_b = (TextView) view.findViewById(R.id.tv_b);
		final LinearLayout ll_b = (LinearLayout) view.findViewById(R.id.ll_b);
		tv_b.setText(item.getItem2());
		final TextView tv_c = (TextView) view.findViewById(R.id.tv_c);
		final LinearLayout ll_c = (LinearLayout) view.findViewById(R.id.ll_c);
		// Rows three and four are hidden when that option text is empty, so questions with only
		// two options show two rows.
		if (TextUtils.isEmpty(item.getItem3())) {
			ll_c.setVisibility(View.GONE);
		} else {
			tv_c.setText(item.getItem3());
		}
		final TextView tv_d = (TextView) view.findViewById(R.id.tv_d);
		final LinearLayout ll_d = (LinearLayout) view.findViewById(R.id.ll_d);
		if (TextUtils.isEmpty(item.getItem4())) {
			ll_d.setVisibility(View.GONE);
		} else {
			tv_d.setText(item.getItem4());
		}
		TextView tv_explains = (TextView) view.findViewById(R.id.tv_explains);
		tv_explains.setText(item.getExplains());

		ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
		// The picture is read from a local file named by the MD5 of its URL under
		// Constants.IMAGE_PATH; nothing is downloaded here.
		if (!TextUtils.isEmpty(item.getUrl())) {
			iv_img.setImageBitmap(BitmapFactory.decodeFile(Constants.IMAGE_PATH
					+ SecurityUtil.md5(item.getUrl())));
		}

		final ImageView iv_a = (ImageView) view.findViewById(R.id.iv_a);
		final ImageView iv_b = (ImageView) view.findViewById(R.id.iv_b);
		final ImageView iv_c = (ImageView) view.findViewById(R.id.iv_c);
		final ImageView iv_d = (ImageView) view.findViewById(R.id.iv_d);
		final LinearLayout ll_explains = (LinearLayout) view
				.findViewById(R.id.ll_explains);

		String answer = item.getAnswer();
		String myAnswer = item.getMyAnswer();
		// All four markers start neutral; only the chosen and the correct option are changed
		// below.
		iv_a.setImageResource(R.drawable.a_no);
		iv_b.setImageResource(R.drawable.b_no);
		iv_c.setImageResource(R.drawable.c_no);
		iv_d.setImageResource(R.drawable.d_no);
		// With a stored answer, the explanation is shown and the correct option gets "yes"; on a
		// mismatch the chosen option first gets "no". For example, answer "2" and myAnswer "4"
		// mark d as wrong and b as right.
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

		// Clicks go to onClick, which works on currView rather than on this page reference.
		ll_a.setOnClickListener(this);
		ll_b.setOnClickListener(this);
		ll_c.setOnClickListener(this);
		ll_d.setOnClickListener(this);
	}

	private View initPage(LayoutInflater inflater, TrainItem item) {
		View view = inflater
				.inflate(R.layout.layout_mock, null);
		refreshView(view, item);
		return view;
	}

	private void onAnswer(View view, String answer) {
		LinearLayout ll_explains = (LinearLayout) view
				.findViewById(R.id.ll_explains);
		final ImageView iv_a = (ImageView) view.findViewById(R.id.iv_a);
		final ImageView iv_b = (ImageView) view.findViewById(R.id.iv_b);
		final ImageView iv_c = (ImageView) view.findViewById(R.id.iv_c);
		final ImageView iv_d = (ImageView) view.findViewById(R.id.iv_d);
		// A visible explanation means the page already holds an answer, so further taps are
		// ignored and each question is counted once per display.
		if (ll_explains.getVisibility() == View.VISIBLE) {
			return;
		}

		// The current pager item is the question shown in currView.
		TrainItem item = datas.get(viewpager.getCurrentItem());
		item.setMyAnswer(answer);
		TrainDB db = new TrainDB(this);
		// The choice is saved before marking, so a rebuilt page shows it again through
		// refreshView.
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

			// The one-second delay leaves the "yes" mark visible before advancing; after a wrong
			// answer the page stays put.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showNextPage();
				}
			}, 1000);
		} else {
			errorCount++;
			ErrorDB errorDB = new ErrorDB(this);
			// Wrong answers are also written to ErrorDB.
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
		tv_right.setText(Integer.toString(rightCount));
		tv_error.setText(Integer.toString(errorCount));
		// Showing the explanation last also locks the page against another answer through the
		// check at the top.
		ll_explains.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_top_right:
			CollectionDB collectionDB = new CollectionDB(this);
			// The star toggles: a collected question is deleted by id and type, otherwise the
			// whole item is inserted.
			if (isCollection) {
				collectionDB.deleteById(
						datas.get(viewpager.getCurrentItem()).getId(),type);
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
		default:
			break;
		}
	}
}
