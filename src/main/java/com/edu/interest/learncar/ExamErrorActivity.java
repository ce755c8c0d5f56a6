/*
 * Shows the items that ExamDB.queryAllError returns for one question type as a swipeable pager of
 * read-only pages, each marking the chosen and correct options and showing the explanation.
 * onCreate reads the type extra, loads the list and hands it to an anonymous PagerAdapter that
 * builds each page through initPage and refreshView. Each time the adapter sets the primary page
 * it saves the index, updates the position counter and reloads the star state into isCollection.
 * onClick then reads that flag to decide whether to remove the current item from CollectionDB or
 * add it.
 */
package com.edu.interest.learncar;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import com.edu.interest.learncar.database.ExamDB;
import com.edu.interest.learncar.utils.SecurityUtil;

import java.util.ArrayList;

public class ExamErrorActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Items backing the pager, loaded once in onCreate; the adapter and onClick both index into it
	 * by pager position.
	 */
	public ArrayList<TrainItem> datas;

	/**
	 * Header tallies; every listed item counts as an error here, so rightCount stays 0 and
	 * errorCount is the list size.
	 */
	public int rightCount = 0;
	public int errorCount = 0;

	private Handler mHandler = new Handler();

	private TextView tv_right;
	private TextView tv_error;
	private TextView tv_account;

	private ImageView iv_back;
	private ImageView iv_collection;

	/**
	 * Page view most recently made primary by the adapter.
	 */
	private View currView;

	private ViewPager viewpager;

	/**
	 * Star state of the current page, set in setPrimaryItem and flipped in onClick; it must match
	 * what CollectionDB holds, or the toggle picks the wrong action.
	 */
	private boolean isCollection = false;

	// 训练题目的类型
	private String type = "1";

	/**
	 * Default preferences, where the current page index is stored.
	 */
	private SharedPreferences dsp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getString with a default also returns "1" when the extra is present but null, so
			// type is never null for the queries below.
			type = bundle.getString("type", "1");
		}

		setContentView(R.layout.activity_exam_error);

		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("本次错题");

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

		ExamDB db = new ExamDB(this);
		// The list must be loaded before setAdapter, because getCount and every page read datas.
		datas = db.queryAllError(type);
		rightCount = 0;
		errorCount = datas.size();

		tv_right.setText(Integer.toString(rightCount));
		tv_error.setText(Integer.toString(errorCount));

		PagerAdapter adapter = new PagerAdapter() {

			// Runs when the pager settles its current page: it commits the index, updates the
			// counter (position 2 of 10 shows "3/10"), and looks the item up in CollectionDB by id
			// and type so the star matches the stored state.
			@Override
			public void setPrimaryItem(ViewGroup container, int position,
					Object object) {
				super.setPrimaryItem(container, position, object);
				currView = (View) object;

				/** 记录最后一次训练的位置 */
				dsp.edit().putInt("last_train_index", position).commit();

				tv_account.setText((position + 1) + "/" + datas.size());

				/** 判断该题是否是收藏状态 */
				CollectionDB collectionDB = new CollectionDB(
						ExamErrorActivity.this);
				TrainItem collection = collectionDB.queryById(
						datas.get(position).getId(), type);

				isCollection = collection == null ? false : true;
				iv_collection
						.setImageResource(isCollection ? R.drawable.star_solid
								: R.drawable.star_hollow);
			}

			// The identity check works because instantiateItem returns the page view itself as the
			// key object.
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
				container.removeView((View) object);
			}

			// Existing pages stay in place on notifyDataSetChanged instead of being rebuilt.
			@Override
			public int getItemPosition(Object object) {
				return POSITION_UNCHANGED;
			}

			// Builds a fresh page for the position and attaches it; destroyItem detaches it again
			// once the pager drops that page.
			public Object instantiateItem(ViewGroup container, int position) {
				Log.d("ViewPager", "position = " + position);
				View view = getView(position);
				Log.d("ViewPager", "view = " + view);
				container.addView(view, 0);
				return view;
			}

			public View getView(int position) {
				return initPage(getLayoutInflater(), datas.get(position));
			}

		};

		viewpager.setAdapter(adapter);

		// A page between 0 and 1 is coming in from the right; shifting it back by position times
		// width pins its left edge at 0, so it waits beneath the current page while that one
		// slides away. With width 1080 and position 0.5 the shift is -540. Pages at 0 or to the
		// left move normally, and pages outside -1 to 1 are left as they are.
		ViewPager.PageTransformer transformer = new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View view, float position) {
				int pageWidth = view.getWidth();

				if (position < -1) {
				} else if (position <= 1) {
					float transXPage = position * pageWidth;
					if (position > 0) {
						view.setTranslationX(0 - transXPage);
					} else {
						view.setTranslationX(0);
					}

				}
			}
		};

		// true draws pages from last to first, so the pinned page on the right sits under the one
		// on its left.
		viewpager.setPageTransformer(true, transformer);

	}

	/**
	 * Moves one page to the right through the pager's arrow-key handling.
	 */
	private void showNextPage() {
		viewpager.arrowScroll(View.FOCUS_RIGHT);
	}

	/**
	 * Jumps to the previous page without animation; ViewPager clamps a target of -1 to 0.
	 */
	private void showPrePage() {
		int index = viewpager.getCurrentItem();
		viewpager.setCurrentItem(index - 1, false);
	}

	/**
	 * Fills one inflated layout_mock page from an item: question, option texts, explanation,
	 * optional picture and the answer marks.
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
		// Options C and D are hidden when their text is empty, so only A and B show.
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

		/** 显示图片 */
		ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
		String url = item.getUrl();
		// The picture is read from local storage under Constants.IMAGE_PATH, from a file named by
		// SecurityUtil.md5 of the item url; nothing is downloaded here.
		if (!TextUtils.isEmpty(url)) {
			iv_img.setImageBitmap(BitmapFactory.decodeFile(Constants.IMAGE_PATH
					+ SecurityUtil.md5(url)));
		}

		ImageView iv_a = (ImageView) view.findViewById(R.id.iv_a);
		ImageView iv_b = (ImageView) view.findViewById(R.id.iv_b);
		ImageView iv_c = (ImageView) view.findViewById(R.id.iv_c);
		ImageView iv_d = (ImageView) view.findViewById(R.id.iv_d);

		LinearLayout ll_explains = (LinearLayout) view
				.findViewById(R.id.ll_explains);

		/** 正确答案 */
		String answer = item.getAnswer();

		/** 用户的答案 */
		String yourAnswer = item.getMyAnswer();

		/** 还原图片标识 */
		iv_a.setImageResource(R.drawable.a_no);
		iv_b.setImageResource(R.drawable.b_no);
		iv_c.setImageResource(R.drawable.c_no);
		iv_d.setImageResource(R.drawable.d_no);

		// The explanation is always shown, since every page is a review of an answered question.
		ll_explains.setVisibility(View.VISIBLE);

		// Answers are the strings "1" to "4" for options A to D. On a match only the correct
		// option gets the yes mark; otherwise the chosen option gets no and the correct one yes,
		// so answer "2" with choice "4" marks B yes and D no. Any other value keeps the letter
		// icons set above.
		if (yourAnswer.equals(answer)) {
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
			if ("1".equals(yourAnswer)) {
				iv_a.setImageResource(R.drawable.no);
			} else if ("2".equals(yourAnswer)) {
				iv_b.setImageResource(R.drawable.no);
			} else if ("3".equals(yourAnswer)) {
				iv_c.setImageResource(R.drawable.no);
			} else if ("4".equals(yourAnswer)) {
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

	/**
	 * Inflates with a null parent because instantiateItem attaches the view to the pager itself.
	 */
	private View initPage(LayoutInflater inflater, TrainItem item) {
		View view = inflater.inflate(R.layout.layout_mock, null);
		refreshView(view, item);
		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		// Delete or insert is chosen from isCollection, not by re-querying the database, and acts
		// on the item at the pager's current index; icon and flag are then updated to the new
		// state.
		case R.id.iv_top_right:
			// Nothing to star on an empty list.
			if (datas.isEmpty()) {
				break;
			}
			CollectionDB collectionDB = new CollectionDB(this);
			if (isCollection) {
				/** 当前为收藏状态, 则删除 */
				collectionDB.deleteById(datas.get(viewpager.getCurrentItem())
						.getId(), type);
				iv_collection.setImageResource(R.drawable.star_hollow);
				isCollection = false;
			} else {
				/** 当前为非收藏状态, 则添加数据库 */
				collectionDB.insert(datas.get(viewpager.getCurrentItem()));
				iv_collection.setImageResource(R.drawable.star_solid);
				isCollection = true;
			}
			break;

		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}

	}
}
