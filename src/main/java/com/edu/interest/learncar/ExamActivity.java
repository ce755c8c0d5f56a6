/*
 * Runs a timed mock driving-theory exam. onCreate draws questions from TrainDB, resets ExamDB with
 * them, and shows one question per ViewPager page through an inline PagerAdapter built by initPage
 * and refreshView. A Timer counts restTime down on the main thread. Each tap on an option goes to
 * onAnswer, which marks the page, updates the counters and ExamDB, and advances after a delay.
 * Both the back icon and the back key open a confirm dialog, and handExam passes score() and the
 * remaining time on to ExamResultActivity.
 */
package com.edu.interest.learncar;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.edu.interest.learncar.bean.TrainItem;
import com.edu.interest.learncar.database.ExamDB;
import com.edu.interest.learncar.database.TrainDB;
import com.edu.interest.learncar.utils.SecurityUtil;
import com.edu.interest.learncar.widget.MessageDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ExamActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Right and wrong totals for this session only; onAnswer bumps one of them at most once per
	 * page, and score() is derived from rightCount.
	 */
	public int rightCount=0;
	public int errorCount=0;
	private TextView tv_right;
	private TextView tv_error;
	private TextView tv_time;
	private TextView tv_account;
	private ImageView iv_back;
	private ViewPager viewpager;
	/**
	 * Question list for the whole exam; page position N in the ViewPager shows datas.get(N), and
	 * onAnswer writes the chosen option back into the matching item.
	 */
	public ArrayList<TrainItem> datas;
	/**
	 * Page view the pager last made primary; onClick passes it to onAnswer so the option icons of
	 * the visible page are the ones updated.
	 */
	private View currView;
	private int index = 0;
	/**
	 * Created on the main thread, so Runnables posted from the Timer thread and the delayed page
	 * advance run where views may be touched.
	 */
	private Handler mHandler = new Handler();

	private Timer timer;
	private TimerTask task;
	/** 是否收藏了 */
	private boolean isCollection = false;
	private String type = "1";

	// 倒计时剩余秒数
	private int restTime = 2700;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
        if(extras != null){
        	type = extras.getString("type","1");
        }
		setContentView(R.layout.activity_exam);
		TextView tv_title = (TextView)findViewById(R.id.tv_top_title);
		tv_title.setText("模拟考试");
		tv_right = (TextView)findViewById(R.id.tv_right);
		tv_error = (TextView)findViewById(R.id.tv_error);
		tv_account = (TextView)findViewById(R.id.tv_account);
		iv_back = (ImageView)findViewById(R.id.iv_back);
		tv_time = (TextView)findViewById(R.id.tv_top_right);
		tv_time.setVisibility(View.VISIBLE);

		viewpager = (ViewPager) findViewById(R.id.viewpager);

		iv_back.setOnClickListener(this);
		TrainDB db = new TrainDB(this);
		// Type "4" asks for 50 questions, every other type for 100.
		int num = 100;
		if("4".equals(type)){
			num = 50;
		}
		datas = db.queryExam(type,num);
		ExamDB examDB = new ExamDB(this);
		// Hands the freshly drawn questions and type to ExamDB before any answer is given; each
		// later answer reaches ExamDB through update in onAnswer.
		examDB.reset(datas,type);
		tv_right.setText(Integer.toString(rightCount));
		tv_error.setText(Integer.toString(errorCount));
		
		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getItemPosition(Object object) {
				// Pages are never reported as moved or removed, so the pager keeps existing page
				// views rather than rebuilding them after a data change.
				return POSITION_UNCHANGED;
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
				View v = getView(position);
				Log.d("ViewPager", "view = " + v);
				// Each page is inflated anew from datas, so an answered page scrolled out and back
				// is rebuilt by refreshView from the stored myAnswer.
				container.addView(v, 0);
				return v;
			}

			public View getView(int position) {
				LayoutInflater inflater = getLayoutInflater();
				return initPage(inflater, datas.get(position));
			}
			
			@Override
			public void setPrimaryItem(ViewGroup container, int position,
					Object object) {
				super.setPrimaryItem(container, position, object);
				// Keeps currView and the "position/total" counter in step with the visible page;
				// for the third of 100 questions the counter reads "3/100".
				currView = (View)object;
				tv_account.setText((position+1)+"/"+datas.size());
			}
		};
		viewpager.setAdapter(adapter);
		viewpager.setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View view, float position) {
				final int pageWidth = view.getWidth();
				if (position < -1) { // [-Infinity,-1)
										// This page is way off-screen to the
										// left.
				} else if (position <= 1) { // [-1,1]
					// Pages to the right of the current one are shifted back by their own offset,
					// so they stay put while the current page slides away over them; at position
					// 0.5 on a 1080-pixel page the translation is -540.
					float floatX = pageWidth * position;
					if (position > 0) {
						view.setTranslationX(-floatX);
					} else {
						view.setTranslationX(0);
					}
				} else { // (1,+Infinity]
							// This page is way off-screen to the right.
				}
			}
		});
		viewpager.setCurrentItem(index,false);
		startTimer();
	}
	
	/**
	 * Ticks once a second after a one-second delay; the TimerTask runs on the Timer's thread and
	 * only posts to mHandler, so restTime and tv_time are changed on the main thread.
	 */
	private void startTimer() {
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The countdown stops at 0. From 2700, the first tick gives 2699, which
						// formats as "44" and "59" and shows "44:59".
						if (restTime > 0) {
							restTime--;
							String time= "" + restTime / 60 + "";
							if(restTime/60 < 10){
								time= "0" + restTime / 60 + "";
							}
							String second = "" + restTime % 60 + "";
							if(restTime%60 < 10){
								second= "0" + restTime % 60 + "";
							}
							time = time+":"+second;
							tv_time.setText(time);
						}
					}
				});
			}
		};
		timer.schedule(task, 1000, 1000);
	}



	/**
	 * Cancels and clears both task and timer so a second call is harmless; onDestroy calls it so
	 * the ticks stop once the activity goes away.
	 */
	private void cancelTimer() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}


	@Override
	protected void onDestroy() {
		cancelTimer();
		super.onDestroy();
	}

	private void showNextPage() {
		viewpager.arrowScroll(View.FOCUS_RIGHT);
	}

	private void showPrePage() {
		viewpager.setCurrentItem(viewpager.getCurrentItem() - 1, false);
	}


	private void refreshView(View view,TrainItem item) {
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
		// Options three and four are hidden when empty, which gives two-option questions; an
		// option that is hidden cannot be tapped.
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
			iv_img.setImageBitmap(BitmapFactory.decodeFile(Constants.IMAGE_PATH
					+ SecurityUtil.md5(item.getUrl())));
		}
		
		
		ImageView iv_a = (ImageView) view.findViewById(R.id.iv_a);
		ImageView iv_b = (ImageView) view.findViewById(R.id.iv_b);
		ImageView iv_c = (ImageView) view.findViewById(R.id.iv_c);
		ImageView iv_d = (ImageView) view.findViewById(R.id.iv_d);
		LinearLayout ll_explains = (LinearLayout) view.findViewById(R.id.ll_explains);
		String answer = item.getAnswer();
		String myAnswer = item.getMyAnswer();
		// Every icon is reset first, so a page only shows marks for the answer stored in item.
		iv_a.setImageResource(R.drawable.a_no);
		iv_b.setImageResource(R.drawable.b_no);
		iv_c.setImageResource(R.drawable.c_no);
		iv_d.setImageResource(R.drawable.d_no);
		// A stored answer means the question is already done: the explanation is shown, and that
		// visible explanation is the flag onAnswer checks. On a wrong answer the chosen option
		// gets the cross and the correct one the tick, so both are visible.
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

	private View initPage(LayoutInflater inflater, TrainItem item) {
		View view = inflater.inflate(R.layout.layout_mock, null);

		
		refreshView(view,item);

		return view;
	}

	private void onAnswer(View view,String answer) {
		LinearLayout ll_explains = (LinearLayout) view.findViewById(R.id.ll_explains);
		ImageView iv_a = (ImageView) view.findViewById(R.id.iv_a);
		ImageView iv_b = (ImageView) view.findViewById(R.id.iv_b);
		ImageView iv_c = (ImageView) view.findViewById(R.id.iv_c);
		ImageView iv_d = (ImageView) view.findViewById(R.id.iv_d);
		// An explanation that is already visible means this page was answered, so taps after the
		// first change neither the counters nor ExamDB.
		if (ll_explains.getVisibility() != View.VISIBLE) {
			// The item is looked up by the pager's current index, while the icons come from the
			// view passed in, which is currView from onClick; the two stay in step through
			// setPrimaryItem.
			TrainItem item = datas.get(viewpager.getCurrentItem());
			item.setMyAnswer(answer);
			ExamDB examDB = new ExamDB(this);
			examDB.update(item);
			if (item.getAnswer().equals(answer)) { // 选择正确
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
			} else { // 选择错误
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
			tv_right.setText(Integer.toString(rightCount));
			tv_error.setText(Integer.toString(errorCount));
			ll_explains.setVisibility(View.VISIBLE);

			// After 500 ms the pager moves one page right so the marks stay visible briefly; on
			// the last page there is no page to move to.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showNextPage();
				}
			}, 500);
		}
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back: // 返回
			// Score is score(): rightCount, twice that for type "4"; 90 or more reads as pass, 89 reads as fail.
			MessageDialog.build(this)
			.setTitle("提示")
			.setContent("您已经答了"+viewpager.getCurrentItem()+"题，考试得分"+score()+"分，成绩"+(score()<90?"不合格":"合格")+"，是否交卷？")
			.setCancel("继续答题", null)
			.setConfirm("交卷", new MessageDialog.OnConfirmLister() {
				
				@Override
				public void onConfirm() {
					handExam();
				}
			})
			.show();
			break;
		
		case R.id.ll_a:
			onAnswer(currView,"1");
			break;
		case R.id.ll_b:
			onAnswer(currView,"2");
			break;
		case R.id.ll_c:
			onAnswer(currView,"3");
			break;
		case R.id.ll_d:
			onAnswer(currView,"4");
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key gets the same submit dialog as the back icon and is consumed, so the
			// activity is not closed without confirming.
			MessageDialog.build(this)
			.setTitle("提示")
			.setContent("您已经答了"+viewpager.getCurrentItem()+"题，考试得分"+score()+"分，成绩"+(score()<90?"不合格":"合格")+"，是否交卷？")
			.setCancel("继续答题", null)
			.setConfirm("交卷", new MessageDialog.OnConfirmLister() {
				
				@Override
				public void onConfirm() {
					handExam();
				}
			})
			.show();
			flag = true;
			break;
		default:
			flag = false;
			break;
		}
		// Only the back key is consumed here; every other key goes to the default handling.
		return flag ? true : super.onKeyDown(keyCode, event);
	}
	
	private int score() {
		// This matches the question counts picked in onCreate: 50 × 2 and 100 × 1 both top out at
		// 100.
		return "4".equals(type) ? rightCount * 2 : rightCount;
	}

	private void handExam() {
		Intent itn = new Intent(ExamActivity.this, ExamResultActivity.class);
		itn.putExtra("score", score());
		// restTime is the seconds left on the countdown, not the time spent.
		itn.putExtra("time", restTime);
		itn.putExtra("type", type);
		startActivity(itn);
		// Finishing removes the exam from the back stack, and onDestroy then stops the timer.
		finish();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
}
